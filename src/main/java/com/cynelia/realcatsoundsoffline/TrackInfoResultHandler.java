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
	public final void onResult(TrackMetadata info) {
		audio.removeDialog(3);
		Audio533338.access$4600(audio);
		audio.infoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and genre blank. Title and
		// description always come from the item.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment field is always cleared, whatever the metadata holds.
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio533338.access$4400(audio);
		audio.trackInfoReady = true;
		// Here access$4800 runs after the fields are filled. TrackInfoApplyRunnable calls it
		// before filling them.
		Audio533338.access$4800(audio);
		audio.showDialog(2);
	}
	
}
