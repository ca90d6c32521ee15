/*
 * Lists video rows from a cursor and, on a tap, builds the watch URL from the row's video_id and
 * opens it through IntentUtils.
 */
package com.mivorio.dev128364.app180894;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

/**
 * The videos of a YouTube list; a tap opens the video's watch page in the YouTube app or the
 * browser.
 */
public class VideoAdapter extends FeedRecyclerAdapter {

    private final Context context;

    public VideoAdapter(Context context, String aspectRatio) {
        super(context, null, null, true, aspectRatio);
        this.context = context;
    }

    @Override
    protected void onItemClicked(Cursor cursor, int position) {
        try {
            IntentUtils.openUrlInBrowser(context, "https://www.youtube.com/watch?v=" + cursor.getString(cursor.getColumnIndexOrThrow("video_id")));
        } catch (ActivityNotFoundException e) {
            // When no app can take the URL, the user gets a short error toast.
            Toast.makeText(context, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
        }
    }
}
