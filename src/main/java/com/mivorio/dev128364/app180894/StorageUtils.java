/*
 * Reports whether external storage is mounted for reading and writing; a read-only mount counts as
 * unavailable.
 */
package com.mivorio.dev128364.app180894;

import android.os.Environment;

/**
 * External storage, where the audio cache keeps its files.
 */
public class StorageUtils {
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
