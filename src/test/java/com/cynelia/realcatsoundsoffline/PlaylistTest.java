/*
 * Robolectric tests of Playlist, its builder PlaylistExpander, its file loader PlaylistLoader and
 * the parcelling of AudioItem. Most tests start from screenPlaylist, which builds a three-track
 * list from the Audio533338 resource arrays. The tests then check index movement under each repeat
 * mode and advance reason, a save and reload through an app-private file, and the expansion of
 * playlist-typed entries fetched from a local HTTP server. A builder's fields such as id must be
 * set before build, and cancel must come before build for build to return null.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist screenPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id is set before addTracks and build; it reappears unchanged on the copy read back
        // from the saved file.
        expander.id = "Audio533338/playlist";
        return expander.addTracks(context, R.array.Audio533338_track_files, R.array.Audio533338_track_titles,
                R.array.Audio533338_track_descriptions, R.array.Audio533338_track_types).build();
    }

    @Test
    public void aScreensArraysBuildItsAssetItemsAndOnlyPlaylistTypesExpand()
    {
        Playlist playlist = screenPlaylist();

        // Three assets, an empty folder and an index of -1 are expected, so a freshly built list
        // has nothing selected yet.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("sounds/s38_meow_short.wav", first.uri);
        assertEquals("Short meow", first.title);
        assertEquals("A short meow.", first.description);
        assertEquals(AudioItem.TrackType.ASSET, first.trackType);
        assertEquals("", playlist.folder);
        assertEquals(-1, playlist.getCurrentIndex());
        // The real Audio533338 types hold no playlist entry, so the check is expected to be false.
        assertFalse(Playlist.isExpandable(context, R.array.Audio533338_track_types, R.array.Audio533338_track_files));

        final Resources real = context.getResources();
        Context withPlaylist = new ContextWrapper(context)
        {
            @Override
            public Resources getResources()
            {
                return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
                {
                    @Override
                    public String[] getStringArray(int id)
                    {
                        // The padded, capitalised entry is the only non-asset one, so the true
                        // result below expects it to count as a playlist type.
                        return new String[] {"asset", " Playlist "};
                    }
                };
            }
        };
        assertTrue(Playlist.isExpandable(withPlaylist, 1, 2));
    }

    @Test
    public void nextAndPreviousAcrossTheEndsFollowRepeatModeAndReason()
    {
        Playlist playlist = screenPlaylist();
        // Trace with three tracks and repeat off: from -1, previous goes to 0, and a second
        // previous stays at 0 rather than wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // A completed track at the end (index 2) leaves nothing selected (-1), while a manual next
        // from 2 wraps to 0.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Index 7 is past the end of a three-track list; the index stays at 0 rather than being
        // clamped to 2, so the call is ignored.
        playlist.setCurrentIndex(7);
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, previous from 0 wraps to the last track (2), and a completed track at 2
        // wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedSnapshotReadsBackAndBadFilesAreReported() throws Exception
    {
        Playlist playlist = screenPlaylist();
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.source = Playlist.PlaylistSource.MANUAL;
        playlist.setCurrentIndex(1);
        // The saver takes the playlist whose repeat mode, source and index 1 were just set, so all
        // three can be checked after reloading.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio533338_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Audio533338_playlist.json");
        Playlist read = loader.readPlaylist(context);
        assertFalse(loader.hasFailed());
        // The loader reads the saver's timestamp back from the file rather than stamping its own.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals("Audio533338/playlist", read.id);
        assertEquals(3, read.size());
        assertTrue(read.getItem(2).isSameTrack(playlist.getItem(2)));
        assertEquals(AudioItem.TrackType.ASSET, read.getItem(2).trackType);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
        assertEquals(Playlist.PlaylistSource.MANUAL, read.source);
        assertEquals(1, read.getCurrentIndex());

        try
        {
            // A missing file makes open throw FileNotFoundException.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
        // Unparseable content does not throw from open; it is reported through hasFailed instead.
        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
        {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.open(context, "bad.json");
        assertTrue(bad.hasFailed());
    }

    @Test
    public void playlistEntriesExpandIntoStreamsUnlessCancelled() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The EXTINF title names the first entry, the blank line yields nothing, and the
            // second entry has no title of its own, so it takes the caller's "Radio". The entries
            // point at port 1 and are never fetched.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Cat radio\nhttp://127.0.0.1:1/cats\n\nhttp://127.0.0.1:1/more\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/list.pls", exchange -> {
            // File1 has no Title1 and takes the caller's "Pls", while Title2 names File2. The
            // descriptions array has one element for two tracks.
            byte[] body = "[playlist]\nTitle2=Purr FM\nFile1=http://127.0.0.1:1/tabby\nFile2=http://127.0.0.1:1/purr\nNumberOfEntries=2\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                    new String[] {base + "/list.m3u", base + "/list.pls"}, new String[] {"Radio", "Pls"},
                    new String[] {"live"}, new String[] {"playlist", "playlist"}).build();

            // Each fetched list gives two entries, 2 + 2 = 4, in source order.
            assertEquals(4, playlist.size());
            assertEquals("http://127.0.0.1:1/cats", playlist.getItem(0).uri);
            assertEquals("Cat radio", playlist.getItem(0).title);
            assertEquals("Radio", playlist.getItem(1).title);
            assertEquals("http://127.0.0.1:1/tabby", playlist.getItem(2).uri);
            assertEquals("Pls", playlist.getItem(2).title);
            assertEquals("http://127.0.0.1:1/purr", playlist.getItem(3).uri);
            assertEquals("Purr FM", playlist.getItem(3).title);
            for (int i = 0; i < 4; i++)
                assertTrue(playlist.getItem(i).trackType.isLiveStream());

            // Titles and descriptions may be null here.
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name")
                    .addTracks(new String[] {base + "/list.m3u"}, null, null, new String[] {"playlist"});
            // Cancelling before build makes build return null instead of a list.
            cancelled.cancel();
            assertNull(cancelled.build());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void anItemSurvivesAParcelWithItsType()
    {
        AudioItem item = new AudioItem("http://127.0.0.1/purr.mp3", "Purr", "Remote purr", AudioItem.TrackType.REMOTE);
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets the creator read from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(copy.isSameTrack(item));
        assertEquals("Remote purr", copy.description);
        assertEquals("2020", copy.year);
        assertSame(AudioItem.TrackType.REMOTE, copy.trackType);
        // A REMOTE track is expected to be cacheable after the round trip.
        assertTrue(copy.isCacheable());
    }
}
