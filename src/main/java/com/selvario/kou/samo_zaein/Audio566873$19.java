package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class Audio566873$19 implements Runnable {
	final Audio566873 audio;

	Audio566873$19(Audio566873 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
