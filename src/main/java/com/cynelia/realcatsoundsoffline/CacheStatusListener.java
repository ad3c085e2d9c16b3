/*
 * Callback told the new cache state of the entry under a key.
 */
package com.cynelia.realcatsoundsoffline;

public interface CacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
