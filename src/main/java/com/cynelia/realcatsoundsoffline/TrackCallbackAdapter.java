package com.cynelia.realcatsoundsoffline;

/**
 * Listener that passes the results of a {@link StreamInfoTask} on to the
 * {@link Audio533338} activity.
 */
final class TrackCallbackAdapter implements StreamInfoTask.Listener {
	final Audio533338 audio;
	final AudioItem item;
	
	/**
	 * Instantiates a new TrackCallbackAdapter.
	 *
	 * @param audio the {@link Audio533338} instance.
	 * @param item the {@link AudioItem} that the {@link StreamInfoTask} was initiated to get {@link TrackInfo} for.
	 */
	TrackCallbackAdapter(Audio533338 audio, AudioItem item) {
		super();
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The item captured at construction is passed along with the result.
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Keep the stream's URL only for these two error codes.
		if (errorCode == -3 ||
				errorCode == -1) {
			
			// Only codes -3 and -1 overwrite the URL. Any other code is dropped and leaves the
			// earlier URL in place.
			audio.lastBadHtml = url;
		}
	}
}
