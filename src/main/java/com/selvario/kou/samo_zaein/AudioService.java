package com.selvario.kou.samo_zaein;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder of the service that plays the playlists, so the playlist managers compile; the
 * service branch replaces it with the real one.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
