package com.selvario.kou.samo_zaein;

/**
 * Passes a track source result on to the activity and keeps the returned HTML
 * for the failure outcomes -1 and -3.
 */
final class TrackSourceListener implements MetadataTask.ResultListener {
    final Audio566899 audio;
    final AudioItem item;

    TrackSourceListener(Audio566899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackSource source) {
        audio.onTrackSourceResult(item, source);
    }

    @Override
    public final void onFailure(String html, int outcome) {
        // Other outcomes are ignored and leave lastBadHtml unchanged.
        switch (outcome) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
