package com.selvario.kou.samo_zaein;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast in place of the track info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

	final Audio566903 audio;
	
	TrackInfoErrorRunnable(Audio566903 audio2) {
		this.audio = audio2;
	}

	@Override
    public final void run() {
    	audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
