package com.selvario.kou.samo_zaein;

final class Audio566895$16
    implements TrackInfoFetcher.ResultListener
{

    final Audio566895 owner;
    final AudioItem item;

    Audio566895$16(Audio566895 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfoResult result)
    {
        Audio566895.access$3300(owner, item, result);
    }

    /**
     * Only error codes -1 and -3 store the given text in lastHtml; any other code is ignored and
     * leaves the field as it was.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -1:
        case -3:
            owner.lastHtml = s;
            break;
        }
    }
}
