package com.selvario.kou.samo_zaein;

final class Audio566900$18 implements Runnable {
	private final AudioItem item;
	private final Audio566900 owner;
	Audio566900$18(Audio566900 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		this.item = audioItem;
	}
	@Override
	public final void run() {
		// Shows the same dialog as a lookup, but only with the item's title and description. All
		// other fields are empty.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Prepared before the fields are set, unlike the lookup callback.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
