package com.selvario.kou.samo_zaein;

/**
 * Shows track info for the item once metadata arrives.
 */
final class AudioItemSelectListener implements MetadataTask.ResultListener {

	final Audio566903 audio;
	final AudioItem item;
	
	AudioItemSelectListener(Audio566903 audio2, 
			AudioItem item2) {
		
		this.audio = audio2;
		this.item = item2;
	}
	
	@Override
	public final void onResult(TrackInfo2 trackInfo2) {
		audio.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String errorTag, int errorCode) {
		// Only codes -3 and -1 record the tag as lastRequestedUrl; other codes are ignored.
		switch(errorCode) {
		case -3:
		case -1:
			audio.lastRequestedUrl =  errorTag;
			break;
		}
	}
}
