/*
 * Runnable that removes dialog 3 from the given activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class AudioActivityToastRunnable implements Runnable {

	final Audio533355 activity;

	AudioActivityToastRunnable(Audio533355 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dismiss the previous dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
