package com.cynelia.realcatsoundsoffline;

/**
 * Listener for a stream info request made for item; a result is shown against that same item.
 */
final class Audio533359$15 implements StreamInfoTask.Listener {
    final Audio533359 activity;
    final AudioItem item;

    Audio533359$15(Audio533359 this$0, AudioItem item) {
        activity = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String httpResult, int httpResponseCode) {
        // Only these error codes keep the returned text.
        switch (httpResponseCode) {
            case -3:
            case -1:
                // For other codes lastErrorHtml keeps its earlier value.
                activity.lastErrorHtml = httpResult;
                break;
            default:
                break;            
        }
    }
}
