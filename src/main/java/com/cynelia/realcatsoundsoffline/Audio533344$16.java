package com.cynelia.realcatsoundsoffline;

/***
 * Shows the track info dialog once metadata for an audio item is available.
 */
final class Audio533344$16 implements MetadataCallback {
    final Audio533344 owner;

    final AudioItem item;

    Audio533344$16(Audio533344 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void onInfoReady(TrackMetadata result) {
        owner.removeDialog(3);

        Audio533344.access$4600(owner);

        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so values left from a previously shown item
        // never appear.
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

        Audio533344.access$4400(owner);
        owner.showingTrackInfo = true;
        Audio533344.access$4800(owner);
        // All fields and showingTrackInfo are set before dialog 2 is shown.
        owner.showDialog(2);
    }
}
