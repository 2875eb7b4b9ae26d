package com.selvario.kou.samo_zaein;

/**
 * A callback called when track information was retrieved
 */
final class TrackInfoCallback implements InfoCallback {
	/**
	 * This audio activity
	 */
	final Audio566901 audio;
	/**
	 * Current item
	 */
	final AudioItem item;
	
	TrackInfoCallback(Audio566901 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReady(TrackInfo result) {
		// Dialog 3 is removed and pending handler messages cleared before dialog 2 is built and
		// shown.
		audio.removeDialog(3);
		audio.clearHandlerMessages();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setInfoDialog();
		audio.showingTrackInfo = true;
		// Called once the fields are filled and before the dialog is shown.
		audio.cancelInfoRequest();
		audio.showDialog(2);
	}
}
