/*
 * Runs the shared ScreenTest checks on the Audio533354 screen under Robolectric, keeping
 * ScreenTest's own ringtoneEntry.
 */
package com.cynelia.realcatsoundsoffline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio533354Test extends ScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio533354.class;
    }
}
