/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. A registered
 * map is changed in place, so its listeners hear of the new state and of any replaced copy being
 * deleted. A map read from the file has no listeners, and its changes reach only the file that
 * writeFile rewrites.
 */
package com.selvario.kou.samo_zaein;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that records a finished download in the map of a cache file other than the current
 * one (action SET_DOWNLOADED): entry KEY gets PATH, its downloaded flag and state DOWNLOADED, in
 * the map registered under AUDIO_CACHE_FILENAME or else in that cache file, and the file is
 * written. It answers by local broadcast SAVED, CANCELLED (the cache file is gone) or ERROR,
 * carrying the extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.audioapp.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 0xCAC4E2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // started with startForegroundService, which must be answered soon
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored without a reply.
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if(map == null) {
                map = AudioCacheMap.readFile(this, filename);
            }
            // setPath comes first, so a different earlier path for the key has its copy deleted in
            // the background before the entry is marked downloaded.
            map.setPath(key, path);
            map.setDownloadedFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.writeFile(this, filename);
            result = "SAVED";
        }
        catch(FileNotFoundException e) {
            // readFile throws FileNotFoundException when the cache file does not exist, so there
            // is nothing to update.
            result = "CANCELLED";
        }
        catch(IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
