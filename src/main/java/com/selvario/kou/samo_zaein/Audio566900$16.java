package com.selvario.kou.samo_zaein;

final class Audio566900$16 implements TrackInfoTask.ResultListener  {
	private final AudioItem item;
	private final Audio566900 owner;
	
	Audio566900$16(Audio566900 activity, AudioItem audioItem) {
		super();
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only codes -3 and -1 keep the message. All other codes are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastHtml = errorMessage;
			break;
		}
	}
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		// Passes the result and the item this listener was made for to the owner.
		owner.showTrackInfo(item, trackInfo2);
	}
}
