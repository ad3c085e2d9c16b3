package com.cynelia.realcatsoundsoffline;

/** The cache entry of one remote file. */
public class CacheItem
{
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean saved;
    /** Absolute path of the cached file. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty()
    {
        return EMPTY;
    }
}
