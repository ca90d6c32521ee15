/*
 * Fills a list row from the cursor's title, summary, pubdate and thumb columns. It shows a
 * relative date when DateParser can parse pubdate, and loads the thumbnail with Glide.
 */
package com.mivorio.dev128364.app180894;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/**
 * Binds a feed item: title, summary, date and, where the row shows one, its thumbnail.
 */
public class ItemBindingUtilsImpl implements ItemBindingUtils {

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when any of the four columns is
     * missing from the cursor.
     */
    @Override
    public void bindItem(View row, Cursor cursor) {
        ((TextView) row.findViewById(R.id.title_text)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) row.findViewById(R.id.summary_text)).setText(cursor.getString(cursor.getColumnIndexOrThrow("summary")));

        String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // When parsing gives null, the raw pubdate text is shown instead of a relative date.
        Date date = DateParser.parse(pubdate);
        ((TextView) row.findViewById(R.id.date_text)).setText(date != null ? DateParser.getRelativeDate(date, new Date()) : pubdate);

        ImageView thumb = (ImageView) row.findViewById(R.id.thumb);
        String thumbUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        if (thumb.getVisibility() == View.VISIBLE && thumbUrl != null && !thumbUrl.isEmpty()) {
            Glide.with(row.getContext()).load(thumbUrl).centerCrop().into(thumb);
        } else {
            // Clearing a recycled row's ImageView cancels its pending load and drops the previous
            // item's picture.
            Glide.clear(thumb);
        }
    }
}
