package com.cynelia.realcatsoundsoffline;

public final class CacheSettings
{
    private CacheSettings()
    {
    }

    /** Remote sounds may be saved to the offline cache. */
    public static boolean isEnabled()
    {
        return true;
    }

    /** Queued downloads are not restarted. */
    public static boolean isAutoDownloadEnabled()
    {
        return false;
    }
}
