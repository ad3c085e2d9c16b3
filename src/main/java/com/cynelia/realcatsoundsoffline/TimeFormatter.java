package com.cynelia.realcatsoundsoffline;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** m:ss, or h:mm:ss from one hour; a negative time gives 0:00. */
    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
