/*
 * Runnable that closes dialog 3, clears the activity's pending-info references, fills its
 * track-info fields from the item and then opens dialog 2.
 */
package com.cynelia.realcatsoundsoffline;

final class AudioActivityTrackInfoRunnable implements Runnable {

	final Audio533355 activity;
	final AudioItem item;

	AudioActivityTrackInfoRunnable(Audio533355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dismiss the previous dialog
		activity.removeDialog(3);

		// Set TrackInfo-related properties
		activity.mGettingTrackInfo = null;
		activity.mGettingInfo = null;
		activity.trackInfoTitle = item.title;
		// Metadata fields are blanked so that values from a previously shown track do not linger.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		// Bring up the dialog
		activity.showDialog(2);
	}

}
