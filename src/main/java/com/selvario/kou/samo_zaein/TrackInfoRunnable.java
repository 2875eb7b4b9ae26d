package com.selvario.kou.samo_zaein;

/**
 * Shows only the item's own title and description, with every looked-up field blank.
 */
final class TrackInfoRunnable implements Runnable {

	final Audio566903 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio566903 audio2,
			AudioItem item2) {
		this.audio = audio2;
		this.item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio. stopTitleBlink();
    	audio.refreshMenuItems();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
