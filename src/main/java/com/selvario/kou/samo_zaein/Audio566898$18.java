package com.selvario.kou.samo_zaein;

final class Audio566898$18 implements Runnable {
    final Audio566898 owner;
    final AudioItem item;

    Audio566898$18(Audio566898 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // Fallback that shows only the item's title and description. The other fields are set to
        // empty strings before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        // 设置当前信息
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.refreshTrackInfoViews();

        // 显示信息对话框
        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
