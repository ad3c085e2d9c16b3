package com.cynelia.realcatsoundsoffline;

final class Audio533354_TrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // This is the same as the metadata callback but without metadata, so artist, album and
        // year are always empty.
        outer.removeDialog(3);
        outer.pendingTask = null;
        // Here the pending item is cleared before the fields are set and before showingTrackInfo is true.
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio533354 outer;
    final AudioItem item;

    Audio533354_TrackInfoRunnable(Audio533354 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
