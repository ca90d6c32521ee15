/*
 * Reads the metadata of the track at the first URL with MediaMetadataRetriever in doInBackground;
 * a source that cannot be opened gives empty metadata.
 */
package com.mivorio.dev128364.app180894;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * The title tag of a track on a server.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            release(retriever);
            return TrackMetadata.empty();
        }
        return titleOf(retriever);
    }
}
