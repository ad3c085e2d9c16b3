package com.cynelia.realcatsoundsoffline;

/***
 * Receives the outcome of a track info lookup for an audio item.
 */
final class Audio533344_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio533344 owner;

    final AudioItem item;

    Audio533344_StreamInfoListener(Audio533344 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo resolved) {
        owner.showTrackInfo(item, resolved);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes keep the stream's URL on the owner; other codes discard it.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBad7Html = url;
        }
    }
}
