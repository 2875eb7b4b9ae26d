package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class Audio566898$19 implements Runnable {
    final Audio566898 owner;

    Audio566898$19(Audio566898 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast instead of track info.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
