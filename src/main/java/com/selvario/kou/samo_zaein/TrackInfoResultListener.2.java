package com.selvario.kou.samo_zaein;

/**
 * A callback called when a track information request completed or not
 * If completed, the result is sent as first argument
 * If it failed with code -3 or -1, the requested URL is remembered
 */
final class TrackInfoResultListener implements MetadataTask.ResultListener {
	/**
	 * This audio activity
	 */
	final Audio566901 audio;
	/**
	 * Current item
	 */
	final AudioItem item;
	
	/**
	 * Holds the activity and the item the request was made for, so a late result still applies to
	 * that item.
	 */
	TrackInfoResultListener(Audio566901 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(MetadataResult result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String requestInterruptedUrl,
			int connectionResponseCode) {
		// Only codes -3 and -1 record the URL. Any other code leaves lastRequestedUrl unchanged.
		if (connectionResponseCode == -3
				|| connectionResponseCode == -1) {
			audio.lastRequestedUrl = requestInterruptedUrl;
		}
	}
}
