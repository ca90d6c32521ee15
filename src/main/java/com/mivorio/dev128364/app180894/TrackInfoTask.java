/*
 * Base class for background metadata lookups: each subclass implements doInBackground for its own
 * input type, and onPostExecute hands the result to the listener on the main thread. titleOf and
 * release help subclasses read a title from a MediaMetadataRetriever and free it.
 */
package com.mivorio.dev128364.app180894;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds a track's metadata in the background and hands it to the listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    public interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** The title tag of the media the retriever was given. */
    static TrackMetadata titleOf(MediaMetadataRetriever retriever) {
        // The retriever is released in every case, including when extraction throws, so callers
        // must not use it after this call.
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            return title == null ? TrackMetadata.empty() : new TrackMetadata(title);
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // Nothing is left to free.
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread, so the listener may update views directly.
        listener.onTrackInfo(metadata);
    }
}
