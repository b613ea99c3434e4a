package com.mivevo.lagubataknabasatriooffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad network, which is not part of this project: it loads no ads and
 * shows nothing; the banner layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Where the ad network would load a banner into layout. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Where the ad network would drop its loaded ads. */
    public static void reset() {
    }
}
