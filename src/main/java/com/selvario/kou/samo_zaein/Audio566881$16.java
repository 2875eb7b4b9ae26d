package com.selvario.kou.samo_zaein;

/**
 * Receives the result of a track info lookup for an audio item
 */
final class Audio566881$16
    implements TrackInfoFetcher.ResultListener
{

    final Audio566881 owner;
    final AudioItem item;

    Audio566881$16(Audio566881 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfoResult result)
    {
        Audio566881.access$3300(owner, item, result);
    }

    /**
     * Only error codes -1 and -3 store the given text in lastBadHtml; any other code is ignored
     * and leaves the field as it was.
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
            owner.lastBadHtml = s;
            break;
        }
    }
}
