package com.cynelia.realcatsoundsoffline;

/** A live stream's status as its SHOUTcast-style status page reports it. */
public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    public String getStreamTitle()
    {
        return streamTitle;
    }

    /** The one shared instance that stands for no information. */
    public static TrackInfo empty()
    {
        return EMPTY;
    }
}
