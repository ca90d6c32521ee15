/*
 * Runs playlist jobs on an IntentService worker thread. Load, expand and save intents are handled
 * one at a time in onHandleIntent, while a cancel intent is caught in onStartCommand on the main
 * thread so it can reach a job that is already running. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. Each status change is also committed
 * to private SharedPreferences, so readStatus and the isX helpers can query it from other
 * components. The loaded or expanded playlist sits in a static field, so expand and save only work
 * after a load or setCurrentPlaylist has filled it.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38852_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service and kept after the service stops. It is set after a
     * successful load or expand and read by expand and save; it stays null until one of those, or
     * setCurrentPlaylist, runs.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
     * It is never reset, so once set it blocks every later job on this service instance.
     */
    private volatile boolean cancelled;
    /**
     * These hold the latest loader and expander so that onStartCommand and onDestroy, running on
     * the main thread, can mark them cancelled while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts read it to
     * report the reason.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Podcast38852_PlaylistManager() {
        super("Podcast38852_PlaylistManager");
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled, without an ERROR
     * status, and within the age limit. Otherwise it returns null and sets the status to STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader only reported cancel or error.
     * The caller then puts that status in the not-loaded broadcast.
     */
    private Playlist loadPlaylist(String file, final long maxAgeMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, file);
                if (!loader.isCancelled() && loader.loadStatus != Playlist.PlaylistLoader.LoadStatus.ERROR) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less turns the check off, and a timestamp in the future
                    // counts as stale. Example: with the 86,400,000 ms default, a timestamp
                    // 90,000,000 ms old gives STALE and no playlist.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        newPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, produces an ERROR_SAVING broadcast and
     * nothing is written. Otherwise the playlist is written through a loader that wraps it, and a
     * saved or error broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String fileToSave) {
        if (playlist == null || fileToSave == null || "".equals(fileToSave)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileToSave, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            // The save loader replaces the load loader in the shared field. onDestroy does not
            // mark this loader cancelled while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileToSave);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(fileToSave);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_SAVING);
                broadcastError(fileToSave, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone. Only a pending or running load is
        // marked cancelled.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.loadStatus == Playlist.PlaylistLoader.LoadStatus.PENDING ||
                    loader.loadStatus == Playlist.PlaylistLoader.LoadStatus.RUNNING)) {
                loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }

        }
        if (expander != null && (expander.status == Playlist.PlaylistExpander.ExpandStatus.PENDING ||
                expander.status == Playlist.PlaylistExpander.ExpandStatus.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (actionCancel.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.loadStatus = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (actionLoad.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String file = intent
                        .getStringExtra(paramFile);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms is used only when the extra is missing.
                // createLoadIntent passes 0, which disables the age check.
                final long MAX_AGE_24H = 24 * 60 * 60 * 1000;
                final long maxAgeMillis = intent.getLongExtra(paramMaxAgeMillis, MAX_AGE_24H);

                if (file == null || "".equals(file)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, maxAgeMillis);
                    // A cancel from any of the three sources wins, even if the load succeeded. In
                    // that case currentPlaylist is not updated. The expander checked here may be
                    // left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Playlist manager cancelled
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        Intent in = new Intent();
                        in.setAction(actionPlaylistLoaded);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so receivers can
                        // fetch it with getCurrentPlaylist.
                        currentPlaylist = playlist;
                        in.putExtra(paramFile, file);
                        in.putExtra(paramPlaylistId, playlist.id);
                        broadcastManager.sendBroadcast(in);
                    } else {
                        Intent in = new Intent();
                        in.setAction(actionPlaylistNotLoaded);
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status names the reason for the failure: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader itself flagged an error.
                        in.putExtra(paramStatus, status.name());
                        in.putExtra(paramFile, file);
                        broadcastManager.sendBroadcast(in);
                    }
                }
            } else if (actionExpand.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured before expanding so that error broadcasts identify the
                    // playlist the request started from.
                    String oldId = playlist.id;

                    int filesResId = intent.getIntExtra(paramFilesResId, 0);
                    int titlesResId = intent.getIntExtra(paramTitlesResId, 0);
                    int descriptionResId = intent.getIntExtra(paramDescriptionResId, 0);
                    int trackTypesResId = intent.getIntExtra(paramTrackTypesResId, 0);
                    String file = intent.getStringExtra(paramFile);
                    // Saving needs the flag and a non-empty name. A missing name passes this
                    // check, but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(file) && intent.getBooleanExtra(paramSaveAfterExpanding, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        // cancel expanding
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before build runs, so a
                                // cancel arriving meanwhile can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.folder = playlist.folder;
                                    expander.sourceFile = playlist.sourceFile;
                                    expander.trackFolder = playlist.trackFolder;
                                    expander.rootFolder = playlist.rootFolder;
                                    // The expander takes its folders and source file from the
                                    // current playlist and builds the new playlist from the four
                                    // string-array resources.
                                    newPlaylist = expander.setResources(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during build discards any result and sends CANCELLED_EXPANDING with
                    // the old id.
                    if (expander != null && expander.isCancelled()) {
                        // cancel expanding
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent in = new Intent();
                            in.setAction(actionPlaylistExpanded);
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so later expand and
                            // save requests work on it.
                            currentPlaylist = newPlaylist;
                            in.putExtra(paramPlaylistId, newPlaylist.id);
                            broadcastManager.sendBroadcast(in);

                            // Saving runs after the expanded broadcast, so receivers see
                            // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                            if (save) {
                                savePlaylist(newPlaylist, file);
                            }
                        } else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                }
            } else if (actionSave.equals(action)) {
                // savePlaylist also handles a null current playlist by sending an ERROR_SAVING
                // broadcast.
                setStatus(PlaylistManagerStatus.SAVING);
                String file = intent.getStringExtra(paramFile);
                savePlaylist(currentPlaylist, file);
            } else if (actionCancel.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Each status is kept in the field for broadcasts and committed under the key "STATUS" for
     * readers in other components.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent in = new Intent();
        in.setAction(actionPlaylistSaved);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(paramFile, fileName);
        broadcastManager.sendBroadcast(in);
    }

    /**
     * The status name is always sent; the file and the id are added only when they are non-null.
     */
    private void broadcastError(String errorFileName, String errorPlaylistId) {
        Intent in = new Intent();
        in.setAction(actionError);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra(paramStatus, status.name());
        if (errorFileName != null) {
            in.putExtra(paramFile, errorFileName);
        }
        if (errorPlaylistId != null) {
            in.putExtra(paramPlaylistId, errorPlaylistId);
        }
        broadcastManager.sendBroadcast(in);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The value outlives the service, so it
     * shows the last status written.
     */
    static PlaylistManagerStatus readStatus(final ContextWrapper wrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void putStatusPref(final String name, final PlaylistManagerStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Podcast38852_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Actions include the podcast segment, while extras use EXTRA_PREFIX without it.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.";

    // Intent extras use a prefix without the podcast part
    private final static String EXTRA_PREFIX = "com.mivorio.dev128364.app180894.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private final static String broadcastAction = ACTION_PREFIX + "broadcast.";

    //UI Notify Broadcasts sent to UI
    private static final String actionPlaylistLoaded = broadcastAction + "PLAYLIST_LOADED";

    private static final String actionPlaylistNotLoaded = broadcastAction + "PLAYLIST_NOT_LOADED";

    private static final String actionPlaylistExpanded = broadcastAction + "PLAYLIST_EXPANDED";

    private static final String actionPlaylistSaved = broadcastAction + "PLAYLIST_SAVED";

    private static final String actionError = broadcastAction + "ERROR";

    /**
     * A max age of 0 disables the age check, so the saved playlist loads however old it is.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent i = new Intent(actionLoad, null, context, Podcast38852_PlaylistManager.class);
        i.putExtra(paramFile, file);
        i.putExtra(paramMaxAgeMillis, 0L);

        return i;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Both helpers read the stored status, not the live field, so they work even when no instance
     * of the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistManagerStatus status = readStatus(wrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    private static final String paramFile = EXTRA_PREFIX + "extra.FILENAME";
    private static final String paramFilesResId = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String paramTitlesResId = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String paramDescriptionResId = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String paramTrackTypesResId = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String paramMaxAgeMillis = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String paramSaveAfterExpanding = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String paramStatus = EXTRA_PREFIX + "extra.STATUS";
    private static final String paramPlaylistId = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Intent Actions sent to service
    private static final String actionLoad = ACTION_PREFIX + "action.LOAD";

    private static final String actionExpand = ACTION_PREFIX + "action.EXPAND";

    private static final String actionSave = ACTION_PREFIX + "action.SAVE";

    private static final String actionCancel = ACTION_PREFIX + "action.CANCEL";
}
