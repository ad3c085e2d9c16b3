package com.cynelia.realcatsoundsoffline;

import android.widget.Toast;

final class Audio533359$18 implements Runnable {
    final Audio533359 activity;

    Audio533359$18(Audio533359 this$0) {
        activity = this$0;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();        
    }
}
