package com.cynelia.realcatsoundsoffline;

final class AudioActivityTrackInfoCallback implements MetadataCallback {

	final Audio533355 activity;
	final AudioItem item;

	AudioActivityTrackInfoCallback(Audio533355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Binds displayable values to the track info properties and displays
	 * the track info dialog.
	 * 
	 * @param trackMetadata Metadata to display, or null
	 */
	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dismiss the previous dialog
		activity.removeDialog(3);

		// Set TrackInfo-related properties
		activity.mGettingTrackInfo = null;
		activity.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year, so values from a previously shown track are
		// not kept.
		if (trackMetadata != null) {
			activity.trackInfoArtist = trackMetadata.artist;
			activity.trackInfoAlbum = trackMetadata.album;
			activity.trackInfoYear = trackMetadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always empty for an item's track info, whether or not metadata
		// arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.mGettingInfo = null;

		// Bring up the dialog
		activity.showDialog(2);

	}

}
