/*
 * Single-method callback through which a track's tags are delivered.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * Receives a track's tags; info may be null.
 */
interface InfoCallback {
    void onTrackInfoReady(TrackMetadata info);
}
