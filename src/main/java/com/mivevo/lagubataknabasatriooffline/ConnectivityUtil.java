/*
 * Static queries about the active network, answered through a ConnectivityManager taken from the
 * context stored by init. Each call asks the system again, so nothing but the context is kept
 * between calls.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * The state of the active network. The callers pass no Context, so init (from each screen's and
 * service's onCreate) keeps the application context here; before it, the device counts as offline.
 */
public class ConnectivityUtil {

    private static Context appContext;

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field holds no
        // activity or service.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        return (appContext != null) ?
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = manager();
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * True when downloads may use the active network: Wi-Fi, or any other network while Data Saver
     * does not restrict background data.
     */
    public static boolean isMobileAllowed() {
        if (!isOnline()) {
            return false;
        }
        // Before Android N there is no Data Saver, so any connected network is allowed.
        if (isWifi() || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
            return true;
        }
        // manager() cannot be null here, because isOnline returns true only once a context has
        // been set.
        return manager().getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
