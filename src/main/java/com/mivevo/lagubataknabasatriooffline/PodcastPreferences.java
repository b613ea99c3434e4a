/*
 * Reads the stored player type from the app's private shared preferences and maps the saved enum
 * name back to a PlayerType constant.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;

/** Preferences of the podcast player. */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivevo.lagubataknabasatriooffline.PodcastPreferences";

    /** The chosen player type; STREAM when none is stored or the stored name is unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // Matching the names by hand instead of calling valueOf means an unknown or renamed stored
        // value falls back to STREAM rather than throwing IllegalArgumentException.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name))
                return type;
        }
        return PlayerType.STREAM;
    }
}
