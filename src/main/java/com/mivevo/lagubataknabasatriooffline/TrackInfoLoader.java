/*
 * Subclasses supply load, which runs on the AsyncTask worker thread with the first execute
 * argument. doInBackground maps a null result to BAD_RESPONSE, an exception to ERROR and anything
 * else to OK. onPostExecute then hands the status, the item and the track to the callback on the
 * main thread.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Loads the info of one track in the background and reports it, with the item it was started
 * for, to a {@link Callback} on the main thread. A cancelled loader reports nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfoLoader.Status> {

    interface Callback {
        void onLoad(Status status, AudioItem item, LoadedTrack track);
    }

    /** BAD_RESPONSE: the source answered, but not with track info. ERROR: it could not be read. */
    enum Status {
        OK, BAD_RESPONSE, ERROR
    }

    private final Callback callback;
    private final AudioItem item;
    /**
     * Starts as the empty track, so on BAD_RESPONSE and ERROR the callback receives
     * LoadedTrack.empty() rather than a partial result.
     */
    private LoadedTrack track = LoadedTrack.empty();

    TrackInfoLoader(Callback callback, AudioItem item) {
        this.callback = callback;
        this.item = item;
    }

    /** Reads the info from source; null when the source gave no track info. */
    abstract LoadedTrack load(P source) throws Exception;

    @Override
    @SafeVarargs
    protected final Status doInBackground(P... sources) {
        try {
            // Only the first source is used; calling execute with no argument makes sources[0]
            // throw ArrayIndexOutOfBoundsException, which is caught below as ERROR.
            LoadedTrack loaded = load(sources[0]);
            if (loaded == null)
                return Status.BAD_RESPONSE;

            track = loaded;
            return Status.OK;
        } catch (Exception e) {
            Log.w("TrackInfoLoader", "Could not load track info", e);
            return Status.ERROR;
        }
    }

    @Override
    protected void onPostExecute(Status status) {
        // AsyncTask skips onPostExecute for a cancelled task, which is why a cancelled loader
        // reports nothing.
        if (callback != null)
            callback.onLoad(status, item, track);
    }
}
