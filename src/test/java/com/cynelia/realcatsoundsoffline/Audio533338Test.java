/*
 * Runs the shared ScreenTest checks on the Audio533338 screen under Robolectric, overriding
 * ringtoneEntry with 2 and the notification ringtone type.
 */
package com.cynelia.realcatsoundsoffline;

import android.media.RingtoneManager;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio533338Test extends ScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio533338.class;
    }

    @Override
    int[] ringtoneEntry()
    {
        return new int[] {2, RingtoneManager.TYPE_NOTIFICATION};
    }
}
