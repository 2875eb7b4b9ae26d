/*
 * Handles one request at a time on IntentService's worker thread. onHandleIntent reads the track,
 * folder and sound type from extras and calls setSound, and any IOException or RuntimeException
 * becomes an ERROR broadcast. setSound builds the media store values first, then opens the source
 * stream, and then takes one of two paths by API level. On Android 10 and later the media store
 * creates the file and copy writes into its stream; before that, the file is written directly and
 * then registered. Only after a row exists is it made the default for the type.
 */
package com.selvario.kou.samo_zaein;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies its audio (an
 * asset of the playlist's folder, or a remote file it downloads) into the public Ringtones,
 * Notifications or Alarms directory, adds the copy to the media store and sets it as
 * RingtoneManager's default of that type. It answers with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extra names and both broadcast actions share this prefix, so senders and receivers must
     * use the same string.
     */
    private static final String PREFIX = "com.selvario.kou.samo_zaein.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so a null intent or any failure broadcasts it; only a setSound call
        // that returns normally switches it to RINGTONE_SET.
        String result = PREFIX + "ERROR";
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A request without a type sets the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            try {
                setSound(item, folder, type);
                result = PREFIX + "RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                Log.w("SetRingtoneService", "Unable to set the sound", e);
            }
        }
        Intent broadcast = new Intent(result);
        // Every category of an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // type is RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Live streams have no end to copy, so they fail like an item without a uri.
        if (item == null || item.uri == null || item.uri.length() == 0 || item.type.isLiveStream()) {
            throw new FileNotFoundException("No track to copy");
        }
        // Any type other than notification or alarm goes to the Ringtones directory.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the uri's last path segment as its name, so "a/b/song.mp3" becomes
        // "song.mp3". Its extension picks the MIME type, with audio/mpeg when none is found.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Each flag is true only for the chosen type, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Asset paths are relative to the folder from the AUDIO_FOLDER extra; remote files are
        // streamed from their URL. The stream is closed by copy on both paths, or below when the
        // directory cannot be made.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri sound;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the public directory and hands out its stream.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The row comes first here, and copy then fills the file the media store created; a
            // null row makes copy fail.
            sound = resolver.insert(table, values);
            copy(in, sound != null ? resolver.openOutputStream(sound) : null);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                in.close();
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            // FileOutputStream truncates an existing file of the same name, so a second copy
            // replaces the first.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // The row of a copy made before goes, as the media store keeps one row per file.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            sound = resolver.insert(table, values);
        }
        if (sound == null) {
            throw new IOException("The media store did not take " + name);
        }
        // A RuntimeException from here, such as a SecurityException, also ends in the ERROR
        // broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    // Copies in to out and closes both; a null out fails.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                throw new IOException("No place to copy to");
            }
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            // in is closed even when out is null, so callers never need to close it after copy.
            in.close();
        }
    }
}
