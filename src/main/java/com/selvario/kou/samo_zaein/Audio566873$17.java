package com.selvario.kou.samo_zaein;

final class Audio566873$17 implements InfoCallback {
	final Audio566873 audio;

	final AudioItem val$item;

	Audio566873$17(Audio566873 a, AudioItem audioItem) {
		audio = a;
		val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);

		audio.resetTrackInfo();
		audio.trackInfoTitle = val$item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = val$item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoPanel();
		audio.showDialog(2);
	}
}
