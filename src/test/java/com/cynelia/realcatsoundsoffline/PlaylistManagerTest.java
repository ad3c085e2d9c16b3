/*
 * Exercises the playlist manager service of each screen through a ServiceRunner that starts and
 * binds services and waits on conditions. Each manager is driven by intents whose action and
 * broadcast names carry the screen, and each call waits for the broadcast it expects before
 * asserting. The asserts cover the manager's static playlist slot, its STATUS preference, the
 * saved files, and what an AudioService finds for a PLAY with the playlist id. expandSaveAndLoad
 * runs one fixed scenario for seven managers. A separate test covers the missing, stale and
 * unsavable cases for 533338.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra names are shared by every manager; only the action and broadcast names carry the
     * screen.
     */
    private static final String EXTRA = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.";

    private final ServiceRunner runner = new ServiceRunner();
    private final List<Intent> broadcasts = new ArrayList<>();

    @After
    public void tearDown()
    {
        runner.destroyAll();
    }

    private String prefix(String screen)
    {
        // For "533338" this gives "com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.",
        // followed by "action." or "broadcast." and a name.
        return "com.cynelia.realcatsoundsoffline.Audio" + screen + ".PlaylistManager.";
    }

    private void listen(String screen)
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(prefix(screen) + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Notes the broadcast count, starts the action, then waits until a newer broadcast exists and
     * the latest one is the awaited action, and returns that latest intent.
     */
    private Intent send(String screen, Class<? extends Service> type, String action, Intent extras, String awaited)
    {
        int before = broadcasts.size();
        runner.app.startService(new Intent(prefix(screen) + "action." + action, null, runner.app, type).putExtras(extras));
        String expected = prefix(screen) + "broadcast." + awaited;
        runner.await(() -> broadcasts.size() > before && broadcasts.get(broadcasts.size() - 1).getAction().equals(expected));
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String status(String screen)
    {
        // STATUS is read from the manager's private preferences, named like the prefix without its
        // trailing dot.
        return runner.app.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio" + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private int array(String screen, String kind)
    {
        // Looks up e.g. "Audio533338_track_files" by name; Android returns 0 when no such array
        // exists.
        return runner.app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", runner.app.getPackageName());
    }

    /** The playlist that the audio service plays for the id, as a PLAY with that id finds it. */
    private Playlist played(String id)
    {
        // Idling first delivers anything posted to the main looper, such as a playlist handed on
        // after a load, before the service is asked.
        shadowOf(Looper.getMainLooper()).idle();
        AudioService player = runner.bind(AudioService.class, "play");
        // A PLAY carrying only PLAYLIST_ID; the returned playlist is null when the service found
        // none for the id.
        player.onStartCommand(new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY")
                .putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", id), 0, 1);
        return player.getPlaylist();
    }

    /** As a screen does it: an empty playlist in the manager's slot, then EXPAND with the track arrays and a save;
     * then an unreadable snapshot, and a cancel ahead of an EXPAND and a LOAD. */
    private void expandSaveAndLoad(String screen, Class<? extends Service> type, Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent)
        throws IOException
    {
        listen(screen);
        // 533357 has no screen, so no tracks of its own.
        String tracks = type == Audio533357_PlaylistManager.class ? "533338" : screen;
        // An empty MANUAL playlist goes into the slot first, as a screen does, so EXPAND has one
        // to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(runner.app);
        expander.id = "Audio" + screen + "/playlist";
        expander.source = Playlist.PlaylistSource.MANUAL;
        setCurrent.accept(expander.build());
        String file = "Audio" + screen + "_playlist.json";
        // The extras carry resource ids of the track arrays; with SAVE_AFTER_EXPANDING the manager
        // also saves to FILENAME.
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", array(tracks, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(tracks, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(tracks, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(tracks, "types"))
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Waits for PLAYLIST_SAVED, the last step; PLAYLIST_EXPANDED comes before it, so it is
        // looked for among all broadcasts.
        send(screen, type, "EXPAND", expand, "PLAYLIST_SAVED");

        boolean expanded = false;
        for (Intent intent : broadcasts)
            expanded |= intent.getAction().equals(prefix(screen) + "broadcast.PLAYLIST_EXPANDED");
        assertTrue(expanded);
        Playlist current = getCurrent.get();
        // The expanded playlist has three tracks, and item 2 takes its uri from the third entry of
        // the files array.
        assertEquals(3, current.size());
        assertEquals(3, played("Audio" + screen + "/playlist").size());
        assertEquals(runner.app.getResources().getStringArray(array(tracks, "files"))[2], current.getItem(2).uri);
        // The snapshot sits in the app's private files directory and STATUS reads SAVED.
        assertTrue(runner.app.getFileStreamPath(file).exists());
        assertEquals("SAVED", status(screen));

        // Clearing the slot means LOAD must restore the playlist from the file.
        setCurrent.accept(null);
        // The file was just saved, so it is well within the 60000 ms maximum age.
        Intent loaded = send(screen, type, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), "PLAYLIST_LOADED");
        assertEquals("Audio" + screen + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, getCurrent.get().size());

        // Bytes that aren't a playlist, so LOAD must answer PLAYLIST_NOT_LOADED with
        // ERROR_LOADING.
        try (OutputStream out = runner.app.openFileOutput("unreadable.json", Context.MODE_PRIVATE))
        {
            out.write("no playlist".getBytes());
        }
        Intent unreadable = send(screen, type, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "unreadable.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

        // CANCEL sends no broadcast, so the two new ones are the EXPAND's ERROR and the SAVE's
        // PLAYLIST_SAVED, and the first carries CANCELLED_EXPANDING.
        int before = broadcasts.size();
        runner.app.startService(new Intent(prefix(screen) + "action.CANCEL", null, runner.app, type));
        send(screen, type, "EXPAND", expand, "ERROR");
        // Saving still works in the cancelled manager.
        send(screen, type, "SAVE", new Intent().putExtra(EXTRA + "FILENAME", file), "PLAYLIST_SAVED");
        assertEquals(before + 2, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(before).getStringExtra(EXTRA + "STATUS"));

        // A load in the cancelled manager is discarded, and the audio service doesn't get it either; a new one loads it.
        String id = "Audio" + screen + "/cancelled";
        // Writes a snapshot of an empty playlist under a fresh id for the cancelled manager to
        // load.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(id, id).build()).save(runner.app, "cancelled.json");
        Intent load = new Intent().putExtra(EXTRA + "FILENAME", "cancelled.json");
        assertEquals("CANCELLED_LOADING", send(screen, type, "LOAD", load, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(played(id));
        // Destroying the cancelled manager lets the next start create a new instance, which loads
        // the file and hands the playlist to the audio service.
        runner.services.remove(type.getName()).destroy();
        send(screen, type, "LOAD", load, "PLAYLIST_LOADED");
        assertEquals(id, played(id).id);
    }

    @Test
    public void manager533338ExpandsSavesAndLoads() throws IOException
    {
        // The 533338 manager keeps its playlist through setLoadedPlaylist and getLoadedPlaylist;
        // the others use a current-playlist pair.
        expandSaveAndLoad("533338", Audio533338_PlaylistManager.class, Audio533338_PlaylistManager::setLoadedPlaylist,
                Audio533338_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager533344ExpandsSavesAndLoads() throws IOException
    {
        expandSaveAndLoad("533344", Audio533344_PlaylistManager.class, Audio533344_PlaylistManager::setCurrentPlaylist,
                Audio533344_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager533348ExpandsSavesAndLoads() throws IOException
    {
        expandSaveAndLoad("533348", Audio533348_PlaylistManager.class, Audio533348_PlaylistManager::setCurrentPlaylist,
                Audio533348_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager533354ExpandsSavesAndLoads() throws IOException
    {
        expandSaveAndLoad("533354", Audio533354_PlaylistManager.class, Audio533354_PlaylistManager::setCurrentPlaylist,
                Audio533354_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager533355ExpandsSavesAndLoads() throws IOException
    {
        expandSaveAndLoad("533355", Audio533355_PlaylistManager.class, Audio533355_PlaylistManager::setCurrentPlaylist,
                Audio533355_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager533359ExpandsSavesAndLoads() throws IOException
    {
        expandSaveAndLoad("533359", Audio533359_PlaylistManager.class, Audio533359_PlaylistManager::setCurrentPlaylist,
                Audio533359_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void missingStaleAndUnsavableSnapshotsAreReported() throws Exception
    {
        String screen = "533338";
        listen(screen);
        // No such file exists, so the status is NOT_FOUND.
        Intent missing = send(screen, Audio533338_PlaylistManager.class, "LOAD",
                new Intent().putExtra(EXTRA + "FILENAME", "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = new Playlist.PlaylistExpander("old", "old").addTracks(runner.app, R.array.Audio533338_track_files,
                R.array.Audio533338_track_titles, R.array.Audio533338_track_descriptions, R.array.Audio533338_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(runner.app, "old.json");
        // Sleeping 20 ms makes the snapshot at least 20 ms old, more than the 5 ms maximum age, so
        // the load reports STALE.
        Thread.sleep(20);
        Intent stale = send(screen, Audio533338_PlaylistManager.class, "LOAD",
                new Intent().putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // With the slot empty there is nothing to save, so SAVE ends in ERROR with ERROR_SAVING.
        Audio533338_PlaylistManager.setLoadedPlaylist(null);
        Intent error = send(screen, Audio533338_PlaylistManager.class, "SAVE",
                new Intent().putExtra(EXTRA + "FILENAME", "none.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void manager533357ExpandsSavesAndLoads() throws IOException
    {
        // Runs the shared scenario with the 533338 track arrays.
        expandSaveAndLoad("533357", Audio533357_PlaylistManager.class, Audio533357_PlaylistManager::setCurrentPlaylist,
                Audio533357_PlaylistManager::getCurrentPlaylist);
    }
}
