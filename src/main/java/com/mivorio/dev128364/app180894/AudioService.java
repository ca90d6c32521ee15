/*
 * Owns one MediaPlayer at a time and a Playlist. onStartCommand turns action intents into play,
 * pause, stop and track changes. playTrack builds and prepares a fresh player from the cache file,
 * the asset or the stream. The MediaPlayer callbacks start playback, advance at the end or fail.
 * setState alone records, mirrors and broadcasts the state, and drives the once-a-second position
 * broadcast.
 */
package com.mivorio.dev128364.app180894;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with MediaPlayer: the cached file when the audio cache has one,
 * else the stream. It takes the PLAY (TRACK_INDEX, SEEK_TO), PAUSE, STOP, PREV and NEXT actions,
 * moves on at a track's end as the repeat mode says, and reports through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev128364.app180894.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /** The audio cache that holds the downloaded episodes. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the static playlist hooks. */
    private static AudioService running;

    /**
     * Used here only as an extra sent with every STATE_CHANGED broadcast.
     */
    public int playerType;
    /** The track in the player; -1 before the first. */
    public int trackIndex = -1;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * methods check it because those MediaPlayer calls need a prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private boolean autoAdvance = true;
    private boolean useAudioCache = true;
    /**
     * Applied in onPrepared, since the player can seek only once prepared; 0 means start from the
     * beginning.
     */
    private int pendingSeek;
    /** A PLAY that waits for the playlist manager to load its playlist. */
    private Intent pendingPlay;
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcasts;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.FILE", getCurrentItem().uri)
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition()));
                // Re-posts itself only while Playing, so any other state ends the loop at the next
                // run.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static playlist hooks do nothing once the
        // service is gone.
        running = this;
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and String.valueOf turns a missing action into a string
        // that matches none either.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(ACTION_PLAY)) {
            play(intent);
        } else if (action.equals(ACTION_PAUSE)) {
            pause();
        } else if (action.equals(ACTION_STOP)) {
            stop();
        } else if (action.equals(ACTION_PREV) && playlist != null) {
            // PREV always replays the current index after previous(), even when it is the same
            // track, while NEXT plays only when next(MANUAL) reports a move.
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), 0);
        } else if (action.equals(ACTION_NEXT) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), 0);
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist (the current one without it, the first when none is
     * current), from SEEK_TO ms. A paused track resumes. A PLAY for a playlist the service does
     * not hold has its PLAYLIST_LOAD_INTENT load it first.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // A PLAY naming a playlist other than the one held, with a load intent, is parked and the
        // load sent. adopt replays it once the manager reports that playlist; by then the ids
        // match, so this branch is skipped.
        if (load != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load drops the parked PLAY, so nothing waits for a load that will
                // not come.
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, and -1 (nothing current yet)
        // becomes the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        // Only the same paused track with no SEEK_TO resumes the existing player; any seek or
        // other index rebuilds the player from scratch.
        if (index == trackIndex && state == PlaybackState.Paused && !intent.hasExtra(PREFIX + "extra.SEEK_TO")) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index, intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0));
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released first so two never exist at once; this also stops the
        // position updates.
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        pendingSeek = seekTo;
        // TRACK_CHANGED goes out before preparation, so listeners learn the new index even if
        // preparing then fails.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));

        String cachedPath = getCachedPath(item.uri);
        // An asset never counts as streaming; any other track without a cached file does, even if
        // its uri is a local path.
        streaming = cachedPath == null && !item.isAsset();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset is opened inside the playlist's folder when it has one; folder 'tracks'
                // and uri 'a.mp3' open 'tracks/a.mp3'.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path or data source ends the same way as a player error: released, Stopped and
            // an ERROR broadcast.
            fail(e.getMessage());
        }
    }

    /** The downloaded file of the track, when the audio cache is used and has one. */
    private String getCachedPath(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Three conditions must all hold: the cache is enabled, a map is registered for
        // audio_cache.dat, and the item is marked downloaded.
        if (!useAudioCache || cache == null || !cache.isCached(uri)) {
            return null;
        }
        String path = cache.getFilePath(uri);
        // isCached trusts only the mark, so the file's existence is checked here; a deleted file
        // falls back to streaming.
        return new File(path).exists() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's next decides by its repeat mode whether another track follows; with
        // autoAdvance off, or no move, playback stops.
        if (autoAdvance && playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_playing_track, what));
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so a refreshed copy adopted in setPlaylist can
            // take it over.
            playlist.state = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem()));
        handler.removeCallbacks(positionUpdater);
        // Clearing the updater and then running it at once gives an immediate POSITION_CHANGED on
        // entering Playing, and stops the loop in every other state.
        positionUpdater.run();
    }

    private void broadcast(Intent intent) {
        broadcasts.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** The manager loaded a playlist: a PLAY waiting for it goes on. */
    static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    /** The manager refreshed a playlist. */
    static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    /** Runs on the main thread: a PLAY waiting for the playlist goes on, and the playlist being played is swapped for its refreshed copy when it holds the same track. */
    private static void adopt(final Playlist refreshed) {
        final AudioService service = running;
        if (service == null || refreshed == null) {
            return;
        }
        // Posted to the service's handler, so the player and playlist are touched only from the
        // thread that handler runs on.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A parked PLAY for this playlist id wins: the playlist is installed directly and
                // the original PLAY rerun.
                if (service.pendingPlay != null && refreshed.id != null && refreshed.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    Intent play = service.pendingPlay;
                    service.pendingPlay = null;
                    service.playlist = refreshed;
                    service.play(play);
                } else if (refreshed.isSameAs(service.playlist) && AudioItem.areSame(refreshed.getItem(service.trackIndex), service.getCurrentItem())) {
                    // Otherwise the refreshed copy replaces the held playlist only when it is the
                    // same playlist and still holds the playing track at its index, so a refresh
                    // never swaps the track out from under the player.
                    service.setPlaylist(refreshed);
                }
            }
        });
    }

    /** The same playlist keeps the track that plays as its current one. */
    public void setPlaylist(Playlist newPlaylist) {
        // A stopped service takes the new playlist as it comes; otherwise the copy is given the
        // playing index and state, so later PREV and NEXT move from the right track.
        if (newPlaylist != null && newPlaylist.isSameAs(playlist) && state != PlaybackState.Stopped) {
            newPlaylist.setCurrentIndex(trackIndex);
            newPlaylist.state = state;
        }
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether the next track follows when one ends. */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /** Whether tracks downloaded by the audio cache play from their files. */
    public void setUseAudioCache(boolean useAudioCache) {
        this.useAudioCache = useAudioCache;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** The track in the player; AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        // Any null from getItem gives the shared empty item, which hasNowPlaying compares by
        // reference.
        AudioItem item = playlist == null ? null : playlist.getItem(trackIndex);
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing or paused from the server rather than from a file. */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean isLocalPlayback() {
        return !streaming && state != PlaybackState.Stopped;
    }

    public boolean hasLoadedTrack() {
        return prepared;
    }

    /** ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** ms; 0 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    public boolean hasNowPlaying() {
        return state != PlaybackState.Stopped && getCurrentItem() != AudioItem.empty();
    }

    /** The title of the track that plays, or R.string.no_track. */
    public String getNowPlayingTitle() {
        return hasNowPlaying() ? getCurrentItem().title : getString(R.string.no_track);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
