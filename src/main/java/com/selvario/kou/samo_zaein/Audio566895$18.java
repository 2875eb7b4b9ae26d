package com.selvario.kou.samo_zaein;

final class Audio566895$18
    implements Runnable
{

    final Audio566895 owner;
    final AudioItem item;

    Audio566895$18(Audio566895 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio566895.access$5300(owner);
        Audio566895.access$5500(owner);
        // Dialog 2 opens with only the item's title and description. Artist, album, year and
        // shoutcast are always cleared to empty strings.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio566895.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
