package com.selvario.kou.samo_zaein;

final class TrackInfoFallbackTask implements Runnable {
    final Audio566899 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio566899 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 like TrackInfoResultCallback, but fills only the item's title and
     * description; every other field becomes an empty string.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.bindTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
