/*
 * Formats milliseconds as minutes and zero-padded seconds, truncating to whole seconds; minutes
 * are never wrapped into hours, so 3723000 ms gives "62:03".
 */
package com.mivevo.lagubataknabasatriooffline;

import java.util.Locale;

/**
 * Playback times as shown on the player bar.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** m:ss, e.g. 83000 gives "1:23"; negative times show as "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
