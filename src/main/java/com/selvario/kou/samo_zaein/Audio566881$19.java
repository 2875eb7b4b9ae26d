package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class Audio566881$19
    implements Runnable
{

    final Audio566881 owner;

    Audio566881$19(Audio566881 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed first. The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
