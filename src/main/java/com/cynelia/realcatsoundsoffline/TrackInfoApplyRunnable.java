package com.cynelia.realcatsoundsoffline;

/**
 * Runnable that shows the track info dialog for an {@link AudioItem}
 * without any additional metadata.
 */
final class TrackInfoApplyRunnable implements Runnable {
	final Audio533338 audio;
	final AudioItem item;
	
	/**
	 * Instantiates a new TrackInfoApplyRunnable.
	 *
	 * @param audio the {@link Audio533338} instance.
	 * @param item the {@link AudioItem}.
	 */
	TrackInfoApplyRunnable(Audio533338 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This is the same dialog sequence as TrackInfoResultHandler with no metadata. Only the
		// title and description are taken from the item.
		audio.removeDialog(3);
		audio.backgroundTask = null;
		// The pending item is cleared before the fields are assigned, unlike in TrackInfoResultHandler.
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
