/*
 * Shows one fixed set of audio tracks in a RecyclerView and forwards play, pause, stop and
 * seek-related commands as intents to a bound AudioService, while a bound AudioCacheService tracks
 * which tracks are downloaded. The playlist is either built directly from resource arrays or, when
 * it can be expanded, loaded, expanded and saved by Audio533354_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. A per-track context menu sets a track
 * as ringtone, notification or alarm sound through a chain of write-settings and storage
 * permission steps, shares it, or manages its cache entry. Track details are fetched by background
 * tasks and shown in a managed dialog. onStart binds both services and registers three receivers,
 * and onStop undoes all of it, so the service references may be null between those calls.
 */
package com.cynelia.realcatsoundsoffline;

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

import java.io.File;
import java.io.IOException;

public class Audio533354 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Playlist file name passed to the playlist manager in load, save and expand requests, and in
     * the load intent attached to cached-playback requests, so all of them read and write the same
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio533354_playlist.json";
    /**
     * Index file the cache service is told to use as soon as the cache connection is made.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";
    /**
     * Joined with "533354" to form the playlist id in both onCreate and expandPlaylist, so the
     * directly built playlist and the expanded one get the same id.
     */
    private static final String AUDIO_RES_PREFIX = "Audio533354/playlist_974294_856181_";
    /**
     * With "_cache.dat" appended, names a cache file that the cache service is asked to merge and
     * delete on connect.
     */
    private static final String CACHE_PREFIX = "Audio533354";
    /**
     * Instance-state keys. onSaveInstanceState writes with these constants, but onCreate reads
     * with string literals of the same text, so renaming a value here means changing the matching
     * literal in onCreate too.
     */
    private static final String KEY_LAST_BAD = "LastBad7Html";
    private static final String KEY_GETTING = "GettingTrackInfo";
    private static final String KEY_PLAYLIST = "PlaylistIsExpandable";
    private static final String KEY_REFRESH = "NeedRefreshAction";
    private static final String KEY_SHOWING = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_SCROLL = "TrackInfoScrollY";
    private static final String KEY_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_STATUS = "StatusText";

    /**
     * The repeat mode is stored under this key as an enum constant name, in the shared preferences
     * file named PREFS_NAME, and getRepeatMode parses it back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.cynelia.realcatsoundsoffline." + "SoundBoardActivity";

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sEnabled = true;

    private String statusText;
    /**
     * -1 means the branding index has not been looked up yet; onCreate fills it from
     * Branding.getIndex.
     */
    int appNameId = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry one ringtone request (code 1 ringtone, 2
     * notification, 3 alarm) across permission dialogs, the system settings screen and activity
     * results; -1 in either field means nothing is pending, and each outcome resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private int defaultPosition = -0x20000001;
    private int defaultDuration = -0x20000001;
    private int toolbarColor;
    /**
     * Rotation recorded in onCreate; onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared in
     * onPause, so onUserLeaveHint and onDestroy do not stop playback during that recreation.
     */
    private boolean activityRetained;
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is written by showTrackInfo, read by onPrepareDialog
     * and saved across recreation so a visible dialog can be rebuilt with the same text and scroll
     * position.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose details are being fetched and the task doing it. A non-null pendingItem is saved
     * into instance state, so after recreation onCreate treats the fetch as still pending.
     */
    AudioItem pendingItem;
    BackgroundTask pendingTask;
    /**
     * URI compared by isNewBadHtml; a live-stream lookup only runs when the stream URI differs
     * from this value. It is volatile because it is read from callbacks that may run off the main
     * thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * serviceStarting is set as soon as bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    /**
     * The refresh menu item shows progress as an expanded action view. When progress has to show
     * before the menu exists, progressStarted stays true and onCreateOptionsMenu expands the item
     * once it is created.
     */
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressStarted;
    /**
     * Auto-play requests. autoPlayTrack comes from the "AutoPlayTrack" intent extra and is
     * consumed by whichever of refreshList or onServiceConnected first has both a playlist and a
     * bound service.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo uses it to move dialog work back onto that thread.
     */
    private final Handler handler = new Handler();
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheManager pendingCache;
    private LocalBroadcastManager localBroadcastManager;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Each run applies the current blinkVisible value and then flips it, so successive runs
     * alternate the elapsed-time view between visible and invisible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while the service is playing.
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service still goes to the seek bar, but the label
                    // shows "0:00". The runnable reposts itself only while the service reports
                    // playing, so the one-second loop ends on its own when playback stops or
                    // pauses.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio533354.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities, taken from a string-array resource for the
        // base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * The clicked item's id carries the track index and its group id selects the action. Item id
     * -1 goes straight to the base class. Any case whose checks fail breaks out to the final
     * return true, so the click counts as handled even when nothing happened.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();
        switch (group) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                this.playTrack(trackIndex);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Shares the formatted track title as plain text. When that title is empty, the
            // app-name "listening to" text is shared instead; when no item can be found, a toast
            // explains and nothing is shared.
            case 4: {
                if (!this.canShare) break;
                String shareText = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = this.formatTrackTitle(audioItem);
                        shareText = (title.length() == 0) ? this.getString(R.string.listening_to, Branding.getAppName(this, this.appNameId)) : title;
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareText == null) break;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                return true;
            }
            // Groups 3, 2 and 1 (alarm, notification, ringtone) reuse the group number as the
            // permission request code, which requestRingtonePermission and
            // onRequestPermissionsResult map to a RingtoneManager type. When write-settings access
            // is missing, the request first goes through the system settings screen.
            case 3: {
                if (!this.canAlarm) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(3, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(3, trackIndex);
                }
                return true;
            }
            case 2: {
                if (!this.canNotification) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(2, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(2, trackIndex);
                }
                return true;
            }
            case 1: {
                if (!this.canRingtone) break;
                if (this.canWriteSettings()) {
                    this.requestRingtonePermission(1, trackIndex);
                } else {
                    this.requestWriteSettingsPermission(1, trackIndex);
                }
                return true;
            }
            case 18: {
                if (this.audioService == null || this.playlist == null) break;
                // otherTrack is true when the service is not on this track, and then only the
                // cached progress is reset. For the current track, playback is stopped first. The
                // list is redrawn only if something was reset.
                boolean otherTrack = !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex);
                boolean reset = false;
                if (!otherTrack) {
                    // Before resetting, the service is set to player type 1 with auto-play off, so
                    // the reset does not move playback on to another track.
                    this.audioService.playerType = 1;
                    this.audioService.setAutoPlay(false);
                    this.audioService.resetPlayback();
                    if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                    }
                    reset = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                    reset = true;
                }
                if (!reset) break;
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
            case 17: {
                // Groups 17 (stop) and 16 (pause) only act when the service is on this playlist
                // and this exact track; the command goes through startService with the service's
                // own action string, not a direct method call.
                if (this.audioService == null || this.playlist == null) break;
                boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                if (!current) break;
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 16: {
                if (this.audioService == null || this.playlist == null) break;
                boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                if (!current) break;
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Group 13 cancels a download for the item's URI, but only while the cache service is
            // bound.
            case 13: {
                AudioItem audioItem;
                if (this.playlist == null || this.cacheService == null || (audioItem = this.playlist.getItem(trackIndex)) == null) break;
                this.cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Group 12 downloads a cacheable, non-live track without playing it. When the cache
            // service is not bound, the same request is sent by starting the service with the
            // DOWNLOAD action and AUTOPLAY false.
            case 12: {
                AudioItem audioItem;
                if (this.playlist == null || (audioItem = this.playlist.getItem(trackIndex)) == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) break;
                if (this.cacheService != null) {
                    this.cacheService.downloadFile(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Group 11 downloads a track and then plays it. A PLAY intent for this track is
            // wrapped in a PendingIntent that the cache service fires when the download finishes,
            // and a second PendingIntent lets the player reload the playlist from
            // PLAYLIST_FILENAME.
            case 11: {
                AudioItem audioItem;
                if (this.playlist == null || (audioItem = this.playlist.getItem(trackIndex)) == null || !audioItem.isCacheable() || audioItem.trackType.isLiveStream()) break;
                // Each PendingIntent gets a fresh request code. PendingIntent identity ignores
                // extras, and flags 0 return an existing matching PendingIntent with its old
                // extras, so reusing a code could replay an earlier track's index.
                int requestCode = IdGenerator.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent intent = new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                if (playlist != null) {
                    intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", playlist.id);
                }
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533354_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", title);
                }
                Intent loadIntent = Audio533354_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                // The cache service is called directly when bound; otherwise it is started with
                // the DOWNLOAD intent, and AUTOPLAY true with AUTOPLAY_INTENT carries the same
                // play request.
                if (pendingIntent != null) {
                    if (this.cacheService != null) {
                        this.cacheService.downloadCache(audioItem.uri, false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                        this.startService(downloadIntent);
                    }
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // Group 19 deletes the cached copy, either directly or, when the cache service is not
            // bound, through a DELETE intent.
            case 19: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) break;
                if (this.cacheService != null) {
                    this.cacheService.deleteCache(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            // Group 6 only records the item and shows the progress dialog; the fetch itself starts
            // in onPrepareDialog, which runs every time that dialog is shown.
            case 6: {
                if (this.playlist == null) break;
                AudioItem audioItem = this.playlist.getItem(trackIndex);
                if (audioItem == null) break;
                audioItem.trackType.isLiveStream();
                this.pendingItem = audioItem;
                this.showDialog(DIALOG_GET_TRACK_INFO);
                return true;
            }
        }
        return true;
    }
    /**
     * Managed dialogs are built once per id until removeDialog. The track-info layout is kept in
     * trackInfoView so onPrepareDialog can fill it, and both OK and cancel clear showingTrackInfo
     * so a closed dialog is not rebuilt after recreation.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds a fresh one and onPrepareDialog starts a new fetch. With
                // no task running, cancelling leaves pendingItem and the dialog as they are.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
    }
    /**
     * Share is pinned to the action bar or removed from the menu. The refresh item is kept only
     * when the playlist can be expanded, and if progress was asked for before the menu existed, it
     * is shown now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.needRefreshAction) {
            menuItem = menu.findItem(R.id.refresh);
            this.refreshItem = menuItem;
            if (this.progressStarted) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater to the base-class overload with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // Refresh saves the list position first, so refreshList can scroll back after the
            // expanded playlist arrives, and then asks the manager to expand again.
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Share text is built from the service while it is active: the "listening to" text
            // around the now-playing text, unless that text is empty or the no-track string,
            // followed by a space and the URI of the current item when it can be shared. Without
            // an active service, the playlist's current track is formatted instead, and the app
            // name is the last fallback.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatTrackTitle(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, Branding.getAppName(this, this.appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat menu entries persist the mode with no toast (null message) and only count
            // as handled when a playlist exists; otherwise the base class gets the item.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }
    /**
     * Marks the repeat submenu entry matching the stored mode; OFF and any other value map to
     * repeat_mode_off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode repeatMode;
        int checkedId;
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = this.getRepeatMode();
                checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case DIALOG_TRACK_INFO: {
                // Runs only for a dialog that is meant to be visible. Each section (artist, album,
                // year, stream data, description) shows its heading, divider and value only when
                // the text is non-empty, and hides all three otherwise; the title falls back to a
                // "no title" string.
                if (!this.showingTrackInfo || this.trackInfoView == null) return;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        text = this.trackTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setText(this.trackDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current layout pass;
                            // scrolling the view before it is laid out would have nothing to
                            // scroll.
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                return;
            }
            // The fetch starts here, once per dialog display. A live stream is only queried when
            // its URI differs from lastBadHtml; otherwise the dialog is replaced at once using
            // TrackInfo.empty().
            case DIALOG_GET_TRACK_INFO: {
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        final String uri = audioItem.uri;
                        boolean lookUp = this.isNewBadHtml(uri);
                        if (lookUp) {
                            this.pendingItem = audioItem;
                            Audio533354_StreamInfoListener streamInfoCallback = new Audio533354_StreamInfoListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoCallback);
                            this.pendingTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                        } else {
                            this.showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        Audio533354_TrackInfoCallback infoCallback = new Audio533354_TrackInfoCallback(this, audioItem);
                        // Bundled tracks are read from assets, with the playlist folder put in
                        // front when it is set: folder "audio" and URI "track1.mp3" open
                        // "audio/track1.mp3". If opening fails, the pending state is cleared and a
                        // runnable is posted to report the failure for that item.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            this.pendingTask = assetInfoTask;
                            try {
                                String path = audioItem.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetInfoTask.execute(this.getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio533354_TrackInfoRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoCallback);
                            this.pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio533354_TrackInfoErrorRunnable(this));
                }
                return;
            }
        }
    }
    /**
     * Request codes 1 to 3 are the ringtone action codes, so the granted type is applied to
     * pendingTrackIndex. An empty result array, as happens when the request is interrupted, counts
     * as a denial. Pending state is cleared after every result, including codes handed to the base
     * class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    protected boolean isToolbarEnabled() {
        return true;
    }
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    protected boolean isDetailActivity() {
        return false;
    }
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio533354_activity_title);
    }
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Builds "title (details)" from whichever of artist, album and year are present, joined by ",
     * ": title T with artist A and year Y gives "T (A, Y)", and album B alone gives "T (B)". A
     * shareable URI is appended after a space. With no title, the URI alone is used, and the whole
     * result is wrapped in the listening_to format string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    String prefix = title.length() > 0 ? title + " " : title;
                    result = prefix + audioItem.uri;
                } else {
                    result = title;
                }
            } else {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    /**
     * Restores dialog and menu state, then obtains the playlist. If it can be expanded, it is
     * loaded through the manager; if not, it is built directly from the resource arrays and shown.
     * When the manager is already loading or expanding, no new request is made, and on a fresh
     * start only the flags are recomputed and progress is shown for a running expansion.
     */
    public void onCreate(Bundle params) {
        super.onCreate(params);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio533354_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = Branding.getIndex(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo marks a track-info dialog that was showing, or whose fetch was still
        // pending, when state was saved.
        if (params != null) {
            restoringTrackInfo = params.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = params.getString("LastBad7Html");
            this.pendingItem = params.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackTitle = params.getString("TrackInfoTitle");
            this.trackAlbum = params.getString("TrackInfoAlbum");
            this.trackArtist = params.getString("TrackInfoArtist");
            this.trackYear = params.getString("TrackInfoYear");
            this.trackShoutcast = params.getString("TrackInfoShoutcast");
            this.trackDescription = params.getString("TrackInfoDescription");
            this.trackInfoScrollY = params.getInt("TrackInfoScrollY", 0);
            this.statusText = params.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressStarted = params.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = params.getBoolean("NeedRefreshAction");
            this.playlistExpandable = params.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        if (!Audio533354_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533354_track_types, R.array.Audio533354_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Restored dialog state (restoringTrackInfo) selects a max age of zero instead of the
                // normal limit.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 60L * (60 * 24 * 1000) : 0;
                // The normal limit is 60 × 1,440,000 = 86,400,000 ms, the same figure onRestart
                // passes; the manager receives it as MAX_AGE_MILLISECS and answers by broadcast.
                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist comes only from the resource arrays, with the
                // stored repeat and shuffle modes and this class as owner, and is shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = AUDIO_RES_PREFIX + "533354";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio533354_track_files, R.array.Audio533354_track_titles, R.array.Audio533354_track_descriptions, R.array.Audio533354_track_types);
                loadedExpander.source = Playlist.PlaylistSource.MANUAL;
                loadedExpander.shuffleMode = this.getShuffleMode();
                loadedExpander.repeatMode = this.getRepeatMode();
                loadedExpander.ownerClassName = this.getClass().getName();
                this.playlist = loadedExpander.build();
                this.refreshList();
            }
        } else {
            if (params == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio533354_track_types, R.array.Audio533354_track_files);
            }
            if (Audio533354_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Remembers the rotation at creation for the rotation check in onPause.
        Display defDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defDisplay != null) {
            this.displayRotation = defDisplay.getRotation();
        }
    }
    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the key
     * is left out and onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(KEY_GETTING, this.pendingItem);
        }
        outState.putString(KEY_LAST_BAD, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_INFO_SCROLL, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, this.trackTitle);
        outState.putString(KEY_INFO_ALBUM, this.trackAlbum);
        outState.putString(KEY_INFO_ARTIST, this.trackArtist);
        outState.putString(KEY_INFO_YEAR, this.trackYear);
        outState.putString(KEY_INFO_SHOUTCAST, this.trackShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, this.trackDescription);
        outState.putBoolean(KEY_PROGRESS, this.progressStarted);
        outState.putBoolean(KEY_REFRESH, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST, this.playlistExpandable);
        outState.putString(KEY_STATUS, this.statusText);
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onPause() {
        // Playback stops when the activity pauses while playing, unless the display rotation has
        // changed since onCreate. The list position is saved on every pause.
        super.onPause();
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defDisplay != null) {
                int rotation = defDisplay.getRotation();
                // Only stop when the pause is not caused by a rotation.
                if (this.displayRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListIndex();
        this.activityRetained = false;
    }
    @Override
    protected void onRestart() {
        // For expandable playlists, picks up what the manager did while stopped: an EXPANDED
        // status triggers another expansion, and a SAVED status reloads the file with a one-day
        // (86,400,000 ms) maximum age.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio533354_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onStart() {
        // Binds to SoundboardService with its START action and player type 1, unless a bind is
        // already done or in progress. Each receiver is created and registered only while its
        // field is null, so a second onStart without onStop does not register it twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.cynelia.realcatsoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, keeping each bind
        // paired with one unbind.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it, stops
        // the cache reconciliation task, unbinds both services and unregisters all receivers. The
        // cached views are cleared so they are looked up again, and progress is hidden.
        super.onStop();
        if (this.playlistExpandable && !Audio533354_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    /**
     * Called before recreation for a configuration change; the flag keeps onUserLeaveHint and
     * onDestroy from stopping playback.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Leaving the activity by user action stops playback while playing, unless a configuration
     * change is under way.
     */
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }
    protected void onDestroy()
    {
        // Stops playback unless the destruction is part of a configuration change, cancels any
        // track-info fetch and drops references to the item and the service.
        if (this.audioService != null && !this.activityRetained && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                default: {
                    return;
                }
                // Play hands this playlist to the service and starts the playlist's current index,
                // or index 0 when there is no playlist.
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 1;
                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                        this.startService(playIntent);
                        this.getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    return;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                }
                // Previous and next go to the service when it holds this playlist. Otherwise only
                // the local playlist cursor moves, and the list is redrawn to show the new current
                // track.
                case R.id.prev: {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.next: {
                    if (this.isPlayingPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                case R.id.indicator_shuffle: {
                    Object shuffleMode;
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        this.getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                    return;
                }
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // showing a toast for each new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = this.getRepeatMode();
                    switch (mode) {
                        default:
                            return;
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                    }
                }
            }
        }
    }
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access was
     * granted and a request is still pending, it resumes at the storage permission step; otherwise
     * the pending request is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Below API 23 there is no per-app write-settings grant, so access is assumed; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    public void onBackPressed() {
        super.onBackPressed();
    }
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // -1 means no toolbar color was found, so the previous value is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id picks the action in onContextItemSelected, and the item id carries the
        // track index.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry only appears on devices with telephony, matching the check in
            // setAsRingtone.
            if (this.canRingtone && this.isPhoneDevice()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.canNotification) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.canAlarm) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * A missing TelephonyManager counts as a phone; only a reported phone type of NONE marks a
     * device without telephony.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Records the request and then needs storage permission. When it is missing, either a
     * rationale dialog runs first, whose OK asks using the stored code, or permission is requested
     * at once; either way onRequestPermissionsResult finishes the job. When it is already granted,
     * the sound is set immediately and the pending state is cleared.
     */
    private void requestRingtonePermission(int request, int trackIndex) {
        this.permissionRequestCode = request;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                Audio533354.this.permissionRequestCode = -1;
                                Audio533354.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio533354.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio533354.this.permissionRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio533354.this.permissionRequestCode = -1;
                                Audio533354.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio533354.this.permissionRequestCode = -1;
                        Audio533354.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            return;
        }
        switch (request) {
            default: {
                break;
            }
            case 2: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 1: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 3: {
                this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * Explains the need for write-settings access and, on OK, opens this package's system settings
     * page with request code 50; onActivityResult continues from there. Any other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        this.permissionRequestCode = request;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio533354.this.permissionRequestCode = -1;
                        Audio533354.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
                        Audio533354.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio533354.this.permissionRequestCode = -1;
                        Audio533354.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio533354.this.permissionRequestCode = -1;
                Audio533354.this.pendingTrackIndex = -1;
            }
        });
    }
    /**
     * The labeled blocks choose the failure message: breaking out of noStorage reports unmounted
     * external storage for the sound type, and breaking out of noPlaylist reports a missing
     * playlist. Live streams are refused, and ringtones are refused on devices without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        noPlaylist : {
            noStorage : {
                String state = Environment.getExternalStorageState();
                // External storage must be mounted. Otherwise a toast names the sound type that
                // could not be set.
                if (!Environment.MEDIA_MOUNTED.equals(state)) break noStorage;
                if (this.playlist == null) break noPlaylist;
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return;
            }
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int typeNameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(typeNameId);
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
     * own preferences; refreshList scrolls back to it. commit writes synchronously before
     * returning.
     */
    private void saveListIndex() {
        if (this.layoutManager == null) {
            return;
        }
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.commit();
            }
        }
    }
    /**
     * Always yields "soundboard_event".
     */
    private static String getEventName() {
        return ("Soundboard").toLowerCase() + "_event";
    }
    /**
     * Reads the stored enum name, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant. The playlist, service and OFF fallbacks only
     * apply when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            String name = sharedPreferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null
                    ? this.playlist.repeatMode
                    : (this.audioService != null
                    ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            shuffleMode = this.playlist != null
                    ? this.playlist.shuffleMode
                    : (this.audioService != null
                    ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }
    /**
     * Applies the mode to the service, the local playlist and the preferences, so later
     * getRepeatMode calls see it. One Toast is reused, so rapid taps replace its text instead of
     * stacking messages.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    /**
     * Callbacks may deliver results off the main thread, so the dialog work is posted to the
     * handler. Pending state is cleared first so saved state no longer treats the fetch as
     * running. Empty info yields only the item title; otherwise the stream title follows after a
     * blank line and the stream figures fill the stream section. Artist, album and year are always
     * cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio533354.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    String text = "";
                    if (info == null || info == TrackInfo.empty()) {
                        trackTitle = item.title;
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        trackTitle = info.getStreamTitle().length() > 0 ? item.title + lineSep + lineSep + info.getStreamTitle() : item.title;
                        StringBuilder shoutcast = new StringBuilder();
                        // A non-zero status is shown as online and zero as offline; each later
                        // figure goes on its own line using the platform line separator.
                        shoutcast.append(Audio533354.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcast.append(lineSep);
                        shoutcast.append(Audio533354.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcast.append(lineSep);
                        shoutcast.append(Audio533354.this.getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcast.append(lineSep);
                        shoutcast.append(Audio533354.this.getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcast.append(lineSep);
                        shoutcast.append(Audio533354.this.getString(R.string.metadata_bitrate, info.bitrate));
                        text = shoutcast.toString();
                    }
                    trackShoutcast = text;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        alertDialog.show();
    }
    /**
     * With the menu item available, progress shows at once and progressStarted ends false; with no
     * item yet, progressStarted stays true so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        boolean pending = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        this.progressStarted = pending;
    }
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStarted = false;
    }
    /**
     * Gives the manager an initial playlist with this activity's id, modes and owner, then sends
     * the resource array ids so it can expand the tracks and save them to PLAYLIST_FILENAME.
     * Completion arrives as PLAYLIST_EXPANDED and failure as ERROR, both of which hide the
     * progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio533354_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = AUDIO_RES_PREFIX + "533354";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio533354_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533354_track_files);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533354_track_titles);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533354_track_descriptions);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533354_track_types);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver
     * turns into an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.LOAD", null, this, Audio533354_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }
    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static current-playlist slot before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.SAVE", null, this, Audio533354_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio533354_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    /**
     * Null gives false, so no lookup is started for an item without a URI.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    /**
     * Needs the bound cache service to turn a cache file name into a path; an unbound service,
     * null or empty name gives false.
     */
    private boolean isCacheFileAvailable(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
     * to the saved row. A pending auto-play runs only when the service is bound and either
     * stopped, or paused on a different playlist (&& binds tighter than ||). An explicit track
     * request is cleared even if it did not play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter audioListAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio533354);
            this.recyclerView.setAdapter(audioListAdapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.autoPlayFirst) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        } else {
            return;
        }
        this.autoPlayFirst = false;
    }
    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }
    /**
     * Moves the playlist cursor, then needs the adapter's item at that index and a bound service;
     * if either is missing, only the cursor moves. The PLAY intent carries the index, and when the
     * service is not bound yet the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (audioListAdapter != null) {
            item = audioListAdapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.playerType = 1;
        this.audioService.setAutoPlay(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        this.titleView = null;
        if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
    }
    /**
     * The text is kept in statusText so onSaveInstanceState can restore it; the view is looked up
     * lazily because onStop clears it.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder holds a reference to the service. If the service already plays a non-empty
        // playlist with the same identity, the activity adopts that instance to share its
        // position; if the service has no tracks, it gets this playlist. Pending auto-play then
        // runs, with an explicit track taking priority over the first track.
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            if (Audio533354.this.playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio533354.this.playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    Audio533354.this.playTrack(autoPlayTrack);
                    Audio533354.this.autoPlayTrack = -1;
                    Audio533354.this.autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    Audio533354.this.playTrack(0);
                    Audio533354.this.autoPlayFirst = false;
                }
            }
        }
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, sets the cache index file and merges the older prefixed cache file into it.
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile(CACHE_INDEX_FILENAME);
            cacheService.mergeAndDeleteFile(CACHE_PREFIX + "_cache.dat");
        }
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist. A state change redraws
         * the list, a position change updates the seek bar and the elapsed time, and an error
         * message replaces the title text.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio533354.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
                int type = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(position));
                    }
                }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED install the manager's playlist with the stored modes, align it with
         * the service and redraw; LOADED also saves it. NOT_LOADED starts an expansion. An ERROR
         * carrying a status hides progress only for ERROR_EXPANDING; PlaylistStatus.valueOf throws
         * on an unknown status name.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (loaded) {
                // Evaluated before the field is replaced: playlist here still means the activity's
                // old playlist, because the local variable of the same name is declared later. The
                // service gets the new playlist only if it had none or held the old one.
                boolean handOver = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio533354.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533354.this.getShuffleMode();
                Playlist playlist = Audio533354_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533354.this.playlist = playlist;
                    Audio533354.this.playlist.repeatMode = repeatMode;
                    Audio533354.this.playlist.shuffleMode = shuffleMode;
                    this.syncPlaylistFromService(Audio533354.this.playlist);
                    Audio533354.this.refreshList();
                    Audio533354.this.savePlaylist();
                    if (handOver) {
                        audioService.setPlaylist(Audio533354.this.playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio533354.this.expandPlaylist();
            } else if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handOver = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Audio533354.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio533354.this.getShuffleMode();
                Playlist playlist = Audio533354_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio533354.this.playlist = playlist;
                    Audio533354.this.playlist.repeatMode = repeatMode;
                    Audio533354.this.playlist.shuffleMode = shuffleMode;
                    this.syncPlaylistFromService(Audio533354.this.playlist);
                    Audio533354.this.refreshList();
                    if (handOver) {
                        audioService.setPlaylist(Audio533354.this.playlist);
                        audioService.playerType = 1;
                    }
                }
                Audio533354.this.hideRefreshAction();
            } else if (!"com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.ERROR".equals(action) && intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS") != null) {
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS"));
                switch (playlistStatus) {
                    default:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        Audio533354.this.hideRefreshAction();
                        return;
                }
            }
        }

        /**
         * When the service holds another instance of the same playlist, the new playlist takes the
         * service's current track. The service's index is used if it still points at the service's
         * current item; otherwise the item is searched for by object, then by URI. A service on a
         * different playlist is left alone. When the service has no playlist, the new one is
         * handed over directly.
         */
        private void syncPlaylistFromService(Playlist playlist) {
            if (audioService == null || playlist == null) {
                return;
            }
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentPlaylist.isSameInstance(Audio533354.this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // playbackState always takes the service's state once the service has a
                // playlist.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the player's state off the main
     * thread, and redraws the list afterwards if anything changed. doInBackground dereferences
     * activity, so it must be assigned before execute.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio533354 activity;
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        protected final void onCancelled() {
        }
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // Saved records whose file is gone, or whose caching is off, become
                            // unsaved; finished downloads become saved when the file exists and
                            // reset to NONE when it does not.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-live tracks start
                                // downloading; records marked playing or streaming that are not
                                // the service's current track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched in any other
                            // state.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the saved and downloaded reconciliation runs;
                    // playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute unboxes to decide whether to redraw.
            return changed;
        }
    }
}
