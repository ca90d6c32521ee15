/*
 * Records a finished download in a cache file that may not be loaded. It uses the map
 * AudioCacheService holds for the name, else reads the file with AudioCacheLoader.read, else
 * starts an empty map. It then marks the key and writes the file back with AudioCacheSaver.write.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (one
 * that is not current) and saves it; broadcasts SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev128364.app180894.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download creates the cache with
                    // the default capacity.
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the last path segment is stored; getFilePath later joins it to the cache
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            // When the map is the registered one, this also tells its status listener; a map read
            // from disk is not registered.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // All extras of the request come back with the result, so the receiver can tell which key
        // and path it concerns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
