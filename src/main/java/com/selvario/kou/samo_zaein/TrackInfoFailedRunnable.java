package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Audio566896 audio;

    TrackInfoFailedRunnable(Audio566896 activity)
    {
        audio = activity;
    }

    public final void run()
    {
        // Dialog 3 is dismissed before the toast is shown.
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
