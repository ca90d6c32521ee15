/*
 * Reads the title tag of a bundled track by pointing MediaMetadataRetriever at the asset's
 * descriptor, then hands the retriever to titleOf for the result.
 */
package com.mivorio.dev128364.app180894;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * The title tag of a bundled track.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Offset and length are needed because an asset descriptor can point into a larger file;
        // only the first asset passed is read.
        retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
        return titleOf(retriever);
    }
}
