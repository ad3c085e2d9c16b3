package com.cynelia.realcatsoundsoffline;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; "" where a tag is absent. */
public class TrackMetadata
{
    public String artist = "";
    public String album = "";
    public String year = "";

    /** Reads the tags from a retriever whose data source is set; the year falls back to the date's year. */
    static TrackMetadata read(MediaMetadataRetriever retriever)
    {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        metadata.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        metadata.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        String date = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
        if (metadata.year.isEmpty() && date.matches("\\d{4}.*"))
            metadata.year = date.substring(0, 4);
        return metadata;
    }

    private static String orEmpty(String value)
    {
        return value == null ? "" : value;
    }
}
