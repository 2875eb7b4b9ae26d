package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio566899 audio;

    TrackInfoErrorTask(Audio566899 audio) {
        this.audio = audio;
    }

    /**
     * Removes dialog 3 without opening another one; the toast is the only feedback.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
