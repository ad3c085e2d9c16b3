package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

/***
 * Closes the dialog and reports that track info could not be retrieved.
 */
final class Audio533344_TrackInfoErrorRunnable implements Runnable {
    final Audio533344 owner;

    Audio533344_TrackInfoErrorRunnable(Audio533344 container) {
        owner = container;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open behind the failure toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
