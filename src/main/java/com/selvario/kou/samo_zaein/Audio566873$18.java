package com.selvario.kou.samo_zaein;

final class Audio566873$18 implements Runnable {
	final Audio566873 audio;

	final AudioItem val$item;

	Audio566873$18(Audio566873 a, AudioItem audioItem) {
		audio = a;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.updateTrackInfoPanel();
		audio.trackInfoTitle = val$item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
