package com.cynelia.realcatsoundsoffline;

/** Receives a file's tags on the main thread; null when they could not be read. */
public interface MetadataCallback
{
    void onMetadata(TrackMetadata metadata);
}
