/*
 * Carries one playlist entry's display text and its TrackType, which the adapter and cache code
 * query through isAsset, isCacheable and hasShareableUri. Items travel between components as
 * Parcelables, and the constructor turns null strings into empty ones.
 */
package com.cynelia.realcatsoundsoffline;

import android.os.Parcel;
import android.os.Parcelable;

/** One sound of a playlist: an asset file, a remote file, a live stream or a playlist URL. */
public class AudioItem implements Parcelable
{
    public enum TrackType
    {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** The type of a _track_types entry; an empty or unknown word means ASSET for a plain path, else REMOTE. */
        static TrackType fromWord(String word, String uri)
        {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(word == null ? "" : word.trim()))
                    return type;
            return uri.contains("://") ? REMOTE : ASSET;
        }
    }

    /**
     * One shared instance, so changes to its public fields are seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri == null ? "" : uri;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.trackType = trackType;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /** Only remote files may be downloaded to the cache. */
    public boolean isCacheable()
    {
        return trackType == TrackType.REMOTE;
    }

    /** True when the uri is a web address worth appending to share text. */
    public boolean hasShareableUri()
    {
        return trackType == TrackType.REMOTE || trackType == TrackType.STREAM;
    }

    public boolean isSameTrack(AudioItem other)
    {
        // Only uri and title count; description, artist, album, year and type are ignored.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same; a null against an item is not, in either order.
        return a == null ? b == null : a.isSameTrack(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the read order in CREATOR exactly, so a new field must
        // be added to both.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString(), title = in.readString(), description = in.readString();
            // trackType is passed as null and set only after the other fields are read, keeping
            // the parcel's order.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type travels as its enum name, so renaming a constant breaks reading items
            // written with the old name.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
