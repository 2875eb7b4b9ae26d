package com.selvario.kou.samo_zaein;

final class Audio566895$17
    implements InfoCallback
{

    final Audio566895 owner;
    final AudioItem item;

    Audio566895$17(Audio566895 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio566895.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Artist, album and year are set to empty strings, so
        // values from an earlier item never show.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio566895.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio566895.access$5500(owner);
        owner.showDialog(2);
    }
}
