/*
 * Immutable track name with mutable listener and bitrate counters. The shared empty instance has
 * an empty name, so getName never returns null.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * Info about a track: its name and, for a live stream, the server's status. The single
 * {@link #empty()} instance stands for no info and is compared by reference.
 */
final class LoadedTrack {

    /**
     * One shared instance. Its counters are mutable fields, so writing them changes the empty
     * value for every user.
     */
    private static final LoadedTrack EMPTY = new LoadedTrack(null);

    private final String name;

    /** Nonzero while the stream is up. */
    int onlineStatus;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    LoadedTrack(String name) {
        this.name = (name != null) ? name : "";
    }

    static LoadedTrack empty() {
        return EMPTY;
    }

    /** The song or show name; never null, empty when unknown. */
    String getName() {
        return name;
    }
}
