/*
 * Opens a track with MediaMetadataRetriever on the background thread that TrackInfoLoader provides
 * and converts its title and bitrate tags into a LoadedTrack. toTrack is static and works on any
 * retriever that already has a data source set.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL or file path.
 */
final class StreamTrackInfoLoader extends TrackInfoLoader<String> {

    StreamTrackInfoLoader(Callback callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    LoadedTrack load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri, new HashMap<String, String>());
            return toTrack(retriever);
        } finally {
            // Released in finally, so the native retriever is freed even when setDataSource
            // throws.
            retriever.release();
        }
    }

    /** The title and bitrate (kbit/s) read; the empty track when the file has neither. */
    static LoadedTrack toTrack(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if ((title == null) && (bitrate == null))
            return LoadedTrack.empty();

        LoadedTrack track = new LoadedTrack(title);
        if (bitrate != null)
            track.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        return track;
    }
}
