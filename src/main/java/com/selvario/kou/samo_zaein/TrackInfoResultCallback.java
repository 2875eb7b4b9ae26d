package com.selvario.kou.samo_zaein;

final class TrackInfoResultCallback implements InfoCallback {
    final Audio566899 audio;
    final AudioItem item;

    TrackInfoResultCallback(Audio566899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Title and description always come from the item. A null info leaves artist, album and year
     * as empty strings rather than null before binding.
     */
    @Override
    public final void onInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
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
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
