/*
 * Runs each load request on the IntentService worker thread, one at a time. The named cache file
 * becomes a fresh AudioCacheMap registered with AudioCacheService, and a local broadcast reports
 * the outcome.
 */
package com.selvario.kou.samo_zaein;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that reads the cache file FILENAME (written by AudioCacheSaver) into a new
 * AudioCacheMap and publishes it with AudioCacheService.registerMap under that name. It answers by
 * local broadcast LOADED, FILE_NOT_FOUND or ERROR, carrying the extras of the request
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.example.audioapp.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        String result;
        try {
            // IllegalArgumentException covers a filename containing a path separator, which
            // getFileStreamPath rejects.
            AudioCacheService.registerMap(filename, AudioCacheMap.readFile(this, filename));
            result = "LOADED";
        }
        catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The action is BROADCAST plus the result, for example
        // "...AudioCacheLoader.broadcast.LOADED"; receivers' filters must also list
        // CATEGORY_DEFAULT to match.
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can tell which file the answer
        // belongs to.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
