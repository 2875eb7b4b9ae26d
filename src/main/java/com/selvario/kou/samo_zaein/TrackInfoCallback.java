package com.selvario.kou.samo_zaein;

final class TrackInfoCallback implements InfoCallback {
    final Audio566896 audio;
    final AudioItem item;

    TrackInfoCallback(Audio566896 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Every field is reset and then refilled, so values from a previously shown track never
        // carry over.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed before showDialog, so the dialog opens with the new values.
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
