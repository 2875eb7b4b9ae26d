package com.selvario.kou.samo_zaein;

final class TrackInfoCallback implements InfoCallback {

	final Audio566903 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio566903 audio2,
			AudioItem item2) {
		this.audio = audio2;
		this.item = item2;
	}
	
	@Override
	public final void onInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.stopTitleBlink();
	
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blank.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = ""; 
			audio.trackInfoYear = "";
		}
		// Shoutcast is always cleared; title and description always come from the item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
	
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshMenuItems();
		audio.showDialog(2);
	}
}
