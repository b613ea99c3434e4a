/*
 * Plain mutable record of one cached remote track: whether it is kept offline, its file, its
 * status and its resume position. empty() gives a fresh entry with default values.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * One entry of an AudioCacheMap: the state of a remote track's cached copy.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY
    }

    /** Set while the downloaded file is kept for offline use (the map's download flag). */
    public boolean keepOffline;
    /** The cached file; empty while none has been assigned. */
    public String filePath = "";
    public Status status = Status.NONE;
    /** The resume position in the track. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy, so a caller can change the copy's status or progress without touching
     * the map's own entry.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keepOffline = keepOffline;
        item.filePath = filePath;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
