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
		Audio533338.access$4600(audio);
		// This call comes before the fields are assigned, unlike in TrackInfoResultHandler.
		Audio533338.access$4800(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio533338.access$4400(audio);
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
