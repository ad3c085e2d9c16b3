/*
 * Shared tests for a soundboard screen: a subclass supplies screen(), and every test drives that
 * activity through Robolectric the way a user would. Before each test, bindServices registers
 * SoundboardService and AudioCacheService with a ServiceRunner, so the activity binds to those
 * exact instances and the tests can inspect their state. Tests that need a prepared playlist call
 * holdPlaylist after the bind and before open. After each UI action, idle pumps the main looper
 * and the started services so the effects settle before any assertion. Rows are reached through a
 * forced RecyclerView layout, and context-menu entries are picked by their group ids.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The jobs that every soundboard screen does, driven as a user drives them; a subclass names the screen. */
public abstract class ScreenTest
{
    /**
     * The runner, both services, the controller and the activity are recreated for each test by
     * JUnit's fresh instance plus bindServices and open.
     */
    final ServiceRunner runner = new ServiceRunner();
    SoundboardService audioService;
    AudioCacheService cacheService;
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    abstract Class<? extends AndromoActivity> screen();

    String number()
    {
        // For a subclass whose screen is Audio533338, this yields "533338", which is used to build
        // resource names and preference names.
        return screen().getSimpleName().substring("Audio".length());
    }

    /** The context-menu group of the ringtone entry this screen's test uses, and its ringtone type. */
    int[] ringtoneEntry()
    {
        // Element 0 is a context-menu group id and element 1 a RingtoneManager type; a subclass
        // may override this for its own screen.
        return new int[] {3, RingtoneManager.TYPE_ALARM};
    }

    /** Before the screen opens: the audio service holds this screen's playlist with the given tracks. */
    Playlist holdPlaylist(String[] files, String[] titles, String[] types)
    {
        // The descriptions are fixed to "first" and "second", which the track-info test reads back
        // from the dialog.
        Playlist held = new Playlist.PlaylistExpander("Audio" + number() + "/playlist_974294_856181_" + number(), "held")
                .addTracks(files, titles, new String[] {"first", "second"}, types).build();
        audioService.setPlaylist(held);
        return held;
    }

    @Before
    public void bindServices()
    {
        // Every MediaPlayer source reports a 1000 ms duration and no preparation delay, so
        // playback can start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The action given here is the one the bind intent is registered under, so the activity's
        // bind finds this instance.
        audioService = runner.bind(SoundboardService.class, "com.cynelia.realcatsoundsoffline.soundboard.action.START");
        cacheService = runner.bind(AudioCacheService.class, null);
    }

    @After
    public void tearDown()
    {
        // The controller is null when a test never opened the screen; the activity is torn down
        // before the services it binds to.
        if (controller != null)
            controller.pause().stop().destroy();
        runner.destroyAll();
    }

    void open()
    {
        // setup runs the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(screen()).setup();
        activity = controller.get();
        idle();
    }

