package com.selvario.kou.samo_zaein;

final class Audio566898$17 implements InfoCallback {
    final Audio566898 owner;
    final AudioItem item;

    Audio566898$17(Audio566898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is removed first. The fields are filled and the views refreshed before dialog 2
        // is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // 设置当前信息
        owner.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        // 显示信息对话框
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

    }
}
