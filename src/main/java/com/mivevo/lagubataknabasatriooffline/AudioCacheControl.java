/*
 * Declares the listener through which a cache reports each status change of an entry, keyed by
 * url.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * What a cache service offers its clients. AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * Told of every status set on a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
