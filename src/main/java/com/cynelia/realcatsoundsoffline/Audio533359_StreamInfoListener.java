/*
 * Passes the stream-info results for one audio item to the activity: track info is shown for that
 * item, and for error codes -1 and -3 the URL is kept in the activity's lastErrorHtml field.
 */
package com.cynelia.realcatsoundsoffline;

final class Audio533359_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio533359 activity;
    final AudioItem item;

    Audio533359_StreamInfoListener(Audio533359 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these error codes keep the stream's URL.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastErrorHtml = url;
                break;
            default:
                break;            
        }
    }
}
