/*
 * Once track metadata arrives, this callback closes dialog 3, fills the outer object's track
 * fields from the item and the metadata, and opens dialog 2 to show them.
 */
package com.cynelia.realcatsoundsoffline;

final class Audio533354_TrackInfoCallback
    implements MetadataCallback
{

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackTitle = item.title;
        // Null metadata blanks artist, album and year instead of keeping the values of an earlier
        // track.
        if (metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        // This is set before the pending item is cleared, after the fields are filled.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

    final Audio533354 outer;
    final AudioItem item;

    Audio533354_TrackInfoCallback(Audio533354 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
