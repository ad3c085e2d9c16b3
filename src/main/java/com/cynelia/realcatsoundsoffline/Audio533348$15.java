package com.cynelia.realcatsoundsoffline;

/***
 * Receives the outcome of a track info lookup for an audio item.
 */
final class Audio533348$15 implements StreamInfoTask.Listener {
    final Audio533348 owner;

    final AudioItem item;

    Audio533348$15(Audio533348 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo resolved) {
        // Only error codes -3 and -1 are acted on; any other code leaves lastBadHtml unchanged.
        owner.showTrackInfo(item, resolved);
    }

    @Override
    public final void onError(String rawStreamData, int errorCode) {
        // Only these two codes keep the raw stream data on the owner; other codes discard it.
        if ((errorCode == -3) || (errorCode == -1)) {
            owner.lastBadHtml = rawStreamData;
        }
    }
}