    void idle()
    {
        // Idling once, running started services, then idling again lets main-thread work posted by
        // those services run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        runner.runStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    String[] array(String kind)
    {
        // For example, kind "titles" looks up the array Audio533338_track_titles in the app's
        // resources.
        return runner.app.getResources().getStringArray(runner.app.getResources().getIdentifier(
                "Audio" + number() + "_track_" + kind, "array", runner.app.getPackageName()));
    }

    View row(int position)
    {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // An unmeasured RecyclerView binds no view holders, and findViewHolderForAdapterPosition
        // would return null; a fixed 480 by 800 layout gives it rows to bind.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    void click(int id)
    {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The row's context menu as the window builds it for a long press. */
    Menu contextMenu(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    List<Integer> groups(Menu menu)
    {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    void select(Menu menu, int group)
    {
        // Only the first item of the group is selected; the loop then returns after idling.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
            {
                activity.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        // A missing group fails the test here rather than silently doing nothing.
        throw new AssertionError("no entry of group " + group);
    }

    @Test
    public void theScreenShowsItsTitleAndSounds()
    {
        open();

        assertEquals(activity.getString(activity.getResources().getIdentifier(
                "Audio" + number() + "_activity_title", "string", activity.getPackageName())), activity.getTitle().toString());
        String[] titles = array("titles");
        // Each screen is expected to list exactly three sounds, row titles matching the titles
        // array in order.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheButtonsActOnIt()
    {
        open();
        row(1).performClick();
        idle();
        assertTrue(audioService.isPlaying());
        assertEquals(array("titles")[1], audioService.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        // From row 1, next moves to row 2 and prev back to row 1, and playback continues through
        // both moves.
        click(R.id.next);
        assertEquals(array("titles")[2], audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(array("titles")[1], audioService.getCurrentItem().title);
        assertTrue(audioService.isPlaying());
        click(R.id.stop);
        assertTrue(audioService.isStopped());
    }

    private MenuItem checkedRepeatItem()
    {
        // A fresh menu is built and prepared on each call, so the checked item reflects the
        // current repeat mode.
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        for (int i = 0; i < repeat.size(); i++)
            if (repeat.getItem(i).isChecked())
                return repeat.getItem(i);
        // Null means no repeat item is checked.
        return null;
    }

    @Test
    public void theRepeatButtonCyclesAndTheMenuChecksTheMode()
    {
        open();
        assertEquals(R.id.repeat_mode_off, checkedRepeatItem().getItemId());
        // Each tap cycles off, then single, then all, then back to off, showing a toast for each
        // step; the all state is also checked on the service.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_single, checkedRepeatItem().getItemId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_all, checkedRepeatItem().getItemId());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.repeat_mode_off, checkedRepeatItem().getItemId());
    }

    @Test
    public void aRowsContextMenuOffersItsEntriesAndActsOnThePlayingRow()
    {
        open();
        List<Integer> groups = groups(contextMenu(0));
        // An idle row offers exactly these six groups; 16 and 17, pause and stop, are tested after
        // the row plays.
        for (int group : new int[] {6, 14, 1, 2, 3, 4})
            assertTrue("group " + group, groups.contains(group));
        assertEquals(6, groups.size());

        row(0).performClick();
        idle();
        Menu playing = contextMenu(0);
        // Only once row 0 is playing does its menu gain group 17, which stops playback; group 16
        // pauses it.
        assertTrue(groups(playing).contains(17));
        select(playing, 16);
        assertTrue(audioService.isPaused());
        select(contextMenu(0), 17);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void shareSendsWhatIsListenedTo()
    {
        open();
        // Group 4 shares the long-pressed row, while the options menu below shares the row that is
        // playing.
        select(contextMenu(1), 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + array("titles")[1], send.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        idle();
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to " + array("titles")[2], send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog trackInfo(int position) throws InterruptedException
    {
        select(contextMenu(position), 6);
        return shownTrackInfo();
    }

    private Dialog shownTrackInfo() throws InterruptedException
    {
        // The dialog is filled after background work, so this polls up to 500 times at 10 ms
        // (about 5 s) and accepts only a showing dialog that has a title_text view.
        for (int i = 0; i < 500; i++)
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(10);
            idle();
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void trackInfoShowsTheSoundsTitleAndDescriptionEvenForAnUnopenableAsset() throws Exception
    {
        // The second track names an asset that does not exist, yet its dialog is still expected to
        // show its title and description.
        holdPlaylist(new String[] {array("files")[0], "sounds/missing.wav"}, new String[] {array("titles")[0], "Missing"},
                new String[] {"asset", "asset"});
        open();
        Dialog dialog = trackInfo(0);
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("first", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it, so the next one starts anew.
        activity.removeDialog(2);

        dialog = trackInfo(1);
        assertEquals("Missing", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("second", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aTrackInfoFetchGoesOnInTheRecreatedScreenWhileItsPlaylistLoads() throws Exception
    {
        open();
        Menu menu = contextMenu(0);
        // Group 6 is selected without idling, so the track-info fetch is still pending when the
        // screen is recreated.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                activity.onContextItemSelected(menu.getItem(i));
        // Marking the playlist status as LOADING in preferences makes the recreated screen see its
        // playlist as still loading.
        runner.app.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio" + number() + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        // recreate returns a new activity instance, so the field is replaced.
        activity = controller.recreate().get();
        // The system restores the fetch's progress dialog; Robolectric leaves that to the test.
        activity.showDialog(3);

        Dialog dialog = shownTrackInfo();
        assertEquals(array("titles")[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRingtoneEntryIsHandedToTheRingtoneService()
    {
        // Write-settings and storage permissions plus mounted storage are granted first so that
        // the ringtone entry can go on to start the service.
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        Menu menu = contextMenu(2);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == ringtoneEntry()[0])
                activity.onContextItemSelected(menu.getItem(i));

        // No idle follows the selection, so the intent is still queued and is inspected without
        // running SetRingtoneService.
        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals(array("files")[2], item.uri);
        // The folder extra is expected to be empty, like the folder of a resource-built playlist.
        assertEquals("", started.getStringExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(ringtoneEntry()[1], started.getIntExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aRemoteSoundOfTheServicesPlaylistIsDownloadedAndDeleted() throws Exception
    {
        // The server answers with a 4-byte audio/wav body, enough for the cache to store and
        // delete a file.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/purr.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("RIFF".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/purr.wav";
        try
        {
            Playlist held = holdPlaylist(new String[] {array("files")[0], url}, new String[] {array("titles")[0], "Remote purr"},
                    new String[] {"asset", "remote"});
            open();
            // assertSame expects the adapter to hold the very items of the service's playlist, not
            // copies.
            assertSame(held.getItem(1), ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1));

            // Group 12 downloads the remote row and group 19 deletes it; await runs the looper and
            // services until the cache state changes.
            select(contextMenu(1), 12);
            runner.await(() -> cacheService.isCached(url));
            File file = new File(cacheService.getCachePath(url));
            assertTrue(file.exists());

            select(contextMenu(1), 19);
            runner.await(() -> !cacheService.isCached(url));
            assertFalse(file.exists());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void leavingTheScreenStopsPlayback()
    {
        open();
        row(0).performClick();
        idle();
        assertTrue(audioService.isPlaying());

        // Pausing the activity, without stopping or destroying it, is expected to stop playback.
        controller.pause();
        idle();
        assertTrue(audioService.isStopped());
    }
}
