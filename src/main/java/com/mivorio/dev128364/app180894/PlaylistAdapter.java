/*
 * Binds a Playlist's episodes to RecyclerView rows and sends row taps and long presses to the two
 * listeners, identified by adapter position. The playlist and the cache API can be replaced at any
 * time through the setters, and each replacement redraws every row; a null playlist shows an empty
 * list. Each bind builds a details line from the parsed date and the duration. It also sets a
 * status label, where the player's state for the current index takes precedence over the cache
 * state.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episodes of a playlist: title, date, duration and the play or cache state. A tap opens the
 * episode; a long press builds its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.EpisodeHolder> {

    /**
     * Receives the adapter position looked up at tap time, which RecyclerView reports as
     * NO_POSITION while an update is still pending.
     */
    public interface OnEpisodeClickListener {
        void openEpisode(int episodeIndex);
    }

    public interface OnEpisodeContextListener {
        void onCreateEpisodeMenu(ContextMenu menu, int episodeIndex);
    }

    private final Context context;
    private final OnEpisodeClickListener clickListener;
    private final OnEpisodeContextListener contextListener;
    /**
     * While null, getItemCount reports 0, so onBindViewHolder is never asked to bind a row.
     */
    private Playlist playlist;
    /**
     * While null, every episode's cache state is taken as NONE.
     */
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, OnEpisodeClickListener clickListener, OnEpisodeContextListener contextListener,
                           Playlist playlist, AudioCacheApi cacheApi) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
    }

    /**
     * The holder registers itself as both listeners once, at creation, so recycled rows keep
     * working without binding listeners again.
     */
    final class EpisodeHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        EpisodeHolder(View row) {
            super(row);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateEpisodeMenu(menu, getAdapterPosition());
        }
    }

    /**
     * notifyDataSetChanged rebinds every row, because the new playlist may differ from the old one
     * in size, order and current index.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        // Guards only against a null playlist; handling of an index out of range is left to
        // Playlist.getItem.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeHolder holder, int position) {
        // Assumes a non-null playlist; RecyclerView binds only positions below getItemCount, and
        // that count is 0 without a playlist.
        AudioItem item = playlist.getItem(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.title_text)).setText(item.title);

        // With a parsable date and a positive duration, the line is the abbreviated date, a middle
        // dot, then the duration. With only one of the two, that part appears alone with no
        // separator. With neither, the text is empty.
        String details = "";
        Date date = DateParser.parse(item.date);
        if (date != null) {
            details = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        }
        if (item.duration > 0) {
            details += (details.isEmpty() ? "" : " · ") + FormatUtils.formatDuration(item.duration);
        }
        ((TextView) row.findViewById(R.id.date_text)).setText(details);

        // The track in the player shows how it plays; the others their cache state.
        CacheItem.CacheState state = cacheApi == null ? CacheItem.CacheState.NONE : cacheApi.getItemState(item.uri);
        // Playing and Paused replace the cache state only for the current index; any other
        // playback state keeps the cache state. READY and STOPPED then show no label, so a cached
        // episode that is not playing appears unmarked.
        if (playlist.isCurrentIndex(position) && playlist.state == AudioService.PlaybackState.Playing) {
            state = CacheItem.CacheState.PLAYING;
        } else if (playlist.isCurrentIndex(position) && playlist.state == AudioService.PlaybackState.Paused) {
            state = CacheItem.CacheState.PAUSED;
        }
        ((TextView) row.findViewById(R.id.status_text)).setText(state == CacheItem.CacheState.READY || state == CacheItem.CacheState.STOPPED ? "" : state.getLabel(context));
    }
}
