/*
 * Reads the tags of a track bundled as an asset: the descriptor's file, offset and length go to a
 * MediaMetadataRetriever, and StreamTrackInfoLoader.toTrack turns the result into a LoadedTrack.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's tags through its asset file descriptor, which it closes.
 */
final class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    AssetTrackInfoLoader(Callback callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    LoadedTrack load(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // packaged APK rather than at a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return StreamTrackInfoLoader.toTrack(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
