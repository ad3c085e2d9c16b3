/*
 * Removes dialog 3 on the Audio533354 screen, then shows a long toast saying that track info could
 * not be retrieved.
 */
package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class Audio533354_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio533354 outer;

    Audio533354_TrackInfoErrorRunnable(Audio533354 outer)
    {
        this.outer = outer;
    }
}
