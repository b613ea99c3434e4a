/*
 * Plain holder of three mutable string tags, any of which may be null.
 */
package com.mivevo.lagubataknabasatriooffline;

/**
 * A track's artist, album and year tags.
 */
final class TrackMetadata {
    String artist;
    String album;
    String year;
}
