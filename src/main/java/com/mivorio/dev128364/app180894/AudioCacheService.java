package com.mivorio.dev128364.app180894;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for implementing a cache for one or more audio files
 *
 * The service can be bound from the same process or be driven with intents.
 *
 * Make a service call via an intent:
 *
 * Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
 * intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", "http://files.example/large_file.dmg");
 * context.startService(intent);
 *
 * or:
 *
 * Intent intent = new Intent("com.mivorio.dev128364.app180894.AudioCache.action.DELETE", null, context, AudioCacheService.class);
 * intent.putExtra("com.mivorio.dev128364.app180894.extra.FROM_URI", "http://files.example/large_file.dmg");
 * context.startService(intent);
 *
 * Results are sent as local broadcasts, e.g.:
 *
 * broadcastManager = LocalBroadcastManager.getInstance(this);
 * broadcastManager.registerReceiver(cacheReceiver, new IntentFilter("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED"));
 * ...
 * broadcastManager.unregisterReceiver(cacheReceiver);
 *
 * And in your BroadcastReceiver "cacheReceiver":
 * onReceive(Context context, Intent intent) {
 *     String action = intent.getAction();
 *     if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED".equals(action)) {
 *         String fromUri = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.FROM_URI");
 *         String toPath = intent.getStringExtra("com.mivorio.dev128364.app180894.extra.TO_PATH");
 *         if (fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
 *             ... mark as downloaded in your UI ...
 *         }
 *     } else if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADING".equals(action)) {
 *         ...
 *     } else if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED".equals(action)) {
 *         ...
 *     } else if ("com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR".equals(action)) {
 *         ...
 *     }
 * }
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * onStartCommand does no work for this action, so it only starts the service, which runs
     * onCreate the first time.
     */
    private static final String ACTION_START = "com.mivorio.dev128364.app180894.AudioCache.action.START";

    /**
     * Both actions read the source URI from EXTRA_FROM_URI; DOWNLOAD also reads EXTRA_OVERWRITE,
     * EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT.
     */
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev128364.app180894.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev128364.app180894.AudioCache.action.DELETE";
    /**
     * Accepted by onStartCommand but triggers no work there.
     */
    private static final String ACTION_SET_ITEM = "com.mivorio.dev128364.app180894.AudioCache.action.SET_ITEM";

    /**
     * Both read the map name from EXTRA_FILENAME and fall back to currentFileName when it is
     * missing or empty; SAVE_CACHE also honours EXTRA_ONLY_IF_CHANGED.
     */
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev128364.app180894.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev128364.app180894.AudioCache.action.SAVE_CACHE";

    /**
     * Sent by cacheListener for each item state change, with the enum name in EXTRA_STATUS and the
     * item key in EXTRA_FILE.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev128364.app180894.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED carry EXTRA_FROM_URI and
     * EXTRA_TO_PATH; ERROR carries EXTRA_FILE and sometimes EXTRA_ERROR_MESSAGE; CANCELLED carries
     * EXTRA_FILENAME and is sent here only for cancelled saves and loads.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev128364.app180894.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev128364.app180894.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev128364.app180894.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev128364.app180894.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev128364.app180894.AudioCache.broadcast.ERROR";

    /**
     * Both carry the map name in EXTRA_FILENAME.
     */
    private static final String BROADCAST_LOADED = "com.mivorio.dev128364.app180894.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev128364.app180894.AudioCache.broadcast.SAVED";

    /**
     * The receivers read these same keys back out of the helper services' broadcasts, so a changed
     * key string must be matched on the sending side as well.
     */
    private static final String EXTRA_FILE = "com.mivorio.dev128364.app180894.extra.FILE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev128364.app180894.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev128364.app180894.extra.MERGE_AND_DELETE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev128364.app180894.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev128364.app180894.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev128364.app180894.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev128364.app180894.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev128364.app180894.extra.AUTOPLAY";
    private static final String EXTRA_STATUS = "com.mivorio.dev128364.app180894.extra.STATUS";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev128364.app180894.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev128364.app180894.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev128364.app180894.extra.ERROR_MESSAGE";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev128364.app180894.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev128364.app180894.extra.TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev128364.app180894.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev128364.app180894.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev128364.app180894.extra.TOTAL_BYTES";
    private static final String EXTRA_KEY = "com.mivorio.dev128364.app180894.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev128364.app180894.extra.PATH";

    /**
     * Only CANCEL is sent by this service, from cancelDownload; the four broadcasts are what
     * FileDownloaderReceiver listens for.
     */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev128364.app180894.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev128364.app180894.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev128364.app180894.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev128364.app180894.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev128364.app180894.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev128364.app180894.FileDownloader.broadcast.ERROR";

    /**
     * Handled by AudioCacheSaverReceiver, which acts only when EXTRA_FILENAME equals savingFile.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev128364.app180894.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev128364.app180894.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev128364.app180894.AudioCacheSaver.broadcast.ERROR";

    /**
     * Handled by AudioCacheLoaderReceiver, which takes a different path when the broadcast carries
     * EXTRA_MERGE_AND_DELETE.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev128364.app180894.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev128364.app180894.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev128364.app180894.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev128364.app180894.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is sent for a finished download whose map is not the current one; the
     * updater's broadcasts identify the item by EXTRA_KEY.
     */
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.mivorio.dev128364.app180894.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.mivorio.dev128364.app180894.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.mivorio.dev128364.app180894.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.mivorio.dev128364.app180894.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Assigned in onCreate before any receiver is registered; every broadcast sent or received
     * here goes through it, so none leaves the process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Used to update download progress under the same id that startForeground uses, so each update
     * replaces the foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Key of the map held in `cache`, empty until a switch. saveCurrent saves under it, and
     * download and cancel intents are tagged with it so the receiver can tell the current map from
     * others.
     */
    private String currentFileName = "";

    /**
     * Static and created lazily by registerCacheMap, so entries outlive a single service instance;
     * startSaving registers the map to save here and the loader receiver looks up loaded maps
     * here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Key of the load started by loadFile, or "" when none; loadFile skips a key equal to it and
     * the loader receiver only reports cancels and errors for it.
     */
    private String loadingFile;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Key of the save in progress, or "" when none; startSaving will not start a second save for
     * it and the saver receiver ignores broadcasts for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Created once by getNotificationBuilder and then reused, so content text and progress set on
     * it carry into later builds.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once per download in startForegroundNotification and lowered when a tracked download
     * finishes, is cancelled or fails; when it falls to 0 it is clamped, the map is saved if
     * changed, and foreground mode ends.
     */
    private int activeDownloads;
    private long lastChangeTime;   // time of the last change to the cache
    private long lastSaveTime;     // time the cache was last saved
    private long saveStartTime;    // time the running save was started

    /**
     * Key to load once the running save ends; the saver receiver loads it after SAVED, CANCELLED
     * or ERROR, and loadFile clears it when it starts that same key.
     */
    private String queuedFileName = "";
    /**
     * URIs of downloads started and not yet settled; set to null whenever the last entry is
     * removed, so every reader checks for null first, and isPendingDownload uses it to turn a
     * repeated download request into a no-op.
     */
    private Set<String> pendingDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The binder wraps this instance so clients in the same process can call the AudioCacheApi
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, and low importance with no lights, vibration or badge keeps
        // frequent progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initialiser already creates a map, so this only replaces a null or EMPTY map;
        // it uses default capacity and this service's mapListener.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
        }
        // The field initialiser sets only the map listener, so item status changes reach
        // cacheListener, and so the STATUS_CHANGE broadcast, only after this assignment.
        cache.statusListener = cacheListener;

        // Listen for downloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            // Every category on an incoming intent must appear in the filter, so adding
            // CATEGORY_DEFAULT lets the helpers' broadcasts that carry it still match; the same is
            // done for the other three filters.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // Listen for cache saver broadcasts
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with "" means the first startSaving for any non-empty key is not
                // mistaken for a save already running.
                savingFile = "";
            }
        }

        // Listen for cache loader broadcasts
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, the first loadFile for any non-empty key is not mistaken for a load
                // already running.
                loadingFile = "";
            }
        }

        // Listen for cache updater broadcasts
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no helper broadcast is handled while the service is being torn
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveCurrent below means a save still running for the
            // current key does not block this final save.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if there are unsaved changes; startSaving registers the map in the static
        // cacheMaps, so the saver can still reach it after `cache` is cleared.
        saveCurrent();
        if (cache != null) {
            // The map can live on in cacheMaps, so its listeners are detached to stop it calling
            // back into this destroyed instance.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Each call counts one download and must be matched by exactly one decrement in a receiver, or
     * the count never reaches 0 and stopForeground is never called; repeated calls just update the
     * notification under the same id.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Simple start of service from main activity
        if (action.equals(ACTION_START)) {
            // Nothing to do here
        }

        else if (action.equals(ACTION_SAVE_CACHE)) {

            // Request to save current cache, unless it is not needed (nothing changed)
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Example: SAVE_CACHE without a file name while currentFileName is "main" saves under
            // "main"; if both are empty, the empty name reaches startSaving, which ignores it.
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // Without EXTRA_ONLY_IF_CHANGED the save always starts; with it, as requestSaveCache
            // sends, it starts only when hasUnsavedChanges is true. The map saved is always
            // `cache`, even when the name given is not currentFileName.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }

        else if (action.equals(ACTION_LOAD_CACHE)) {

            // Load saved cache content
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                fileName = currentFileName;
            }

            // loadFile ignores an empty name and a name that is already loading.
            loadFile(fileName);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action
        }

        else if (action.equals(ACTION_DOWNLOAD)) {

            // Download requested file
            downloadFileWithOptions(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        else if (action.equals(ACTION_DELETE)) {

            // Delete requested file from cache
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is not used; deleteCachedFile reports its outcome through DELETED
            // and ERROR broadcasts.
            deleteCachedFile(fromUri);
        }

        // Don't restart the service if it gets killed
        return START_NOT_STICKY;
    }


    /**
     * Static convenience method - call this to immediately initiate a save when running in
     * same process; if we're not running in the same process, this will instead
     * send an intent to our service to do the save.
     *
     * @param context Context we're running from
     * @param service Instance of our service from IBinder call or null if not running in same process
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        // Both paths save only when something changed: saveCurrent checks directly, and the intent
        // path sets EXTRA_ONLY_IF_CHANGED with no file name, so onStartCommand falls back to
        // currentFileName.
        if (service != null) {

            // We're running in the same process, can call directly
            service.saveCurrent();
        } else {

            // We're not running in same process so we send an intent to save our cache.
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }


    //
    // Implementation of AudioCacheMap.MapListener
    //
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        /**
         * Called after the cache tried to delete the file of an item.
         *
         * @param key     The key of the item whose file was to be deleted.
         * @param path    Path to the file that was to be deleted.
         * @param success True if the delete succeeded.
         */
        @Override
        public final void onFileDeleted(final String key, final String path, boolean success) {
            // Turns the map's own delete result into the public broadcasts, with the item key as
            // EXTRA_FROM_URI or EXTRA_FILE and the path as EXTRA_TO_PATH or in the error text.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    //
    // Implementation of AudioCacheApi.StatusListener
    //
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // This stamp is what makes hasUnsavedChanges true, so every item state change marks
            // the map for the next saveCurrent.
            lastChangeTime = System.currentTimeMillis();

            // Always broadcast status changes
            broadcastManager.sendBroadcast(new Intent(BROADCAST_STATUS_CHANGE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name()).putExtra(EXTRA_FILE, key));

            // If our listener is in our own process, we also call it
            if (statusListener != null) {
                // The same-process listener gets the callback after the broadcast has been sent.
                statusListener.onStatusChanged(key, status);
            }
        }
    };


    static int defaultCapacity() {
        // Used for every AudioCacheMap this service creates.
        return 1024;
    }

    public static void registerCacheMap(String key, AudioCacheMap map) {
        // An empty or null key is ignored. A null map removes the entry instead of storing it,
        // which also keeps nulls out of ConcurrentHashMap, since it rejects null values.
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, before any map has been registered, or for a key never
        // registered or since removed.
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            // Stores "notfound_" plus the key as true in the private "AudioCacheService"
            // preferences; requestLoad reads the same entry and skips a flagged key. apply()
            // writes in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    private static String fileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        // Cuts at the last '/', and at the last '\' only when there is no '/'. Examples:
        // "/data/cache/a1.mp3" gives "a1.mp3", "C:\x\b.mp3" gives "b.mp3", "song" stays "song",
        // "a/b\c" gives "b\c", and null gives "".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    private void startSaving(String key, AudioCacheMap map) {

        // Starting a save for a different key while one runs replaces savingFile, so the saver
        // receiver then only handles broadcasts for the newer key.
        if ((key != null && key.length() > 0) && map != null) {

            // If a save of this file is already in progress, we don't start a second one
            if (!key.equals(savingFile)) {

                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                // Associate the cache map with the key so the saver can find it
                registerCacheMap(key, map);
                // The saver receives only the key and finds the map through the cacheMaps entry
                // registered just above.
                saveIntent.putExtra(EXTRA_FILENAME, key);
                savingFile = key;
                // Stamped before the saver starts, so a change made while the save runs is later
                // than the saved time and stays unsaved.
                saveStartTime = System.currentTimeMillis();
                // On API 26 and later this uses startForegroundService, so the platform expects
                // the started service to enter the foreground promptly.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void switchCache(String key, boolean keepChanges) {

        // Use the cache map already registered for this key, if any
        AudioCacheMap existingMap = getCacheMap(key);
        // With no registered map, keepChanges has no effect: a fresh empty map becomes current and
        // the load fills the registered key asynchronously. When LOADED arrives for this key, the
        // loader receiver calls this method again with keepChanges true.
        if (existingMap == null) {

            // No cache map associated with this key yet: create a fresh one and load content into it
            cache = new AudioCacheMap(defaultCapacity(), mapListener);
            cache.statusListener = cacheListener;
            registerCacheMap(key, cache);
            loadFile(key);
        } else {

            // We already had a cache loaded with this key
            existingMap.mapListener = mapListener;
            existingMap.statusListener = cacheListener;

            // Carry the state of the current cache over into the existing cache for the new key
            if (keepChanges && cache != null && existingMap != cache) {
                existingMap.mergeFrom(cache);
            }
            cache = existingMap;
        }

        // Update internal filename so we know which cache is current
        currentFileName = key;
    }


    /**
     * An empty currentFileName is ignored by startSaving, so a map with no current file name is
     * never saved by this path.
     */
    private void saveCurrent() {

        // Save current cached content to a file if it changed since the last save
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Always saves `cache` under the given key, whatever key is current.
     */
    private void saveCache(String key) {
        startSaving(key, cache);
    }

    /**
     * Starts the loader as a plain service without EXTRA_MERGE_AND_DELETE, so its LOADED result
     * takes the switching path in the loader receiver rather than the merging one.
     */
    final void loadFile(final String key) {

        // Load cache from a file
        if (key == null || key.length() == 0) {
            return;
        }

        // Make sure we don't multiply request the same file
        if (!key.equals(loadingFile)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, key);
            loadingFile = key;
            startService(loadIntent);
            // Clearing the queued name here stops the saver receiver from starting the same load a
            // second time.
            if (key.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Both times start at 0, so the first status change makes this true. Example: change at 1000,
     * save started at 1200 and confirmed at 1500 gives false; a change at 1300, while that save
     * ran, gives true. When the saver's SAVED broadcast arrives, lastSaveTime is set to the time
     * that save started.
     */
    private boolean hasUnsavedChanges() {

        // We have unsaved changes only if last change was done after our last save
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id matches the one created in onCreate. Ongoing and alert-once keep the
     * notification in place without sound on each progress update, and setContentText and
     * setProgress later change this shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        // Also sent by AudioCacheUpdaterReceiver for downloads that finished for a map other than
        // the current one.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ALREADY_IN_CACHE).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_DELETED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
    }

    final void broadcastError() {
        // Carries an empty EXTRA_FILE and no message, so receivers cannot tell which item failed.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILE, ""));
    }

    final void broadcastErrorMessage(String file, String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_ERROR_MESSAGE, message).putExtra(EXTRA_FILE, file));
    }

    final void broadcastCancelled(String fileName) {
        // Sent for cancelled saves and loads; a cancelled download only changes the item state,
        // which shows up as a STATUS_CHANGE broadcast.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }

    final void broadcastLoaded(String fileName) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }


    /**
     * These accessors forward to whichever map is current, which switchCache and merge loads
     * replace, so results for a key can change after setCurrentFile. When `cache` is null, which
     * the shown code allows only after onDestroy, they return -1, NONE, false, "" or an empty
     * item.
     */
    @Override
    public final int getItemPosition(String key) {
        if (cache != null) {
            return cache.getPosition(key);
        }
        return -1;
    }

    public final void setItemPosition(String key, int position) {
        if (cache != null) {
            cache.setPosition(key, position);
        }
    }

    public final void setItemPositionAndState(String key, int position, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setPositionAndState(key, position, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    @Override
    public final CacheItem.CacheState getItemState(String key) {
        if (cache != null) {
            return cache.getState(key);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            // The flag here is the item's downloaded flag in the map.
            cache.setDownloaded(key, flag);
        }
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }


    //
    // Downloading files
    //
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        // Never overwrites and passes no autoplay PendingIntent, so autoplay set to true only
        // reaches the downloader; the receiver sends nothing on completion because it finds no
        // intent to send.
        return downloadFileWithOptions(fromUri, false, autoplay, null);
    }

    public final void setCurrentFile(String key) {
        // Returning early for the current key avoids a needless save and reload.
        if (key.length() > 0) {
            if (cache != null) {
                if (key.equals(currentFileName)) return;

                // Nothing current yet: switch and keep the state gathered so far
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(key, true);
                    return;
                }

                // The current cache needs to be saved to its file first
                registerCacheMap(currentFileName, cache);
                saveCache(currentFileName);
            }

            switchCache(key, false);
        }
    }

    public final void requestLoad(String key) {
        boolean notFound = false;
        if (key.length() > 0) {

            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // A key flagged by markNotFound is never requested again, because this check is
                // the only gate.
                if (prefs != null) notFound = prefs.getBoolean("notfound_" + key, false);
            }

            if (!notFound) {
                // The loader receives EXTRA_MERGE_AND_DELETE, so its result is merged instead of
                // switched. Example: with "main" current, requestLoad("old") loads "old" into its
                // own map, merges the current items into it, makes it current, and registers it as
                // "main". It then deletes the "old" file, flags "old" and drops it from cacheMaps.
                // This load does not set loadingFile, so loadFile's duplicate guard does not cover
                // it.
                if (!(key.equals(currentFileName))) {

                    // Tell our loader to load the content in a separate cache map, then replace us with it
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra(EXTRA_FILENAME, key);
                    loadIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(loadIntent);
                }
            }
        }
    }

    final boolean isPendingDownload(String key) {
        // Null-safe for both a missing set and a null key.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // A set ignores duplicates, so the DOWNLOADING broadcast can add a URI that is already
            // recorded without counting it twice.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    public final boolean downloadFileWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Already downloading? Just accept another intent request and do nothing
        if (isPendingDownload(fromUri)) {
            // Returns true without touching the counter or the notification, so a repeated request
            // for a running download never adds a second foreground count.
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cached check is skipped. An item the map marks cached whose file
            // is gone falls through to a fresh download. Returns false only when `cache` is null,
            // the URI is empty, or no network is available.
            if (!overwrite && cache.isCached(fromUri)) {

                // File is already cached; so just update state and broadcast that fact
                String toPath = cache.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityUtils.isNetworkAvailable(this)) {

                // Setting QUEUED first announces the request through the status broadcast before
                // any downloader event arrives.
                cache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Make sure the cache directory exists
                (new File(cache.getDirectory())).mkdirs();

                // We start a download request - our broadcast receiver will be notified when things happen
                String destPath = cache.createFileName(fromUri);
                cache.setFileName(fromUri, destPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The downloader echoes this tag back, and FileDownloaderReceiver compares it with
                // currentFileName to decide whether the result belongs to the current map.
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever the overwrite argument
                // was.
                downloadIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);

                // Counts this download and enters the foreground before the downloader starts; the
                // URI is recorded as pending right after.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);   // Downloader will be called as a service
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false with no network, an empty URI, or no map; returns true for any cached
        // item, even one with an empty path, in which case nothing changes.
        if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isNetworkAvailable(this)) {

            if (cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {

                        // Attempt to delete a cached file in the background
                        (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                // Runs after the background delete finishes and uses whichever map
                                // is current at that time, none once the service is destroyed.
                                if (cache == null) {
                                    return;
                                }
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String fromUri) {
        // Only sends a cancel request; the CANCELLED state, the pending removal and the counter
        // decrement happen when the downloader's CANCELLED broadcast comes back.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getState(fromUri);

            // Only queued or active downloads need a cancel request to the downloader
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // Tagged with the current map name, as download requests are, so the echoed result
                // is matched against currentFileName.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }


    private StatusListener statusListener;
    /**
     * Field initialisers run in textual order, so mapListener, declared above, is already set when
     * this map is built; the status listener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), mapListener);

    /**
     * Handler for broadcasts from FileDownloader.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Is this download for the current cache file?
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Compares the tag given when the download started with the map that is current now; a
            // download started before setCurrentFile switched maps is not current, yet it is still
            // handled when the current map contains its URI.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));

            if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Adding again is a no-op for a URI already recorded, but it makes a download
                    // the downloader reports pending here as well.
                    addPendingDownload(fromUri);
                    broadcastManager.sendBroadcast(new Intent(BROADCAST_DOWNLOADING).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FROM_URI, fromUri).putExtra(EXTRA_TO_PATH, toPath));
                }
            }

            if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {

                    // The current map is updated when the tag matches or when it happens to
                    // contain the URI, even if the download was started for another map.
                    if ((isCurrent || cache.contains(fromUri))) {

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // If this file was downloaded for autoplay, start playing it before notifying
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The intent was cancelled; nothing to do
                                }
                            }
                        }
                        // Read before the removal below, which would otherwise make
                        // isPendingDownload false; a download tagged with the current name counts
                        // even when it is not in the set.
                        boolean wasPending = isCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            --activeDownloads;
                            // When the last tracked download ends, the count is clamped at 0, the
                            // map is saved if changed, and stopForeground(true) removes the
                            // progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another map name are also passed on, even when the
                    // current map contained the URI and was updated above.
                    if (!isCurrent) {

                        // Downloads for another cache file are handed to AudioCacheUpdater
                        String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                        String cacheFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                        String cacheToPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (key != null && !key.isEmpty() && cacheFromUri != null && !cacheFromUri.isEmpty() && cacheToPath != null && !cacheToPath.isEmpty()) {
                            Intent savedIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras carries EXTRA_AUTOPLAY and
                                // EXTRA_AUTOPLAY_INTENT along with the other extras;
                                // AudioCacheUpdaterReceiver reads extras of those names from the
                                // updater's result.
                                savedIntent.putExtras(intent.getExtras());
                            }
                            savedIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, key);
                            savedIntent.putExtra(EXTRA_KEY, cacheFromUri);
                            savedIntent.putExtra(EXTRA_PATH, cacheToPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, savedIntent);
                        }
                    }
                }
            }

            else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {

                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String displayName = toPath != null ? fileNameFromPath(toPath) : "";
                    // setProgress takes the maximum first. Example: total 5000000 and progress
                    // 1250000 show a bar a quarter full; with both missing, 0 and 0 give no bar.
                    Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the foreground notification id, so this replaces the content shown
                    // since startForegroundNotification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    // A cancelled download gets only this state change, visible as a STATUS_CHANGE
                    // broadcast, and no public CANCELLED broadcast.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                    // Same bookkeeping as a finished download: remove from pending, decrement, and
                    // save and leave the foreground when none remain.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.contains(fromUri))) {
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    String fullError = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is passed on with the URI; otherwise
                    // only the generic error with an empty EXTRA_FILE is sent.
                    if (fullError != null && fullError.length() > 0) {
                        broadcastErrorMessage(fromUri, fullError);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handler for broadcasts from AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the save recorded in savingFile counts, so a late result for a replaced
                // save is ignored.
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only SAVED moves lastSaveTime forward. CANCELLED and ERROR leave it as it
                    // is, so the changes stay unsaved and the next saveCurrent tries again.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent(BROADCAST_SAVED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
                    savingFile = "";

                    // If anything is queued for loading once we're done, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    // If anything is queued for loading once we're done, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    // If anything is queued for loading once we're done, load it
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handler for broadcasts from AudioCacheLoader. With EXTRA_MERGE_AND_DELETE, the current
     * cache is merged into the loaded one, which then becomes our cache, and the loaded file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_BROADCAST_LOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                if (fileName != null && fileName.length() > 0) {

                    // Merge results come from requestLoad, which never sets loadingFile, so this
                    // path does not clear it.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        boolean merged = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // Switch to the copy we just loaded and update its listeners
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            // If no map is registered under the loaded name, nothing is switched,
                            // deleted or broadcast.
                            if (loadedMap != null) {
                                loadedMap.mapListener = mapListener;
                                loadedMap.statusListener = cacheListener;

                                // Carry the state of the current cache over into the loaded one
                                if (loadedMap != cache && cache != null) {
                                    loadedMap.mergeFrom(cache);
                                }
                                cache = loadedMap;

                                // Register the merged cache under the current file name
                                registerCacheMap(currentFileName, cache);

                                // Delete the file we just loaded from
                                File oldFile = getFileStreamPath(fileName);
                                final String path = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                            // Nothing to do with the result
                                        }
                                    })).execute(path);
                                }

                                // Remember this so we don't attempt to reload from this filename
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    // Dropping the entry stops getCacheMap and switchCache from
                                    // handing the merged map out again under the old name.
                                    cacheMaps.remove(fileName);
                                }

                                merged = true;
                            }
                        }
                        if (merged) {
                            // Marks the merged map as changed, so the next saveCurrent writes it
                            // under currentFileName.
                            lastChangeTime = System.currentTimeMillis();    // Mark the cache as changed
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // Load into our currently selected cache file
                        if (fileName.equals(currentFileName)) {
                            // currentFileName equals fileName here, so switchCache finds the
                            // registered map and, if it differs from `cache`, merges the current
                            // items into it before it becomes current.
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();    // Mark the cache as changed
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load started by loadFile is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, the missing file is flagged so requestLoad never asks for it
                // again, and no error is broadcast.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    // Remember this filename as not found; we should never attempt to load from it again
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Errors from merge loads are dropped silently; only the load tracked in
                // loadingFile is reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Receives AudioCacheUpdater results for downloads handed on because they finished for a map
     * that was not current; each branch settles pending bookkeeping only for URIs still in the
     * pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {

                // A cache updater has successfully stored a file at path; if autoplaying, we can now do so.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The intent was cancelled; nothing to do
                            }
                        }
                    }

                    // Example: a download tagged "a" finishes while "b" is current and b's map
                    // lacks the URI, so it stays pending and the decrement happens here. If b's
                    // map contained it, the downloader receiver already removed it and
                    // decremented, so only the broadcast below is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // A cancelled or failed update sends no public broadcast; it only ends the
                        // pending download and may end the foreground.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
