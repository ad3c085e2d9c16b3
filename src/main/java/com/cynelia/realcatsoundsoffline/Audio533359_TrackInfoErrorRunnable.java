/*
 * Closes dialog 3 and tells the user, in a long toast, that track info could not be fetched; no
 * trackInfo field on the activity changes.
 */
package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class Audio533359_TrackInfoErrorRunnable implements Runnable {
    final Audio533359 activity;

    Audio533359_TrackInfoErrorRunnable(Audio533359 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
