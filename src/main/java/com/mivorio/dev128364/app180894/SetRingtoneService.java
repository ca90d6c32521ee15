/*
 * Handles one request per intent and picks the public alarms, notifications or ringtones directory
 * from the requested type. It copies the track there under its source file name and registers the
 * copy in MediaStore with only the matching flag set. It then makes the copy the device's default
 * sound of that type. Any IO or runtime failure skips the remaining steps and changes the reply to
 * ERROR; the reply is a local broadcast whose action is PREFIX plus the result.
 */
package com.mivorio.dev128364.app180894;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtone, notification or alarm folder and makes it the device's
 * sound of that type; answers with the RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev128364.app180894.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to ringtone, and any type other than alarm or notification also
        // uses the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the last path segment of the item's uri; a uri ending in
            // sounds/bell.mp3 gives bell.mp3 in the chosen directory, and an existing file of that
            // name is overwritten.
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
            // The mkdirs result is not checked; a directory that still does not exist shows up as
            // the FileOutputStream throwing.
            target.getParentFile().mkdirs();
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // Copies until read returns -1 at the end of the stream; with a non-empty buffer,
                // read never returns 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the media table from the file's path, and the row URI it
            // returns is the one set as default.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri.replaceFirst("^file://", ""));
    }
}
