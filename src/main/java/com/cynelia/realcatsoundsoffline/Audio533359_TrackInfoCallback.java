/*
 * Runs as the metadata callback for one AudioItem: it ends the activity's pending track-info
 * request and fills the activity's trackInfo fields before showing the dialog, so dialog 2 reads a
 * complete set of values.
 */
package com.cynelia.realcatsoundsoffline;

/**
 * Shows track info for item once metadata arrives, replacing dialog 3 with dialog 2.
 */
final class Audio533359_TrackInfoCallback implements MetadataCallback {
    final Audio533359 activity;
    final AudioItem item;

    Audio533359_TrackInfoCallback(Audio533359 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // Null metadata still shows the dialog, with artist, album and year blank and only the
        // item's title and description filled in.
        if (trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is blank on both paths.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
