package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

/**
 * Runnable that closes the progress dialog and reports that the track
 * info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio533338 audio;
	
	/**
	 * Instantiates a new TrackInfoErrorRunnable.
	 *
	 * @param audio the {@link Audio533338} instance.
	 */
	TrackInfoErrorRunnable(Audio533338 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast. Toasts need a thread with a Looper, so this must
		// run on the UI thread.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
