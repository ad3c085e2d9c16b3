/*
 * Drives an AudioService under Robolectric by sending it command intents, then checks its state,
 * the MediaPlayer shadow it created last, the local broadcasts it sent and its foreground
 * notification. setUp records every player shadow and every matching broadcast in lists. It then
 * binds a SoundboardService and gives it a playlist built from the Audio533338 track arrays, with
 * auto-play off. Each command runs startCommand and then idles the main looper, so work the
 * service posted there is done before the asserts. Every service made through bind is destroyed in
 * tearDown.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix for extra names, so EXTRA + "TRACK_INDEX" is the full key the service reads;
     * BROADCAST prefixes the four actions the receiver listens for.
     */
    private static final String EXTRA = "com.cynelia.realcatsoundsoffline.extra.";
    private static final String BROADCAST = "com.cynelia.realcatsoundsoffline.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Player shadows in creation order, appended by the create listener; the last entry is taken
     * as the current player, and a new last entry shows that a track was restarted on a fresh
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Every controller bind created, including one a later bind replaced, so tearDown destroys
     * them all and not just the current one.
     */
    private final List<ServiceController<? extends AudioService>> controllers = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every data source reports a 1000 ms duration with no preparation delay, so idling the
        // looper for 1100 ms carries a started track past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter();
        // The DEFAULT category is added because an intent only matches a filter that lists every
        // category the intent carries.
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(BROADCAST + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        bind(SoundboardService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio533338/playlist";
        expander.ownerClassName = "com.cynelia.realcatsoundsoffline.Audio533338";
        playlist = expander.addTracks(app, R.array.Audio533338_track_files, R.array.Audio533338_track_titles,
                R.array.Audio533338_track_descriptions, R.array.Audio533338_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 1;
        service.setAutoPlay(false);
    }

    @SuppressWarnings("unchecked")
    private void bind(Class<? extends AudioService> type)
    {
        controller = Robolectric.buildService(type).create();
        controllers.add(controller);
        // The service under test is the instance the binder exposes through serviceReference;
        // later calls and asserts all use it.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    @After
    public void tearDown()
    {
        for (ServiceController<? extends AudioService> each : controllers)
            each.destroy();
    }

    /**
     * A negative index leaves TRACK_INDEX out, so command(pause, -1) acts on whatever the service
     * holds, while command(play, 1) names track 1.
     */
    private void command(String action, int index)
    {
        // The component is the bound service's own class, so after bind(AudioService.class)
        // commands go to the plain AudioService.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        command(intent);
    }

    private void command(Intent intent)
    {
        // The same startId of 1 is passed for every command in a test.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowMediaPlayer.State playerState()
    {
        // Throws on an empty list, so it is only valid after some command has made the service
        // create a player.
        return players.get(players.size() - 1).getState();
    }

    /**
     * Searches every broadcast since setUp, so it answers whether one was ever sent, not whether
     * it was the latest; a null state matches any STATE extra, while ("STATE_CHANGED", "PLAYING")
     * needs STATE to equal "PLAYING".
     */
    private boolean broadcast(String name, String state)
    {
        for (Intent intent : broadcasts)
            if ((BROADCAST + name).equals(intent.getAction())
                    && (state == null || state.equals(intent.getStringExtra(EXTRA + "STATE"))))
                return true;
        return false;
    }

    @Test
    public void playStartsTheChosenSoundInTheForeground()
    {
        command(service.getPlayAction(), 1);

        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());
        assertTrue(broadcast("STATE_CHANGED", "PLAYING"));
        assertTrue(broadcast("TRACK_CHANGED", null));
        // Foreground start is checked through the notification the shadow last saw; its title must
        // be the text of track 1.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Long meow", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AudioService.PLAYBACK_PLAYING, playlist.playbackState);
    }

    @Test
    public void pauseTogglesAndStopEndsPlayback()
    {
        command(service.getPlayAction(), 0);
        // Pause works as a toggle: the first PAUSE pauses the player, the second on the same track
        // starts it again.
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertEquals(ShadowMediaPlayer.State.PAUSED, playerState());
        command(service.getPauseAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        // Stop leaves the foreground and puts the no_track string back as the now-playing text.
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertTrue(broadcast("STATE_CHANGED", "STOPPED"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode()
    {
        command(service.getPlayAction(), 0);
        // From index 0, NEXT moves to 1 and PREVIOUS back to 0, each keeping playback going.
        command(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(ShadowMediaPlayer.State.STARTED, playerState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The current player is kept so the test can show that repeating a track builds a new
        // player rather than reusing this one.
        ShadowMediaPlayer first = players.get(players.size() - 1);
        // 1100 ms passes the 1000 ms duration; with ONE_TRACK the index stays 0 and playback
        // restarts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertNotSame(first, players.get(players.size() - 1));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of the three tracks, so with ALL_TRACKS its end wraps to index 0 and
        // playback goes on.
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of track 0 stops the service and the index is left at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aPlaylistNotHeldIsLoadedFirstThenPlayed()
    {
        // Replaces the service with a plain AudioService that has no playlist set; the
        // SoundboardService controller stays in the list for tearDown.
        bind(AudioService.class);
        Intent play = new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "pending/playlist");
        play.putExtra(EXTRA + "TITLE", "Double meow");
        // The service doesn't hold "pending/playlist", so it is expected to fire this
        // PendingIntent to ask for it; the shadow application records the sent broadcast.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        command(play);

        assertEquals("test.LOAD", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertFalse(service.isPlaying());
        // Until the playlist arrives, the now-playing text shows the TITLE extra and nothing
        // plays.
        assertEquals("Double meow", service.getNowPlayingText());

        Playlist loaded = new Playlist.PlaylistExpander("pending/playlist", "loaded").addTracks(app, R.array.Audio533338_track_files,
                R.array.Audio533338_track_titles, R.array.Audio533338_track_descriptions, R.array.Audio533338_track_types).build();
        // onPlaylistLoaded is static; after idling, the service must have adopted the playlist and
        // started the remembered index 2.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableSoundReportsAnErrorAndStops()
    {
        String url = "http://127.0.0.1:1/broken.wav";
        // setDataSource for this source throws the IOException, so nothing tries the URL and the
        // failure comes from the player alone.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("broken source"));
        Playlist broken = new Playlist.PlaylistExpander("broken", "broken")
                .addTracks(new String[] {url}, new String[] {"Broken"}, null, new String[] {"remote"}).build();
        service.setPlaylist(broken);
        command(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        // Starts from the last broadcast and then takes the last ERROR broadcast, whose
        // ERROR_MESSAGE must carry the IOException text.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        for (Intent intent : broadcasts)
            if ((BROADCAST + "ERROR").equals(intent.getAction()))
                error = intent;
        assertEquals("broken source", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
