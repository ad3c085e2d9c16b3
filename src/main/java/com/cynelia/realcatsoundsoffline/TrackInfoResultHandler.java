package com.cynelia.realcatsoundsoffline;

/**
 * Callback that fills in the track info dialog from the received
 * {@link TrackMetadata} and shows it.
 */
final class TrackInfoResultHandler implements MetadataCallback {
	final Audio533338 audio;
	final AudioItem item;
	
	/**
	 * Instantiates a new TrackInfoResultHandler.
	 *
	 * @param audio the {@link Audio533338} instance.
	 * @param item the {@link AudioItem}.
	 */
	TrackInfoResultHandler(Audio533338 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata info) {
		audio.removeDialog(3);
		audio.backgroundTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, whatever the metadata holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Here the pending item is cleared after the fields are filled. TrackInfoApplyRunnable
		// clears it before filling them.
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
	
}
