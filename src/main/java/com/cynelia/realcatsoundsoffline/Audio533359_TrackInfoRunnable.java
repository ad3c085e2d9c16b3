/*
 * Shows track info without any metadata lookup: it ends the pending request and fills the
 * activity's fields from the item alone.
 */
package com.cynelia.realcatsoundsoffline;

/**
 * Shows dialog 2 with only the item's title and description, and blanks every other field.
 */
final class Audio533359_TrackInfoRunnable implements Runnable {
    final Audio533359 activity;
    final AudioItem item;

    Audio533359_TrackInfoRunnable(Audio533359 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and the scroll position is reset so the
        // new text starts at the top.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
