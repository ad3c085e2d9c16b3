package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class AudioActivity$18 implements Runnable {

    final AudioActivity activity;

    AudioActivity$18(AudioActivity audioActivity)
    {
        activity = audioActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. It is shown after dialog 3 has been removed.
        android.widget.Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
