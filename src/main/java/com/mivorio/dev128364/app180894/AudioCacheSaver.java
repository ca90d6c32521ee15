/*
 * Runs on the IntentService worker as a foreground service. It looks up the map AudioCacheService
 * holds for FILENAME, writes its JSON with write, and broadcasts the result under the
 * AudioCacheSaver.broadcast prefix. notification and write are shared with AudioCacheUpdater.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file of the app, then broadcasts SAVED,
 * or CANCELLED when no map is registered, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.mivorio.dev128364.app180894.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache services, which run in the foreground while they write. */
    static Notification notification(Context context) {
        // Uses the audio_cache notification channel; both cache services show this notification
        // under the same id.
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_cache_saving)).setCategory("service").build();
    }

    /** Writes the map as the file of the app with that name. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file rather than appending, so each write leaves exactly
        // the current map.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Entered before any work, so the service runs in the foreground for the whole write.
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays CANCELLED when no map is registered; then nothing is written and any existing file
        // is left as it was.
        String result = "CANCELLED";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", fileName));
    }
}
