/*
 * Runs the shared ScreenTest checks on the Audio533355 screen under Robolectric, keeping
 * ScreenTest's own ringtoneEntry.
 */
package com.cynelia.realcatsoundsoffline;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio533355Test extends ScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio533355.class;
    }
}
