/*
 * Forwards the resolved track info for one audio item to its Audio533354 screen, and on a lookup
 * error stores the failing URL on that screen for codes -3 and -1.
 */
package com.cynelia.realcatsoundsoffline;

final class Audio533354_StreamInfoListener
    implements StreamInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The item fixed at construction is passed, not one looked up at callback time.
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Codes -3 and -1 keep the stream's URL in lastBadHtml. -2 and every other code are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            case -2:
            default:
                break;
        }
    }

    final Audio533354 outer;
    final AudioItem item;

    Audio533354_StreamInfoListener(Audio533354 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
