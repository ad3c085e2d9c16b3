package com.cynelia.realcatsoundsoffline;

/***
 * Shows the track info dialog with only the audio item's own details.
 */
final class Audio533344_TrackInfoRunnable implements Runnable {
    final Audio533344 owner;

    final AudioItem item;

    Audio533344_TrackInfoRunnable(Audio533344 container, AudioItem audioItem) {
        owner = container;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.pendingTask = null;
        owner.pendingItem = null;

        // Display whatever we do know even if it's just a default description.
        owner.trackInfoTitle = item.title;
        // No metadata is fetched on this path, so these fields are blanked to clear values from an
        // earlier item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown, as on the metadata path.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
