/*
 * Plays the items of one Playlist at a time through a single MediaPlayer. A static registry maps
 * playlist ids to playlists. When a PLAY command names an id that is not yet registered, the
 * service stores the id and index as pending and sends the caller's load PendingIntent.
 * onPlaylistLoaded later finishes that request on the main thread. startItem always replaces the
 * player and prepares it asynchronously. setState keeps the foreground notification, the
 * one-second position ticker and the STATE_CHANGED broadcast in step with the state. onCompletion
 * picks the next step from the repeat mode and the autoPlay flag.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the items of the held Playlist with one MediaPlayer. Commands arrive as start intents
 * whose actions carry the class's prefix (PLAY, PAUSE, STOP, PREVIOUS, NEXT; START only keeps the
 * service up); state changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
    /**
     * These codes index STATE_NAMES and are copied into Playlist.playbackState, so their values
     * must stay 0, 1 and 2.
     */
    public static final int PLAYBACK_STOPPED = 0, PLAYBACK_PLAYING = 1, PLAYBACK_PAUSED = 2;
    private static final String EXTRA = "com.cynelia.realcatsoundsoffline.extra.";
    private static final String BROADCAST = "com.cynelia.realcatsoundsoffline.broadcast.";
    /**
     * Looked up by state code in setState, so the order must match the constants above.
     */
    private static final String[] STATE_NAMES = {"STOPPED", "PLAYING", "PAUSED"};

    /** The latest playlist of each id, as the managers and the services handed them on. */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    /** The running services, which may wait for a playlist to arrive. Main thread only. */
    private static final List<AudioService> instances = new ArrayList<>();

    /**
     * Overwritten by every command that has an action, from the PLAYER_TYPE extra (default 1), and
     * echoed in each STATE_CHANGED broadcast.
     */
    public int playerType = 1;
    private Playlist playlist;
    /**
     * Used only while no playlist is held; getRepeatMode reads the playlist's own mode otherwise.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    /**
     * True only after onPrepared has run for the current player and until releasePlayer; it guards
     * the start, pause and position calls that MediaPlayer rejects before preparation.
     */
    private boolean prepared;
    /**
     * With repeat OFF, lets a finished item advance to the next one instead of stopping.
     */
    private boolean autoPlay;
    private int state = PLAYBACK_STOPPED;
    private String titleExtra;
    /**
     * Set when PLAY names a playlist that is not in the registry; onPlaylistLoaded clears it when
     * that playlist arrives and then plays pendingIndex.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Remembers the last text announced, so NOW_PLAYING_TEXT_CHANGED is sent only when the text
     * really changes.
     */
    private String lastNowPlayingText;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reposts itself every second. setState removes it on every change
     * and posts it again only for PLAYING, so at most one chain runs.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Broadcasts only while playing and prepared, because getCurrentPosition returns -1
            // without a prepared player; the ticker keeps running otherwise.
            if (state == PLAYBACK_PLAYING && prepared)
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * All five command actions are built from this prefix, and onStartCommand compares against
     * them, so overriding it renames every command together.
     */
    protected String getActionPrefix()
    {
        return "com.cynelia.realcatsoundsoffline.audio.action.";
    }

    public String getPlayAction()
    {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction()
    {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction()
    {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction()
    {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction()
    {
        return getActionPrefix() + "NEXT";
    }

    /** Called by a playlist manager on its worker thread. */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Posted to the main looper because the manager calls from a worker thread, while
        // instances and the pending fields are touched only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (loaded == null || loaded.id == null)
                    return;
                // The registry is updated even when no service is waiting, so a later PLAY with
                // this id starts at once.
                playlists.put(loaded.id, loaded);
                for (AudioService service : new ArrayList<>(instances))
                    if (loaded.id.equals(service.pendingPlaylistId))
                    {
                        // Cleared before playing, so getNowPlayingText stops falling back to
                        // titleExtra and a second delivery of the same id does not restart the
                        // item.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // A pendingIndex of -1 plays the playlist's current item, or the first
                        // one.
                        service.playIndex(service.pendingIndex);
                    }
            }
        });
    }

    /**
     * An expanded playlist is registered and handed to waiting services exactly like a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registers the service so onPlaylistLoaded can deliver a pending playlist to it.
        instances.add(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Android O and later need the channel before startForeground; its id must match the one
        // used in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public void onDestroy()
    {
        // stopPlayback after unregistering releases the player and audio focus and removes the
        // foreground notification.
        instances.remove(this);
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An intent without an action does nothing, and the service never asks to be restarted.
        String action = intent == null ? null : intent.getAction();
        if (action == null)
            return START_NOT_STICKY;
        // Even STOP and PAUSE reset playerType, to 1 when the extra is absent.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 1);
        if (action.equals(getPlayAction()))
            play(intent);
        else if (action.equals(getPauseAction()))
        {
            // PAUSE toggles between playing and paused; when stopped it does nothing.
            if (state == PLAYBACK_PLAYING)
                pause();
            else if (state == PLAYBACK_PAUSED)
                resume();
        }
        else if (action.equals(getStopAction()))
            stopPlayback();
        else if (action.equals(getPreviousAction()) || action.equals(getNextAction()))
        {
            // PREVIOUS and NEXT are ignored without a playlist.
            if (playlist != null)
            {
                // Only an active service starts the new item. A stopped one just moves the index
                // and tells listeners. Example: at index 2 of 3 with repeat OFF, a manual next
                // wraps to 0.
                boolean active = isActive();
                if (action.equals(getPreviousAction()))
                    playlist.previous();
                else
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                if (active)
                    startItem();
                else
                    broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            }
        }
        return START_NOT_STICKY;
    }

    private void play(Intent intent)
    {
        // -1 means the current item, or the first one when there is none (see playIndex).
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (intent.hasExtra(EXTRA + "TITLE"))
            titleExtra = intent.getStringExtra(EXTRA + "TITLE");
        // The playlist is switched only when the id differs, so a repeated PLAY for the same id
        // keeps the held playlist and its index.
        if (id != null && (playlist == null || !id.equals(playlist.id)))
        {
            Playlist known = playlists.get(id);
            // An unknown id is parked as pending, and the load intent is expected to deliver the
            // playlist later through onPlaylistLoaded.
            if (known == null)
            {
                pendingPlaylistId = id;
                pendingIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null)
                {
                    try
                    {
                        load.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        e.printStackTrace();
                    }
                }
                // With a pending id and a TITLE extra, the now-playing text becomes that title
                // while the playlist loads.
                nowPlayingTextChanged();
                return;
            }
            setPlaylist(known);
        }
        playIndex(index);
    }

    /** Resumes the paused current item, else plays the item from the start; -1 means the current item, or the first. */
    private void playIndex(int index)
    {
        // An empty or missing playlist leaves the state unchanged.
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: a playlist with no current item (-1) plays index 0.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // The same index while paused resumes at the kept position; while playing, it restarts the
        // item from the start.
        if (playlist.isCurrentIndex(index) && state == PLAYBACK_PAUSED)
        {
            resume();
            return;
        }
        // An out-of-range index is ignored by setCurrentIndex, so startItem then restarts
        // whichever item is current.
        playlist.setCurrentIndex(index);
        startItem();
    }

    private void startItem()
    {
        // Releasing first keeps a single player alive and resets prepared before the new one is
        // built.
        releasePlayer();
        AudioItem item = getCurrentItem();
        // TRACK_CHANGED goes out before any failure, so listeners refresh even when no item can
        // play.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // No current item (index -1) leaves the service stopped instead of building a player.
        if (item == null)
        {
            setState(PLAYBACK_STOPPED);
            return;
        }
        player = new MediaPlayer();
        // Holds a partial wake lock while the player plays.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            // Asset items are opened from the APK through a descriptor with offset and length; a
            // non-empty folder is joined with "/", for example "cats" and "purr.ogg" give
            // "cats/purr.ogg".
            if (item.isAsset())
            {
                String folder = playlist.folder == null ? "" : playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer's documented contract allows the caller to close the descriptor as
                // soon as setDataSource returns.
                fd.close();
            }
            else
                player.setDataSource(getSource(item));
            // Preparation finishes in onPrepared, which starts playback only if the state is still
            // PLAYING then.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            // Any setup exception stops playback and broadcasts ERROR with the message, or with
            // the item's uri when the message is null.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        // The state becomes PLAYING before preparation ends, so a pause in between leaves the
        // player unstarted when onPrepared arrives.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        setState(PLAYBACK_PLAYING);
    }

    /** A remote item plays from its cached file when the cache holds one, else from its URL. */
    private static String getSource(AudioItem item)
    {
        // The cache map may be null, in which case the remote URL is used.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cached entry is used only if its file still exists on disk.
        if (item.isCacheable() && cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists())
            return cache.getPath(item.uri);
        return item.uri;
    }

    private void fail(String message)
    {
        // Stopping first means listeners get STATE_CHANGED with STOPPED before the ERROR
        // broadcast.
        stopPlayback();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause()
    {
        // Before preparation only the state changes, and onPrepared then leaves the player
        // unstarted.
        if (player != null && prepared)
            player.pause();
        setState(PLAYBACK_PAUSED);
    }

    private void resume()
    {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // An unprepared player is started later by onPrepared, because the state is already
        // PLAYING.
        if (player != null && prepared)
            player.start();
        setState(PLAYBACK_PLAYING);
    }

    private void stopPlayback()
    {
        releasePlayer();
        // Focus is given up on every stop, including the stops from onDestroy and fail.
        audioManager.abandonAudioFocus(this);
        setState(PLAYBACK_STOPPED);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the prepared flag never outlives its player.
        prepared = false;
    }

    private void setState(int newState)
    {
        state = newState;
        // Mirrors the state into the held playlist, so readers of Playlist.playbackState see the
        // same code.
        if (playlist != null)
            playlist.playbackState = newState;
        // Always cancels the ticker first, so state changes never stack position chains.
        handler.removeCallbacks(positionUpdater);
        // Stopping removes the notification. Playing and pausing repost it through
        // startForeground, which rebuilds its title and ongoing flag.
        if (newState == PLAYBACK_STOPPED)
            stopForeground(true);
        else
        {
            startForeground(R.id.audio_playback_notification, buildNotification());
            if (newState == PLAYBACK_PLAYING)
                handler.postDelayed(positionUpdater, 1000);
        }
        // newState must be 0, 1 or 2, or this lookup throws.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", STATE_NAMES[newState])
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        // The text depends on isActive, so any state change may change it.
        nowPlayingTextChanged();
    }

    private Notification buildNotification()
    {
        PendingIntent content = null;
        // Without an owner class the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null)
        {
            // SINGLE_TOP with CLEAR_TOP brings back an existing instance of the owning screen
            // instead of stacking a new one.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each build replace the extras of the
            // same PendingIntent.
            content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(content)
                .setOngoing(state == PLAYBACK_PLAYING)
                .build();
    }

    private void nowPlayingTextChanged()
    {
        String text = getNowPlayingText();
        if (!text.equals(lastNowPlayingText))
        {
            lastNowPlayingText = text;
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    private void broadcast(Intent intent)
    {
        // Intent filters must list CATEGORY_DEFAULT to receive these broadcasts, since every
        // category an intent carries has to appear in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Callbacks from a player that has since been released and replaced are ignored.
        if (mp != player)
            return;
        prepared = true;
        // Starts only if the state is still PLAYING; after an early pause the prepared player
        // waits for resume.
        if (state == PLAYBACK_PLAYING)
            mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player || playlist == null)
            return;
        // ONE_TRACK replays the same item. ALL_TRACKS, or autoPlay, advances with COMPLETED. At
        // the last item, ALL_TRACKS wraps to 0, while autoPlay with repeat OFF gets -1 and stops.
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK)
            startItem();
        else if (mode == Playlist.RepeatMode.ALL_TRACKS || autoPlay)
        {
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            if (playlist.getCurrentIndex() >= 0)
                startItem();
            else
                stopPlayback();
        }
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning true marks the error as handled, which under MediaPlayer's contract keeps
        // onCompletion from also running.
        fail("MediaPlayer error " + what + ", " + extra);
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Negative values are the loss codes (permanent, transient, can-duck). Each pauses
        // playback, and regaining focus does not resume it.
        if (focusChange < 0 && state == PLAYBACK_PLAYING)
            pause();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Holds the playlist without stopping what plays; it is also entered in the registry. */
    public void setPlaylist(Playlist playlist)
    {
        // Playback is not touched. The new playlist takes the current state code, even though its
        // current index may point elsewhere.
        this.playlist = playlist;
        if (playlist != null)
        {
            playlist.playbackState = state;
            if (playlist.id != null)
                playlists.put(playlist.id, playlist);
        }
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem()
    {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    /**
     * -1 whenever there is no prepared player.
     */
    public int getCurrentPosition()
    {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying()
    {
        return state == PLAYBACK_PLAYING;
    }

    public boolean isPaused()
    {
        return state == PLAYBACK_PAUSED;
    }

    public boolean isStopped()
    {
        return state == PLAYBACK_STOPPED;
    }

    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        // True only while playing an item whose track type is a live stream.
        return isPlaying() && item != null && item.trackType.isLiveStream();
    }

    public boolean isActive()
    {
        return state != PLAYBACK_STOPPED;
    }

    /**
     * Order of choice: the current item's title while active, then the pending TITLE extra, then
     * the no-track string.
     */
    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        if (isActive() && item != null)
            return item.title;
        if (pendingPlaylistId != null && titleExtra != null)
            return titleExtra;
        return getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's mode wins whenever a playlist is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Also written to the playlist so getRepeatMode reflects it; a playlist set later keeps
        // its own mode.
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // SEQUENTIAL when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int getPlaybackState()
    {
        return state;
    }

    /** Stops the current track and forgets its position; the playlist stays. */
    public void resetPlayback()
    {
        // The same as stopPlayback: the player is released, and the playlist's current index is
        // left unchanged.
        stopPlayback();
    }
}
