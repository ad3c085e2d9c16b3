package com.cynelia.realcatsoundsoffline;

/** The cache service as the screens hold it. */
public interface AudioCacheManager
{
}
