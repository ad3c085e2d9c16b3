/*
 * Reports which player type to use; every call returns STREAM and ignores the context.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;

public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
