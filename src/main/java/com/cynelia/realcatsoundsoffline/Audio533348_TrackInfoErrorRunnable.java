package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

/***
 * Closes the dialog and reports that track info could not be retrieved.
 */
final class Audio533348_TrackInfoErrorRunnable implements Runnable {
    final Audio533348 owner;

    Audio533348_TrackInfoErrorRunnable(Audio533348 container) {
        owner = container;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind the failure toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
