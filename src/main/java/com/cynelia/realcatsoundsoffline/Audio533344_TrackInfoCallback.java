/*
 * Fills the owner's track info fields from the item and the looked-up metadata, clears the owner's
 * pending task and item, then removes dialog 3 and shows dialog 2 with those fields.
 */
package com.cynelia.realcatsoundsoffline;

/***
 * Shows the track info dialog once metadata for an audio item is available.
 */
final class Audio533344_TrackInfoCallback implements MetadataCallback {
    final Audio533344 owner;

    final AudioItem item;

    Audio533344_TrackInfoCallback(Audio533344 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        owner.removeDialog(3);

        owner.pendingTask = null;

        owner.trackInfoTitle = item.title;

        // Null metadata still shows the dialog, with artist, album and year as empty strings
        // beside the item's own title and description.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear =  result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
