/*
 * Saves one registered map per request on the IntentService worker thread. It looks the map up by
 * FILENAME in AudioCacheService, has writeFile store it, and reports the outcome by local
 * broadcast. On Android O and later it goes into the foreground in onCreate with the shared cache
 * notification, which AudioCacheUpdater also uses.
 */
package com.selvario.kou.samo_zaein;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A service that writes the map registered with AudioCacheService under FILENAME to the cache
 * file of that name, in the app's files. It answers by local broadcast SAVED, CANCELLED (no map
 * is registered under the name any more, so there is nothing to save) or ERROR, carrying
 * FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.example.audioapp.AudioCacheSaver.broadcast.";
    /**
     * Apart from AudioCacheService's notification, which ends with the downloads.
     */
    private static final int NOTIFICATION_ID = 0xCAC4E1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification of the cache's foreground work, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // Channel id "audio_cache"; setOnlyAlertOnce keeps repeated posts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, which must be answered soon
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // onCreate runs before the first request is handled, so the foreground call comes in
            // time for every request this instance serves.
            startForeground(NOTIFICATION_ID, foregroundNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        // A null map means nothing is registered under that name any more, which is reported as
        // CANCELLED.
        final AudioCacheMap map = AudioCacheService.getMap(filename);
        String result;
        if(map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                map.writeFile(this, filename);
                result = "SAVED";
            }
            catch(IOException | IllegalArgumentException e) {
                // IllegalArgumentException covers a filename that getFileStreamPath rejects.
                result = "ERROR";
            }
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is returned, whereas the loader and the updater copy every extra of the
        // request.
        reply.putExtra("com.example.audioapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
