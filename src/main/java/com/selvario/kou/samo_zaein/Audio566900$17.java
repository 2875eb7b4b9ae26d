package com.selvario.kou.samo_zaein;

final class Audio566900$17 implements InfoCallback  {
	private final AudioItem item;
	private final Audio566900 owner;
	
	Audio566900$17(Audio566900 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		this.item = audioItem;
	}
	@Override
	public final void onInfo(TrackInfo info) {
		// Closes dialog 3 before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With no info, artist, album and year are cleared to empty strings, while the title and
		// description still come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared here, whatever info holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

}
