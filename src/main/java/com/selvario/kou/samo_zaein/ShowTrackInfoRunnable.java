package com.selvario.kou.samo_zaein;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio566896 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio566896 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    public final void run()
    {
        // Dialog 3 is dismissed first.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        // Only the item's title and description are shown. The other fields are blanked so a
        // previous track's values do not linger.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
