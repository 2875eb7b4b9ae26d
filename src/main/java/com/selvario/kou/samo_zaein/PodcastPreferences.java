/*
 * Reads playback settings from the default shared preferences through static methods only; the
 * private constructor keeps the class from being instantiated.
 */
package com.selvario.kou.samo_zaein;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in its default shared preferences.
 */
public final class PodcastPreferences {

    /**
     * The key under which the player type is stored, as the enum constant's name.
     */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored. valueOf throws for an unknown name.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
