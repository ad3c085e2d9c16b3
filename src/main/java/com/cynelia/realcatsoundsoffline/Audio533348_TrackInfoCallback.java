/*
 * Fills the owner's track fields from the item and the looked-up metadata, clears the owner's
 * pending task and item, then removes dialog 3 and shows dialog 2 with those fields.
 */
package com.cynelia.realcatsoundsoffline;

/***
 * Shows the track info dialog once metadata for an audio item is available.
 */
final class Audio533348_TrackInfoCallback implements MetadataCallback {
    final Audio533348 owner;

    final AudioItem item;

    Audio533348_TrackInfoCallback(Audio533348 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        owner.removeDialog(3);

        owner.pendingTask = null;

        owner.trackTitle = item.title;

        // Null metadata still shows the dialog, with artist, album and year as empty strings
        // beside the item's own title and description.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackYear =  result.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
