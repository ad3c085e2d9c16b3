package com.cynelia.realcatsoundsoffline;

final class Audio533354$15
    implements StreamInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String lError, int errorCode)
    {
        // Codes -3 and -1 keep the message in lastBadHtml. -2 and every other code are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = lError;
                break;
            case -2:
            default:
                break;
        }
        return ;
    }

    final Audio533354 outer;
    final AudioItem item;

    Audio533354$15(Audio533354 audio533354, AudioItem audioitem)
    {
        outer = audio533354;
        item = audioitem;
    }
}
