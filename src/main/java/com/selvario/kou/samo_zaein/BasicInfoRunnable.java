package com.selvario.kou.samo_zaein;

/**
 * A runnable which shows basic track information
 */
final class BasicInfoRunnable implements Runnable {
	/**
	 * This audio activity
	 */
	final Audio566901 audio;
	/**
	 * Current item
	 */
	final AudioItem item;
	
	BasicInfoRunnable(Audio566901 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearHandlerMessages();
		// The request is cancelled before the fields are set.
		audio.cancelInfoRequest();
		audio.trackInfoTitle = item.title;
		// Every field except title and description is blanked, so no values from a previous track
		// remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setInfoDialog();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
