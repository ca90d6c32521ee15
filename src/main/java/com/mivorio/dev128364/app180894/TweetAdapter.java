/*
 * Binds a list of tweets owned by the caller to RecyclerView rows. The list is public and read
 * directly, so whoever changes it must notify the adapter. A long press builds a two-entry menu
 * whose group id carries the row position, which the host reads back to share or to call
 * followUser. followUser performs the follow on a background AsyncTask through the static session
 * TweetFetchTask set last, then shows a toast with the result on the main thread.
 */
package com.mivorio.dev128364.app180894;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

import twitter4j.TwitterException;

/**
 * The tweets of a timeline: name, @screen name, text and date. A long press offers Share and Follow.
 */
public class TweetAdapter extends RecyclerView.Adapter<TweetAdapter.TweetHolder> {

    public final List<Tweet> items;
    private final Context context;

    public TweetAdapter(Context context, List<Tweet> items) {
        this.context = context;
        this.items = items;
    }

    final class TweetHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        TweetHolder(View row) {
            super(row);
            row.setOnCreateContextMenuListener(this);
        }

        /** The group id is the tweet's position. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens, so it names the row that was pressed;
            // orders 0 and 1 put Share above Follow.
            menu.add(getAdapterPosition(), R.id.share, 0, R.string.options_menu_share);
            menu.add(getAdapterPosition(), R.id.follow_user, 1, R.string.follow_user);
        }
    }

    public Tweet getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public TweetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TweetHolder(LayoutInflater.from(context).inflate(R.layout.tweet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TweetHolder holder, int position) {
        // A null creation date gives empty text. Otherwise the date is shown relative to the
        // moment of binding, and it changes only when the row is bound again.
        Tweet tweet = items.get(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.name_text)).setText(tweet.getUserName());
        ((TextView) row.findViewById(R.id.screen_name_text)).setText("@" + tweet.getScreenName());
        ((TextView) row.findViewById(R.id.tweet_text)).setText(tweet.getText());
        ((TextView) row.findViewById(R.id.date_text)).setText(tweet.getCreatedAt() == null ? ""
                : DateParser.getRelativeDate(tweet.getCreatedAt(), new Date()));
    }

    /** Follows the author of the tweet at position through the session of the timeline's fetch (API 1.1). */
    public void followUser(final Activity activity, int position, int apiVersion) {
        // The screen name is read on the calling thread before the task starts, so later changes
        // to the list do not change which user is followed.
        final String screenName = getItem(position).getScreenName();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                try {
                    // Uses the client of the most recent TweetFetchTask, so a fetch must have run
                    // first.
                    TweetFetchTask.session.createFriendship(screenName);
                    return activity.getString(R.string.now_following, screenName);
                } catch (TwitterException e) {
                    // The service's own error text is preferred, and the exception message is used
                    // when it has none.
                    return e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
