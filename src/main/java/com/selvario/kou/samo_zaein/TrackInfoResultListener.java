package com.selvario.kou.samo_zaein;

final class TrackInfoResultListener implements  MetadataTask.ResultListener
{
    final Audio566896 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio566896 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onMetadataError(String html, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml. All other error statuses
        // are ignored.
        switch(status) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }

}
