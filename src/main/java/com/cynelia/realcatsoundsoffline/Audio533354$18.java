package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class Audio533354$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio533354 outer;

    Audio533354$18(Audio533354 audio533354)
    {
        outer = audio533354;
    }
}
