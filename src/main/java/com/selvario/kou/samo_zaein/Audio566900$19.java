package com.selvario.kou.samo_zaein;

import android.widget.Toast;

final class Audio566900$19 implements Runnable {
	private final Audio566900 owner;
	Audio566900$19(Audio566900 activity) {
		super();
		this.owner = activity;
	}
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the info dialog.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
