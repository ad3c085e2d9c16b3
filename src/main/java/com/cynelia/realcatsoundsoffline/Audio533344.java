package com.cynelia.realcatsoundsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynelia.realcatsoundsoffline.Playlist.RepeatMode;
import com.cynelia.realcatsoundsoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio533344 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Last status or error message shown in the track title view; it is saved under "StatusText"
     * and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate fills it from Branding.getIndex; the share actions pass it to
     * Branding.getAppName for the fallback share text.
     */
    int audioSourceId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound to set (1 ringtone, 2 notification, 3
     * alarm) and for which track while permission dialogs or the settings screen are open; -1 in
     * both means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private int pendingSeekPosition = -536870913;
    private int pendingPositionMs = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still on its way; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These sound and share flags start true and gate the context menu entries, their handlers and
     * the action bar share button.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on each run of progressTicker so the current time view alternates between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run where dialogs
     * and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation captured in onCreate; onPause compares it with the current rotation to tell leaving
     * the screen apart from a rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1; it is played and reset once both
     * the playlist and the audio service are available, either in onServiceConnected or in
     * refreshPlaylistView.
     */
    private int autoPlayTrackIndex = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so it does not outlive the visible activity.
     */
    private TrackInfoLoadTask trackInfoLoader;
    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded by
     * the playlist manager rather than built directly; saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept across a configuration change, so onDestroy and
     * onUserLeaveHint leave playback running in that case.
     */
    private boolean configChanging;
    /**
     * The refresh action item, kept only when needRefreshAction is true; null before the menu
     * exists or when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it later; saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list; the service's copy replaces it on connect, and the playlist
     * manager's result replaces it when a load or expansion finishes.
     */
    private Playlist playlist;
    private AudioCacheManager playlistHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Loads the saved playlist, provided it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist file; the answer comes
        // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver. Callers pass 24*3600*1000 = 86,400,000 ms, one day, or 0 from
        // onCreate when a track info dialog was shown or being fetched.
        Intent intent;
        intent = new Intent(
                "com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.LOAD",
                null, this, Audio533344_PlaylistManager.class
        );
        intent.putExtra(
                "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME",
                "Audio533344_playlist.json"
        );
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True while the track info dialog (id 2) is open; OK or cancel clears it, and it is saved and
     * restored so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved on recreation and reapplied after the
     * dialog is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3); it is saved as
     * "GettingTrackInfo", and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    BackgroundTask pendingTask;
    /**
     * Compared with an item's URI by isNewHtml to decide whether a live stream's info is fetched;
     * it is kept across recreation as "LastBad7Html".
     */
    volatile String lastBad7Html;

    /**
     * Shows the track info dialog for the given item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing the pending state first means a later onSaveInstanceState no longer stores the
        // item and a cancel of the progress dialog no longer cancels a finished task.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posting keeps all dialog work on the main thread whatever thread delivers the
            // result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and forgets the progress dialog before the info dialog opens, so
                    // the next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    // A new result starts at the top, since onPrepareDialog scrolls to this
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog the first time through onCreateDialog and
                    // then runs onPrepareDialog, which copies the fields set above into the views.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from the item and the stream status.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast;
        // The comparison with TrackInfo.empty() is by reference, so only that exact instance
        // counts as no info. With a stream title, the shown title is the item title, two line
        // separators and the stream title, e.g. "Purr" and "Now on air" give "Purr", a blank line,
        // then "Now on air".
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : item.title;
            // Builds the five-line stream status text: online or offline from a non-zero status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // formatted through a string resource.
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static boolean sIsActive = true;
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Gets the activity type reported to analytics.
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Gets the title of this activity for reporting to analytics.
     *
     * @return The activity title
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio533344_activity_title);
        return title;
    }

    /**
     * Gets the analytics event key: the lowercase activity type plus "_event".
     */
    private static String getEventKey() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * True only when html is non-null and differs from lastBad7Html; for example, with
     * lastBad7Html null and html "a" the result is true, while a null html always gives false.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml;
        String oldHtml = lastBad7Html;
        if (html != null && !html.equals(oldHtml)) {
            newHtml = true;
        } else {
            newHtml = false;
        }
        return newHtml;
    }

    // Placeholder hooks that do nothing in this activity.
    private static boolean updateSeekBarState() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean refreshCacheStatus() {
        return false;
    }

    private static boolean updateTitle() {
        return false;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Bundle object containing the activity's previous state, if
     *                           available; otherwise null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        {
            super.onCreate(savedInstanceState);
            // Must be set before onStart, which registers the receivers on it.
            localBroadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Audio533344_activity_title);

            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // The fixed-size hint lets adapter content changes skip re-measuring the RecyclerView
            // itself.
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // Only filled while still at its -1 default.
            if (audioSourceId == -1) {
                audioSourceId = Branding.getIndex(this);
            }

            // Becomes true when a track info fetch was in progress; it then makes the playlist
            // load below use a max age of 0.
            boolean restoredShowingTrackInfo = false;
            if (savedInstanceState != null) {
                // The keys read here must match those written in onSaveInstanceState.
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBad7Html = savedInstanceState.getString("LastBad7Html");
                pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    restoredShowingTrackInfo = true;
                }
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    // Shows the restored message in the track title view again.
                    setStatusText(statusText);
                }
                refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            if (intent != null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }

            autoPlayPending = false;
            // While the manager is still loading, no new load is started; the expandability is
            // recomputed only on a fresh creation, because a restored state already carries it,
            // and the refresh animation resumes if the manager is expanding.
            if (Audio533344_PlaylistManager.isLoading(this)) {
                if (savedInstanceState == null) {
                    // The chained assignment gives needRefreshAction and playlistExpandable the
                    // same value.
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio533344_track_types,
                        R.array.Audio533344_track_files
                    );
                }
                if (Audio533344_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            } else {
                // See if the playlist is dynamic and needs to be loaded or expanded.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533344_track_types,
                    R.array.Audio533344_track_files
                );

                if (playlistExpandable) {
                    needRefreshAction = true;
                    // Normally a saved playlist up to 86,400,000 ms (one day) old is accepted;
                    // when a track info dialog was shown or being fetched, a max age of 0 is
                    // passed instead.
                    loadPlaylist((showingTrackInfo||restoredShowingTrackInfo)?0:24*3600*1000);
                } else {
                    // A fixed playlist is built at once from the four resource arrays, so the list
                    // is filled during onCreate without the manager service.
                    Playlist.PlaylistExpander expander =
                            new Playlist.PlaylistExpander(this);
                    // expandPlaylist uses the same id, so the playlist keeps one identity
                    // whichever path builds it.
                    expander.id = "Audio533344/playlist_974294_856181_533344";
                    expander = expander.addTracks(this,
                        R.array.Audio533344_track_files,
                        R.array.Audio533344_track_titles,
                        R.array.Audio533344_track_descriptions,
                        R.array.Audio533344_track_types
                    );
                    expander.source = Playlist.PlaylistSource.MANUAL;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerClassName = this.getClass().getName();
                    playlist = expander.build();
                    refreshPlaylistView();
                }

            }
            // Makes the hardware volume keys adjust the music stream while this screen is in
            // front.
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

            // The starting rotation is kept for onPause.
            WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }
        }
    }

    /**
     * Called when the activity is restarted, even before it becomes visible.
     * <p>
     * Always followed by <code>onStart()</code>.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only dynamic playlists need this; on return the manager's stored status decides:
        // EXPANDED runs the expansion again and SAVED reloads the file with a one-day max age,
        // while any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533344_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // Could be old; reload
                    loadPlaylist(24*3600*1000);
                }
            }
        }
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a change made elsewhere is picked up.
        streamType = PodcastPreferences.getPlayerType(this);
        // Skips binding while already bound or while a bind is pending, which prevents two
        // connections from one activity.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.cynelia.realcatsoundsoffline.soundboard.action.START",
                null, this, SoundboardService.class
            );
            // The player type extra 1 is the same value the activity assigns to
            // audioService.playerType everywhere.
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE creates the service if needed; audioService is set later and
            // asynchronously in onServiceConnected, so it cannot be assumed set right after this
            // call.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard; onStop unbinds it on every stop so the calls stay
        // paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so a receiver is not registered twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry that category still match the
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the outcomes of the LOAD, EXPAND and SAVE requests sent to the playlist
        // manager.
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A dynamic playlist is saved on leaving, unless the manager is already saving or
        // expanding; expandPlaylist asks for a save after expanding, so a second save is not
        // needed then.
        if (playlistExpandable && !Audio533344_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling with true also interrupts the background thread if the task is running.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Unbinds when bound or when a bind is still pending. The audioService reference itself is
        // kept until onDestroy.
        if (serviceBound || serviceBindRequested) {
            // Unbinding while a bind is still pending also cancels that pending connection, so
            // both flags are reset together.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Paired with the unguarded bind in onStart; audioCacheService is cleared, so the context
        // menu handlers fall back to sending intents while stopped.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again lazily after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so a pending animation is not carried over a stop.
        stopRefreshAnimation();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Playback is stopped only on a real finish: a configuration change sets configChanging
        // beforehand and skips this.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            // Stop playback
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this, audioService.getClass()
            );
            startService(intent);
        }

        // A running info task is cancelled so it does not deliver results to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // The service reference, kept after unbinding in onStop, is dropped only here.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Stops playback when the activity is paused without a rotation change, and saves the list
     * position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback when the screen is left while playing but the display rotation is
        // unchanged; with the rotation captured as 0 in onCreate, pressing Home leaves it at 0 and
        // playback stops, while turning the device to rotation 1 lets playback continue through
        // the rotation.
        if (audioService != null && audioService.isPlaying()) {
            Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int newRotation;
                newRotation = display.getRotation();
                if (displayRotation == newRotation) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
            }
        }

        // Save the list view index
        saveListPosition();

        // Reset on each pause; onRetainCustomNonConfigurationInstance runs later, between onStop
        // and onDestroy, so a configuration change still sets it before onDestroy reads it.
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming destruction as a configuration change before the base class builds its
        // retained state.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar user action stops playback, unless a configuration
        // change is under way.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Saves the track info and playlist state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running, so a restored activity knows the progress dialog's
        // work was cut off.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saving this flag keeps a requested refresh animation across recreation until the menu
        // exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the result of the write settings permission screen.
     *
     * @param requestCode The request code supplied in <code>startActivityForResult</code>
     * @param resultCode  The result code from the activity responding to the request
     * @param intent      An Intent with result details in its extras
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used to open the write-settings screen in
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            // The result code is not consulted; the permission itself is checked again.
            if (canWriteSystemSettings()) {
                // With the permission granted and a request still pending, the next step is the
                // storage permission check for the remembered sound type and track.
                if (permissionRequestCode != -1 && pendingTrackIndex != -1 ) {
                    ensureStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the permission the pending request is dropped.
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog (3).
     *
     * @param id The dialog ID
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context ctx = this;
        // Dialog 2 shows the track info and dialog 3 is the progress dialog shown while that info
        // is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(ctx);
                if (inflater != null) {
                    // Kept in a field because onPrepareDialog fills it and onSaveInstanceState
                    // reads its scroll position.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                }
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        // Clearing the flag on OK and on cancel keeps the dialog
                                        // from being shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        ).create();
                break;
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the pending
                // item; removeDialog then discards the dialog so it is built fresh next time.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts loading the track info for the progress dialog.
     *
     * @param id     The dialog ID
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 gets its text from the track info fields, and each of the artist, album, year,
        // stream status and description sections is hidden when its text is null or empty; dialog
        // 3 starts the fetch whose result later opens dialog 2.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle;
                    // An empty or missing title falls back to the "no title" string.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is restored only when a description is present.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the view has been laid out; before
                            // layout there is no content height to scroll within.
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The item comes from pendingItem, set by the track info context action or restored
            // from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get their info from the stream itself, and only when the URI
                // differs from lastBad7Html; otherwise TrackInfo.empty() is shown at once, which
                // leaves just the title and description.
                if (item.trackType.isLiveStream()) {
                    String html = item.uri;
                    if (isNewHtml(html)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask =
                                new StreamInfoTask(new Audio533344_StreamInfoListener(this, item));
                        pendingTask = streamInfoTask;
                        // The task receives the stream URI as its only argument.
                        streamInfoTask.execute(new String[]{html});
                    } else {
                        TrackInfo trackInfo = TrackInfo.empty();
                        showTrackInfo(item, trackInfo);
                    }
                } else {
                    String filename = item.uri;

                    pendingItem = item;

                    Audio533344_TrackInfoCallback listener = new Audio533344_TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor and other items through their URI,
                    // each by its own task sharing the same callback.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;

                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder and file name joined by a
                            // slash, e.g. folder "sounds" and file "meow.mp3" give
                            // "sounds/meow.mp3"; with no playlist or an empty folder the file name
                            // is used alone.
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // runnable for the item is posted in place of a task result.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio533344_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset items are fetched from their URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{filename});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so an error runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Audio533344_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the current repeat mode in the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry matching the stored mode; OFF and any other value both
        // check the off entry.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int idToCheck;
                switch (mode) {
                    case ONE_TRACK: {
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        idToCheck = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem itemToCheck = subMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu.
     *
     * @param menu The options menu where you place items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // If the Share button should be enabled, put it on the actionbar.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        // Only dynamic playlists get a refresh action; its item is remembered for the refresh
        // animation, and an animation requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the banner ad once delayed ad loading is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu items.
     *
     * @param item The menu item that was selected
     * @return true if the item was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret stays false for unhandled items so the base class gets them.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                // Saving the position first lets refreshPlaylistView scroll back to it after the
                // expansion.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.share:
                String text = "";
                // With an active player the share text uses its now-playing text, unless that
                // equals the "no track" string, followed by the current item's URI when it can be
                // shared; for now-playing text "Purr" and a shareable item it becomes the
                // listening_to string with "Purr", then a space and the URI.
                if (audioService != null && audioService.isActive()) {
                    // If there's an actual track playing, use that first.
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    // Include a link, if one is available
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    // Without an active player, the playlist's current item is described instead,
                    // when one is selected.
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        // Next, the current track without an active player being used.
                        text = describeTrack(item1);
                    }
                }
                // Falls back to the app name when nothing else produced text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, Branding.getAppName(this, audioSourceId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                ret = true;
                break;
            // The shuffle entries leave ret false, so the base class receives them.
            case R.id.shuffle_mode_off:
            {
                ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                ShuffleMode newMode = ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                ret = true;
                break;
            default:
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Plays the touched item.
     *
     * @param itemIndex Index of the item touched
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a list item.
     *
     * @param menu      the context menu
     * @param itemIndex index of the item
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int itemIndex) {
        // The group id of each entry names the action and the item id carries the track index;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item;
            item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry only appears on devices with a phone radio.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the selected context menu item; the group ID says what to do.
     *
     * @param item the selected menu item
     * @return true if the item was handled here
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index that onCreateItemContextMenu stored; -1 means an entry
        // without a track and goes to the base class.
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        switch (id) {
            case 1: {
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings permission first: with it the
                    // storage permission is checked next, without it the user is asked to grant it
                    // in system settings, carrying the sound type and track index along.
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        ensureStoragePermission(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    // Send a 'check this out' intent.
                    Intent shareIntent = null;
                    // Shares a description of the chosen track, or the app name when the
                    // description is empty, and toasts when there is no playlist or no item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        Branding.getAppName(this, audioSourceId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        selectedItem.trackType.isLiveStream();
                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download the item and play it when it's ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    // Only cacheable, non-live items can be downloaded.
                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next();
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one and share extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        // The play intent carries the track index, player type, playlist id, the
                        // manager's action prefix and the title, so it can start the right track
                        // once the download is done.
                        Intent playIntent = new Intent(
                                "com.cynelia.realcatsoundsoffline.audio.action.PLAY",
                                null, this, AudioService.class
                        );
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio533344_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", title);
                        }
                        // A load request for the saved playlist file travels along as a further
                        // PendingIntent.
                        Intent loadIntent = Audio533344_PlaylistManager.createLoadIntent(this,
                                "Audio533344_playlist.json");
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing is queued and a toast reports the
                        // failure.
                        if (autoplayIntent == null) {
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent with the URI, the autoplay flag and the
                        // PendingIntent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadCache(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                // Download the item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null &&
                        selectedItem.isCacheable() &&
                        !selectedItem.trackType.isLiveStream()) {
                        // A plain download takes the same two routes, with autoplay false and no
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI",
                                    selectedItem.uri
                            );
                            downloadIntent.putExtra(
                                    "com.cynelia.realcatsoundsoffline.extra.AUTOPLAY",
                                    false
                            );

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both groups start playback of the chosen track.
            case 14:
            case 15: {
                playTrack(which);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service plays this playlist and the chosen
                // track is its current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // Pause
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    // Stop
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                break;
            }
            // Resets a track's stored progress to 0; for the track the service is playing,
            // playback is reset first. The list is redrawn only when something changed.
            case 18: {
                boolean droppedSomething = false;
                if (audioService != null && playlist != null) {
                    // If it's the current item of our playlist, release the player first
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(which), 0);
                        }
                        droppedSomething = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(which), 0);
                        droppedSomething = true;
                    }
                    if (droppedSomething) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, by a direct call when the cache service is bound, else by a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra(
                                    "com.cynelia.realcatsoundsoffline.extra.FROM_URI",
                                    selectedItem.uri
                            );
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            // These groups and any unknown group go to the base class.
            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group reports true.
        return true;
    }

    /**
     * Changes the repeat mode and stores it in the preferences.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        // Make sure the service knows about it too
        if (audioService != null) {
            // The mode goes to the service, the playlist and the preferences, so getRepeatMode and
            // later playlist builds see the same value.
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.cynelia.realcatsoundsoffline.SoundBoardActivity",
                MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which getRepeatMode parses back with
                // RepeatMode.valueOf.
                editor.putString(
                        "REPEAT_MODE",
                        newMode.name()
                );
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is reused, so quick taps replace its text instead of queueing toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts playback of the track at the specified index
     *
     * @param trackIndex Index of the track to start playback
     */
    private void playTrack(int trackIndex) {
        // The chosen index becomes the playlist's current track before the playlist is handed to
        // the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up through the adapter; with no adapter, no item or no service,
        // nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            // Play it
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass()
            );
            // The track index also travels in the play intent.
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Force title to reload
            trackTitleView = null;
            // When the service reference survived an onStop but the binding was dropped, the same
            // play intent is used to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The service connection
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder is a ServiceBinder; the service object is taken from the reference it holds.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBarState();

            // When the service already holds a non-empty list with the same identity, the activity
            // adopts that copy so the current track and state match; when the service holds
            // nothing or an empty list, the activity's playlist is handed to it. Without a
            // playlist here, refreshPlaylistView handles auto-play later.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of the playlist.
                        playlist = serviceList;

                        audioService.playerType = 1;
                        audioService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();

                // An explicit start-up track wins over autoPlayPending; the early return still
                // clears autoPlayPending so track 0 is not played as well.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                // autoPlayPending starts playback at track 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the service reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The cache service connection
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache service is taken from the binder's reference the same way as the audio
            // service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // The current cache file is set before the activity's own cache file is merged and
            // deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio533344_cache.dat");
            refreshCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            playlistHolder = null;
            refreshCacheStatus();
        }
    };

    /**
     * Receives messages from the Audio Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for state, now-playing text, position, track change and error
         * broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service plays another playlist are ignored.
            if (!isPlayingOurPlaylist()) {
                return;
            }
            if ("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
                intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);
                // Refresh the list so it shows the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar takes the position extra, 0 when missing, and the time label shows
                // it formatted.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    updateSeekBarState();
                }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if (!"com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
                // The two-part condition above reduces to an ERROR action; TRACK_CHANGED has no
                // effect. A non-null message is shown in the track title view.
                String errorMsg =
                    intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setStatusText(errorMsg);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items up to date with the cached files and the
     * player state.
     */
    final class TrackInfoLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields from the
         * background thread.
         */
        Audio533344 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean changed = false;
            // For each playlist item with a cache record, reconciles the saved and downloaded
            // flags with the files on disk, queues downloads, clears stale playing states and
            // mirrors the live player state, and reports whether anything changed.
            Playlist pl = activity.playlist;
            if (pl != null && activity.audioCacheService != null) {
                // checkFiles gates every file existence check: when it is false, saved items count
                // as missing and downloaded items are reset to NONE.
                boolean checkFiles = CacheSettings.isEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingOurPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the item compared
                    // against.
                    AudioItem serviceItem = playingOurPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A saved item whose file is gone, or whose file is not checked,
                                // is marked not saved.
                                if (cacheItem.saved) {
                                    // Saved item; if its file is gone, mark it as not saved.
                                    if (!(checkFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item with its file present becomes saved, else
                                    // it returns to NONE; either way the list changes.
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE
                                        );
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState teststate = cacheItem.state;
                                // With auto-download enabled, a queued cacheable non-live item is
                                // downloaded; a PLAYING or STREAMING record on an item the service
                                // is not playing is set to STOPPED, e.g. a track left as PLAYING
                                // after the service moved to another list.
                                if (autoQueue && teststate == CacheItem.CacheState.QUEUED) {
                                    // Start the download if the URI is cacheable.
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((teststate == CacheItem.CacheState.PLAYING ||
                                    teststate == CacheItem.CacheState.STREAMING) &&
                                    (!playingOurPlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setItemState(
                                        uri,
                                        CacheItem.CacheState.STOPPED
                                    );
                                    changed = true;
                                }
                            }

                            // Mirror the player state on the item that the service holds.
                            if (playingOurPlaylist && isServiceItem) {
                                // The service's current item gets STREAMING, PLAYING or PAUSED
                                // from the player; when the player is in none of these states the
                                // item is left as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(
                                        uri, newState
                                );
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the saved and downloaded reconciliation runs.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(
                                                uri, true
                                        );
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                uri, CacheItem.CacheState.NONE
                                        );
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The adapter is notified only when the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Each cache broadcast calls refreshCacheStatus.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshCacheStatus();
        }
    }

    /**
     * Receives the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, comparing the service's list with
                // the old playlist; the service is updated when it has no list or the same one.
                boolean updateService =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Use whatever the user has picked.
                RepeatMode mode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The new list is taken from the manager's shared current playlist rather than
                // from the broadcast, and the activity's repeat and shuffle modes are applied to
                // it.
                Playlist aPlaylist = Audio533344_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // Retain previous settings
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // Update view
                    refreshPlaylistView();
                    // Now that the playlist has been loaded, save it
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    updateTitle();
                    updateSeekBarState();
                    refreshCacheStatus();
                }
            } else if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist expired or could not be loaded; expand it instead.
                expandPlaylist();
            } else if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService =
                        (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Use whatever the user has picked.
                RepeatMode mode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // Same as a load, except no save follows here, because the expansion request asked
                // the manager to save afterwards.
                Playlist aPlaylist = Audio533344_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    // Retain previous settings
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    // Update view
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                    refreshCacheStatus();
                }
                // Always stop the animation when the expanding is done
                stopRefreshAnimation();
            } else if (!"com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name that is not a constant; only ERROR_EXPANDING
                // changes anything, by stopping the animation.
                String statusName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist to the service, keeping the current track if the service plays the
     * same list.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service holds a different instance with the same identity, the current
                // track is carried over: the service's index is kept if it still points at the
                // playing item, else the item is looked up in the new list by item and then by
                // URI. Example: index 3 points elsewhere while "Purr" plays, and "Purr" sits at 5
                // in the new list, so the new current index is 5.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service playing a different playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds any list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or the same one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Expands the playlist in the playlist manager, which saves it afterwards.
     */
    private void expandPlaylist() {
        // Asks the manager to expand the playlist from the four resource arrays and save it to the
        // JSON file afterwards; the result arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent(
            "com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio533344_PlaylistManager.class
        );
        // An expander built without addTracks is set as the manager's current playlist, carrying
        // this activity's id, modes and owner class, before the request is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533344/playlist_974294_856181_533344";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio533344_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio533344_track_files
        );
        intent.putExtra(
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio533344_track_titles
        );
        intent.putExtra(
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio533344_track_descriptions
        );
        intent.putExtra(
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio533344_track_types
        );
        intent.putExtra(
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME",
            "Audio533344_playlist.json"
        );

        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Saves the list position to preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; when none is fully visible,
            // RecyclerView.NO_POSITION is replaced by 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            // getPreferences is private to this activity; refreshPlaylistView reads the same
            // "listIndex" key.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gets the preferred repeat mode, from the preferences, the playlist or the service.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.cynelia.realcatsoundsoffline.SoundBoardActivity",
                MODE_PRIVATE
        );
        if (prefs != null) {
            // Unset preferences default to OFF; a stored string that is not a RepeatMode name
            // makes valueOf throw IllegalArgumentException.
            mode = RepeatMode.valueOf(
                prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()
                )
            );
        }
        // The playlist and service fallbacks apply only when no preferences object was returned.
        if (mode == null) {
            if (playlist != null) {
                // Use playlist's current repeat mode
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    // Use service's current repeat mode
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Gets the shuffle mode, which is always sequential here.
     */
    private ShuffleMode getShuffleMode() {
        // Always SEQUENTIAL.
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Refreshes the playlist view.
     */
    private void refreshPlaylistView() {
        // Without the view there is nothing to show.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter _adapter = recyclerView.getAdapter();
        if (_adapter == null) {
            // The first call creates the adapter with the activity as context and as both item
            // listeners; later calls only swap in the playlist.
            AudioListAdapter adapter = new AudioListAdapter(
                this, this, this,
                playlist, R.layout.audio_list_row_audio533344
            );
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) _adapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to the saved list position.
        SharedPreferences prefs;
        int listIndex = 0;
        // The list scrolls back to the row saved by saveListPosition, or to 0.
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start any pending auto-play now that both the playlist and the service are there.
        if (playlist != null && audioService != null) {
            // An explicit start-up track is played only when the service is stopped, or paused on
            // another playlist, so playback of this list is not interrupted; the index is cleared
            // either way.
            if (autoPlayTrackIndex >= 0) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean ourPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The pending start at track 0 uses the same condition.
                if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither request, returns without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Determines if the activity is playing its playlist
     *
     * @return true if the activity is playing its current playlist, or false if it isn't.
     */
    private boolean isPlayingOurPlaylist() {
        // False when either the service or the playlist is missing.
        boolean ourPlaylist = false;
        if (audioService != null && playlist != null) {
            ourPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return ourPlaylist;
    }

    /**
     * Returns true if we have permission to write system settings.
     */
    private boolean canWriteSystemSettings() {
        boolean can = true;
        // Below API level M the write-settings permission comes with installation, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Determines if the device has a phone radio.
     */
    private boolean isPhoneDevice() {
        // Treated as a phone unless the telephony service reports PHONE_TYPE_NONE.
        TelephonyManager tmgr =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a telephony manager, assume it's a phone.
        return tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh action as animated, or remembers to do so once the menu exists.
     */
    private void startRefreshAnimation() {
        // Expands the refresh action view when the menu item exists; otherwise refreshAnimating
        // stays true so onCreateOptionsMenu starts the animation once the menu is built.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        refreshAnimating = startLater;
    }

    /**
     * Stops the animated refresh action.
     */
    private void stopRefreshAnimation() {
        // Collapses the action view when the item exists, and clears the pending flag in both
        // cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Keeps the text for onSaveInstanceState and looks the title view up lazily, since onStop and
     * playTrack reset it to null.
     */
    private void setStatusText(String statusTextText) {
        statusText = statusTextText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusTextText);
        }
    }

    /**
     * Looked up once and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * False for a null or empty name or without a bound cache service; otherwise checks the file
     * at the path the cache service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Each run shows or hides the current time label and flips titleBlinkVisible, so repeated runs
     * make it blink.
     */
    private BlinkController progressTicker =
            new BlinkController(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                if (titleBlinkVisible) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                titleBlinkVisible = !titleBlinkVisible;
                            }
                        }
                    }
            );

    /**
     * Updates the seek bar and the current time every second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        // Shows the service's position; -1 sets the progress to -1 and the label to "0:00". While
        // playing it reposts itself through the seek bar every 1000 ms, so it stops once playback
        // ends.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio533344.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar it falls back to updateSeekBarState.
                updateSeekBarState();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The save intent carries only the file name, so the playlist to save is first set as the
     * manager's shared current playlist; the result arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent(
                "com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.SAVE",
                null, this, Audio533344_PlaylistManager.class
        );
        saveIntent.putExtra(
                "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME",
                "Audio533344_playlist.json"
        );
        Audio533344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * Back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The type and index are stored first so the rationale dialog, the permission result and the
     * settings return can continue the request.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the request goes out only after OK; Cancel or
            // dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio533344.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The result comes back in onRequestPermissionsResult with the same code, 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission already granted, the sound is set at once and the pending
            // state cleared; codes 1, 2 and 3 map to ringtone, notification and alarm.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Opens the system screen for this app's write-settings
                                // permission; 50 identifies the return in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Sets the track at the given index as ringtone, notification or alarm sound.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for ringtones a phone device; each failure toasts and returns.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label; TYPE_NOTIFICATION gives the notification_sound
     * string, and any type other than alarm, ringtone or notification throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Codes 1 to 3 come from ensureStoragePermission; an empty grantResults, as when the request
     * is interrupted, sets nothing. The pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, e.g. title "Purr", artist
     * "Cats", album "Home" and no year give "Purr (Cats, Home)"; a shareable URI follows after a
     * space. Without a title the URI alone is used. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                boolean isRemote = item.hasShareableUri();
                if (isRemote) {
                    String url = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += url;
                }
            }
        }
        String text = getString(R.string.listening_to, nowPlaying);
        return text;
    }

    @Override
    protected void onToolbarSwatchReady(
            final int toolbarSwatchColor, int textColor) {
        // -1 means no swatch colour, so the previous value is kept.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
        }
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res;
        res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = false;
        reachable = themeHelper.isReachable(this, "material");

        return reachable;
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(final View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the playlist to the service first and starts at the playlist's
                    // current index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        intent = new Intent(
                                audioService.getPlayAction(),
                                null, this, audioService.getClass()
                        );
                        intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0)
                        );
                        intent.putExtra(
                                "com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE",
                                1
                        );
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        // Stop
                        intent = new Intent(
                                audioService.getStopAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, prev and next go to the service;
                    // otherwise only the selected track moves and the list is redrawn.
                    if (isPlayingOurPlaylist()) {
                        intent = new Intent(
                                audioService.getPreviousAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                            if (_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.next:
                    // If we aren't playing anything, just select the next track.
                    if (isPlayingOurPlaylist()) {
                        intent = new Intent(
                                audioService.getNextAction(),
                                null, this, audioService.getClass()
                        );
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter _adapter = recyclerView.getAdapter();
                            if (_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(
                                    this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    ShuffleMode newMode;
                    String toastText = null;
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        newMode = ShuffleMode.SHUFFLE;
                        toastText = getString(R.string.audio_shuffle_is_on);
                    } else {
                        newMode = ShuffleMode.SEQUENTIAL;
                        toastText = getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat:
                    RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case ALL_TRACKS: {
                            setRepeatMode(
                                RepeatMode.OFF,
                             getString(R.string.repeat_is_off)
                            );
                            break;
                        }
                        case OFF: {
                            setRepeatMode(
                                RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song)
                            );
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                            break;
                        }
                    }
                    break;
            }
        }
    }
}
