package com.selvario.kou.samo_zaein;

import android.widget.Toast;

/**
 * A runnable which shows an error notice which shows the track info was not
 * retrieved
 */
final class InfoErrorRunnable implements Runnable {
	/**
	 * This audio activity
	 */
	final Audio566901 audio;
	
	InfoErrorRunnable(Audio566901 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed before the notice appears.
		audio.removeDialog(3);
		// The activity serves as the Context, so the toast appears over it.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
