package com.selvario.kou.samo_zaein;

final class Audio566873$16 implements TrackInfoRequest.ResultListener {
	final Audio566873 audio;

	final AudioItem val$item;

	Audio566873$16(Audio566873 a, AudioItem audioItem) {
		audio = a;
		val$item = audioItem;
	}

	@Override
	public final void onResult(final TrackInfo2 info) {
		audio.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(final String html, final int code) {
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
