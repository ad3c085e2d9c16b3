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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Implements the row click and row context menu callbacks of AudioListAdapter, plus
 * View.OnClickListener for the transport buttons and the shuffle and repeat indicators; onClick
 * tells them apart by view id.
 */
public class Audio533338 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // static fields
    private static boolean sFlag = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // simple fields
    int brandIndex = -1;
    /**
     * Ringtone type awaiting a permission or settings grant, also used as the permission request
     * code; -1 means no request is in flight.
     */
    private int pendingType = -1;
    /**
     * Playlist position of the row whose sound should be set once permission arrives; -1 means
     * none, and it is reset together with pendingType.
     */
    private int pendingPosition = -1;
    /**
     * Replaced in onStart with the value read from PodcastPreferences, so the initial STREAM value
     * only lasts until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by setRepeatMode and reused, so several taps on the repeat indicator replace
     * the text of one toast instead of queueing a new toast for each tap.
     */
    private Toast toast = null;
    private int savedPositionA = -536870913;
    private int savedPositionB = -536870913;
    /**
     * True only after onServiceConnected for the audio service; with audioBinding it decides
     * whether onStart must bind and whether onStop must unbind.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as a bind to the audio service is requested, before the connection arrives, so
     * onStart does not issue a second bind and onStop still unbinds a pending connection.
     */
    private boolean audioBinding = false;
    /**
     * This flag and the four below gate context menu and options menu entries; all start true, and
     * ringtone additionally requires a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;
    /**
     * Toggled on every run of the blink runnable, so the current time view alternates between
     * hidden and shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity;
     * showTrackInfo and the track info error paths use it to run UI work later.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; onPause compares it with the rotation at that moment
     * to tell a rotation from the user leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, by whichever of the audio connection or refreshList gets to it first.
     */
    private int autoPlayTrack = -1;

    // views and playlist
    protected RecyclerView recycler;
    /**
     * Also used by saveListIndex and refreshList to store and restore the first fully visible row
     * in the activity's preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; it may be swapped for the service's stored instance on
     * connect, or for the manager's loaded playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to find the info text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Looked up lazily from R.id.time_current by setCurrentTimeText and the position broadcast
     * handler.
     */
    private TextView currentTimeView;
    /**
     * Cleared in onStop; the progress updater and the position broadcast handler both skip their
     * work while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setStatusText and set back to null by playTrack and onStop, which forces
     * the next status update to look the view up again.
     */
    private TextView titleView;

    /**
     * Delivers broadcasts only inside this process; all three receivers are registered on it in
     * onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A null receiver field means it is not registered, which keeps onStart from registering twice
     * and onStop from unregistering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop so a reconcile pass does not keep running after the screen
     * stops.
     */
    private SaveCacheTask saveCacheTask;

    /**
     * Taken from the binder in onServiceConnected; it stays set after a disconnect and is only
     * cleared in onDestroy, so callers check it for null rather than audioBound.
     */
    private AudioService audioService;
    private AudioCacheManager cacheManager;
    /**
     * Set when the cache connection arrives and cleared in onStop; most cache actions fall back to
     * starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // track info fields
    int trackInfoScrollY;
    /**
     * Text for the info dialog; filled by showTrackInfo, rendered by onPrepareDialog for dialog 2,
     * and carried across recreation through the saved instance state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; it is set before dialog 3 is shown, read by
     * onPrepareDialog to start the lookup, and cleared when the lookup finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel resets it;
     * onCreate also uses it to choose a zero playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo drops the reference when results arrive.
     */
    BackgroundTask backgroundTask;
    /**
     * Stream URL compared in differsFromLastBad; a match makes the stream lookup show empty info
     * at once. It is volatile, so a write on any thread is visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Last text written to the title view, saved with the instance state and restored in onCreate.
     */
    private String statusText;

    // runnables
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position, moves the seek bar and writes the time text, then re-posts
     * itself on the seek bar every 1000 ms while the service reports playing; once playback stops
     * it simply does not re-post.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    seekBar.setProgress(position);
                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    // keep updating once a second while playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio533338.this.progressUpdater, 1000L);
                }
            }
        }
    };

    // options menu fields
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private boolean playFirstTrack;

    // other fields
    private boolean configChanging;
    private int toolbarColor;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service is taken from its
            // serviceReference, and the null check below covers a reference that yields no
            // service.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioBound = true;

            if (playlist != null) {
                if (audioService != null) {
                    Playlist storedPlaylist = audioService.getPlaylist();
                    // An empty or missing service playlist adopts this screen's playlist with
                    // player type 1 and auto-play off, so nothing starts until a track is chosen.
                    if (storedPlaylist == null || storedPlaylist.size() == 0) {
                        // no playlist: use current one, set service flags
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // if playlists are the same, use stored instance instead
                        if (playlist.isSamePlaylist(storedPlaylist)) {
                            playlist = storedPlaylist;
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(storedPlaylist);
                            }
                        }
                    }

                    // An intent-supplied track wins over playFirstTrack; both are reset after use
                    // so a later reconnect does not replay.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    }
                    else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so
            // commands may still be sent to it.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The current cache file is set before merging, so entries from
            // "Audio533338_cache.dat" are folded into the shared "audio_cache.dat" and the old
            // file is then deleted.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio533338_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Records the request so asynchronous callbacks can finish it, then takes one of three paths:
     * a rationale dialog when the user declined before, a direct permission request, or, with
     * storage permission already granted, setting the sound at once. The ringtone type doubles as
     * the request code, so onRequestPermissionsResult switches on it; for example type 3 comes
     * back as request code 3 and is applied as TYPE_ALARM.
     */
    private void setRingtoneWithPermission(int type, int selItem) {
        pendingType = type;
        pendingPosition = selItem;

        // Checks the external storage write permission; the result decides between asking and
        // applying.
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier refusal, so the user first sees an
            // explanation with OK and Cancel.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // user declined permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        // OK / Cancel
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK
                                        ActivityCompat.requestPermissions(Audio533338.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },

                        // cancelled
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {
                // First request, or one the user asked not to be explained: the system dialog is
                // shown directly.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // we have permission, set the ringtone
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    setRingtone(selItem, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    setRingtone(selItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(selItem, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The request was handled synchronously, so the pending state is cleared straight
            // away.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Builds the share text "Title (artist, album, year)" using only the parts that are present,
     * separated by commas; for title "Purr", album "Home" and no artist or year it yields "Purr
     * (Home)". With no parts it is the bare title, a shareable URI is appended after a space, an
     * untitled item falls back to its URI, and the result is always passed through the
     * listening_to string format.
     */
    private String listeningToText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // The opening bracket is added before knowing whether any part exists; the else
                // branch below replaces the whole string with the plain title when none does.
                itemTitle += " (";

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    if (haveArtist) {
                        itemTitle = itemTitle + artist;
                        if (haveAlbum) {
                            itemTitle = itemTitle + ", " + album;
                            if (haveYear)
                                itemTitle = itemTitle + ", " + year;
                        }
                        else if (haveYear)
                            itemTitle = itemTitle + ", " + year;
                    }
                    else {
                        if (haveAlbum) {
                            itemTitle += album;
                            if (haveYear) {
                                itemTitle += ", " + year;
                            }
                        }
                        else {
                            if (haveYear)
                                itemTitle += year;
                        }
                    }

                    itemTitle += ")";
                }
                else
                    itemTitle = item.title;

                // Only items whose URI is shareable get it appended; others keep the title alone.
                if (item.hasShareableUri())
                    nowPlaying += itemTitle + " " + item.uri;
                else
                    nowPlaying += itemTitle;
            }
            else {
                // Without a title the URI itself is used; with neither, nowPlaying stays empty and
                // the format gets an empty argument.
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the playlist manager service to load "Audio533338_playlist.json", passing the max age
     * in milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long snapshotMaxAge) {
        // start the loading service
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.action.LOAD", null,
                this, Audio533338_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533338_playlist.json");
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", snapshotMaxAge);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row without an adapter
        // position, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id (1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back. The menu
     * is built only for a valid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                // The ringtone entry also requires a phone radio, since hasPhoneService is false
                // on devices whose phone type is NONE.
                if (ringtoneEnabled && hasPhoneService())
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (contextShareEnabled)
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533338_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; if the
        // permission is now granted and a choice is pending, the storage permission step is
        // resumed, otherwise the choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    setRingtoneWithPermission(pendingType, pendingPosition);
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport buttons and the repeat indicator by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands the service this playlist and starts it at the playlist's current
                // index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the playlist's cursor moves and the list is redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(service);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist position and the group id selects the action; an item id of -1
     * goes straight to the superclass. Cases that break without handling still reach the final
     * return true, so the selection counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            // selected an audio track
            int groupId = item.getGroupId();
            switch (groupId) {
                // Settings permission is checked first; without it the user is sent to the system
                // settings screen and the choice waits in pendingType and pendingPosition.
                case 1:     // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;

                case 2:     // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;

                case 3:     // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;

                case 4:    // Share
                    // The share text falls back to the app name from Branding when listeningToText
                    // returns an empty string.
                    if (contextShareEnabled) {
                        Intent msg = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = listeningToText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, Branding.getAppName(this, brandIndex));
                                }

                                msg = new Intent(Intent.ACTION_SEND);
                                msg.setType("text/plain");
                                msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (msg != null) {
                            startActivity(msg);
                            return true;
                        }
                    }
                    break;

                // Both branches store the item and show progress dialog 3; onPrepareDialog then
                // starts the lookup that suits the track type.
                case 6:     // Show info
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // show track info - URL or path
                            if (item2.trackType.isLiveStream()) {
                                pendingTrackItem = item2;
                                showDialog(3);
                            }
                            else {
                                pendingTrackItem = item2;
                                showDialog(3);
                            }
                        }
                    }
                    break;

                // Downloads the track into the cache and plays it once done: a PLAY intent for
                // AudioService with the index, player type, playlist id, manager prefix, title and
                // a nested pending intent that reloads the playlist is wrapped in a PendingIntent
                // that the cache service fires on completion. Live streams and items that cannot
                // be cached skip all of this.
                case 11:    // Play - after downloading file to cache
                    if (playlist != null) {
                        // create PendingIntent for completion of file download
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching, and so replacing, one created for another track, since the
                            // platform treats pending intents with the same code and equal intents
                            // as the same.
                            int requestId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String nowPlaying = trackItem.title;

                            Intent playIntent = new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio533338_PlaylistManager.getActionPrefix());
                            if (nowPlaying != null && !nowPlaying.isEmpty())
                                playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", nowPlaying);

                            Intent loadPlaylistIntent = Audio533338_PlaylistManager.createLoadIntent(this, "Audio533338_playlist.json");
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // started by the cache service once the download is complete
                            PendingIntent downloadCompleteIntent =
                                    PendingIntent.getService(this, requestId, playIntent, 0);

                            if (downloadCompleteIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise the service is started with the URI, an auto-play flag
                                // and the completion intent so it can queue the download itself.
                                if (cacheService != null) {
                                    cacheService.downloadCache(trackItem.uri, false, true, downloadCompleteIntent);
                                }
                                else {
                                    // start the service and let it queue the download
                                    Intent waitIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    waitIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", trackItem.uri);
                                    waitIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true);
                                    waitIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
                                    startService(waitIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        else {
                            // Items that cannot be cached leave the switch and reach the method's
                            // final return true without doing anything.
                            break;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                    break;

                // Saves a cacheable, non-stream track for offline use, either through the bound
                // cache service or by starting it with the URI and auto-play off.
                case 12:    // Save - after downloading file to cache
                    if (playlist != null) {
                        AudioItem element = playlist.getItem(itemId);
                        if (element != null && element.isCacheable() && !element.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(element.uri);
                            }
                            else {
                                // start the service and let it queue the download
                                Intent assignIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                assignIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", element.uri);
                                assignIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
                                startService(assignIntent);
                            }

                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the switch falls through to
                // the final return true.
                case 13:    // Set to not saved
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Deletes the cached copy directly when bound, otherwise by starting the cache
                // service with a DELETE action and the URI.
                case 19:    // Delete from cache
                    if (playlist != null) {
                        AudioItem element2 = playlist.getItem(itemId);
                        if (element2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(element2.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", element2.uri);
                                startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;

                case 14:    // Play
                case 15:    // Play streaming
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and Stop act only when the service holds this playlist and the chosen row
                // is its current index; other rows are left alone.
                case 16:    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(service);

                            return true;
                        }
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        if (playingCurrentPlaylist) {
                            // check if current playing track
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(service);

                            return true;
                        }
                    }
                    break;

                // Cancel resets playback when the row is the one playing and zeroes the row's
                // download progress in the cache, then redraws the list if either happened.
                case 18:    // Cancel
                    if (audioService != null && playlist != null) {
                        boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId);
                        boolean changed = false;
                        if (playingCurrentPlaylist) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }

                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);

                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter2 = recycler.getAdapter();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio533338_activity_title);

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // brand index
        if (brandIndex == -1)
            brandIndex = Branding.getIndex(this);

        // restore saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent fromCallingIntent = getIntent();
        if (fromCallingIntent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = fromCallingIntent.getIntExtra("AutoPlayTrack", -1);
            fromCallingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // see if playlist is being loaded or expanded by a service
        if (!Audio533338_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment stores the expandable check in playlistExpandable and tests it in the
            // same step.
            if (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio533338_track_types, R.array.Audio533338_track_files)) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so both ways of building the playlist
                // produce the same playlist id.
                expander.id = "Audio533338/playlist_974294_856181_533338";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio533338_track_files,
                        R.array.Audio533338_track_titles, R.array.Audio533338_track_descriptions,
                        R.array.Audio533338_track_types);
                tracks.source = Playlist.PlaylistSource.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation they come from the saved state, and progress is shown only while an
            // expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio533338_track_types, R.array.Audio533338_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio533338_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The starting rotation is kept for the check in onPause.
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and resets showingTrackInfo on OK or cancel; dialog 3 is the
        // indeterminate progress shown while info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the lookup, drops the pending item and
                        // removes the dialog so the next showDialog(3) builds a fresh one and runs
                        // onPrepareDialog again.
                        if (backgroundTask != null) {
                            backgroundTask.cancel(true);
                            backgroundTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // Share is pinned to the action bar with its icon when enabled and removed from the menu
        // otherwise.
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request that arrived
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops playback when the activity is really finishing; configChanging is set during
        // recreation so rotation keeps the sound playing.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(service);
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.share: {
                String nowPlaying = "";

                // With an active service the share text uses its now-playing text, skipping the
                // no_track placeholder, and appends the current item's shareable URI after a
                // space. For example a playing titled track with a shareable URI gives the
                // listening_to text followed by " " and the URI.
                if (audioService != null && audioService.isActive()) {
                    String picked = audioService.getNowPlayingText();
                    if (picked != null && picked.length() > 0) {
                        if (!picked.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, picked);
                        }
                    }

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        if (currentAudioItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0)
                                nowPlaying += " ";

                            nowPlaying += currentAudioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int activeItem = playlist.getCurrentIndex();
                    if (activeItem != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlaying = listeningToText(audioItem);
                    }
                }

                // Every path ends with some text, falling back to the app name for the branding
                // index.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, Branding.getAppName(this, brandIndex));
                }

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(msg);

                done = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                done = true;
                break;

            // Options menu repeat choices apply the mode silently, with a null message, and only
            // when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
        }

        // Items not handled here, including the shuffle entries, are passed to the superclass.
        if (!done) {
            return super.onOptionsItemSelected(item) != false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop playback when leaving, unless only the screen rotation changed
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
            }
        }

        // The scroll position is saved on every pause, and configChanging is reset so a later real
        // exit stops playback.
        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 each optional section (artist, album, year, stream stats, description)
        // shows its heading, divider and text only when its string is non-empty and is hidden with
        // GONE otherwise; the title falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out the
                                // description; scrolling before layout would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingTrackItem != null) {
                // make a local copy of pendingTrackItem
                AudioItem trackItem = pendingTrackItem;

                if (trackItem.trackType.isLiveStream()) {
                    // for a stream, skip the metadata lookup if this URL is known to have no info
                    if (differsFromLastBad(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackCallbackAdapter handler = new TrackCallbackAdapter(this, trackItem);
                        backgroundTask = new StreamInfoTask(handler);
                        ((StreamInfoTask)backgroundTask).execute(trackItem.uri);
                    }

                    // we already *know* there's no info to retrieve for this stream, so show empty set of metadata
                    else {
                        showTrackInfo(trackItem, TrackInfo.empty());
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoResultHandler handler = new TrackInfoResultHandler(this, trackItem);

                    // Assets are opened as file descriptors and handed to the task; openFd throws
                    // IOException for compressed assets, and then the pending state is cleared and
                    // TrackInfoApplyRunnable is posted.
                    if (trackItem.isAsset()) {
                        // item is a local asset file
                        backgroundTask = new AssetInfoTask(handler);

                        try {
                            // openFd throws an IOException on compressed asset files

                            // pass a file descriptor on this file to the task
                            String path = trackItem.uri;
                            // A non-empty playlist folder is prefixed to the asset path, so folder
                            // "sounds" and uri "meow.mp3" give "sounds/meow.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            ((AssetInfoTask)backgroundTask).execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            backgroundTask = null;
                            pendingTrackItem = null;
                            if (this.handler != null)
                                this.handler.post(new TrackInfoApplyRunnable(this, trackItem));
                        }
                    }
                    // item is a *remote* audio file
                    else {
                        backgroundTask = new RemoteInfoTask(handler);
                        ((RemoteInfoTask) backgroundTask).execute(trackItem.uri);
                    }
                }
            }
            else {
                // Dialog 3 shown with no pending item posts TrackInfoErrorRunnable.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry that matches the stored mode, defaulting to the OFF
        // entry when the mode is OFF.
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkSubmenuItem = submenu.findItem(checkItem);
                if (checkSubmenuItem != null) {
                    checkSubmenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type passed to requestPermissions; code 3 is mapped to
        // TYPE_ALARM. A refusal does nothing, and the pending state is cleared for every code,
        // including ones passed to the superclass.
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-synced: an EXPANDED status expands again and a SAVED
        // status reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio533338_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called while the activity is being recreated for a configuration change, between onStop
        // and onDestroy, so onDestroy and onUserLeaveHint see the flag and keep playback running.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved so onCreate can restore it and onPrepareDialog can rerun the
        // lookup in the new instance.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is kept and not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound through a START action on SoundboardService, at most once
        // until onStop unbinds it; BIND_AUTO_CREATE creates the service if needed.
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent service = new Intent("com.cynelia.realcatsoundsoffline.soundboard.action.START", null, this,
                    SoundboardService.class);
            service.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // register receivers
        if (audioReceiver == null) {
            // Receives playback state, now-playing text, position, track and error broadcasts from
            // the audio service.
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Receives the result broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Receives load, save, expand and error results from the playlist manager.
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio533338_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (saveCacheTask != null) {
            saveCacheTask.cancel(true);
            saveCacheTask = null;
        }

        // Unbinds whether the connection arrived or is still pending, then resets both flags so
        // the next onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int status) {
        // -1 leaves the previous toolbar colour in place.
        if (color != -1)
            toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint() {
        // Fires when the user leaves by choice, such as pressing Home, and stops playback unless a
        // configuration change is under way.
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(service);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean differsFromLastBad(String url) {
        // False for a null URL, so a stream without a URL never starts a metadata lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // From API 23 modifying system settings needs a separate user grant; earlier versions are
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only a phone type of NONE reports
        // no phone.
        return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built with the shared id, the current repeat and shuffle modes and this
     * class as owner through the manager's static setter, then starts an EXPAND with the four
     * track resource array ids and a flag to save to "Audio533338_playlist.json" afterwards. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown meanwhile.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio533338_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio533338/playlist_974294_856181_533338";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio533338_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533338_track_files);
        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533338_track_titles);
        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533338_track_descriptions);
        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533338_track_types);

        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533338_playlist.json");
        expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first call and otherwise only swaps its playlist, scrolls to the
     * saved row, and then handles auto-play. A requested track plays only when the service is
     * stopped, or paused on another playlist, and autoPlayTrack is consumed either way; with
     * nothing to auto-play the method returns without touching playFirstTrack.
     */
    private void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            final AudioListAdapter dataAdapter = new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio533338);
            recycler.setAdapter(dataAdapter);
        }
        else {
            // just update the adapter's playlist
            AudioListAdapter dataAdapter = (AudioListAdapter)recycler.getAdapter();
            if (dataAdapter != null)
                dataAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row 0 is used when no index was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstTrack) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                if ( audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist) ) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Reads the mode name stored by setRepeatMode, defaulting to OFF; Enum.valueOf throws
     * IllegalArgumentException for a name that matches no mode. The playlist and service fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Starts from SEQUENTIAL, so SEQUENTIAL is what every call returns; the playlist and service
     * fallbacks apply only to a null start.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the choice and asks for confirmation; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult uses to resume, while Cancel or
     * dismissing drops the choice.
     */
    private void requestWriteSettings(int type, int selItem) {
        pendingType = type;
        pendingPosition = selItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            // OK / Cancel
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // OK
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
                            startActivityForResult(intent, 50);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },

            // cancelled
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void saveListIndex() {
        if (layoutManager == null)
            return;

        // -1 means no row is completely visible, for example an empty list, and is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // commit writes synchronously, so the value is on disk before the activity goes
                // on.
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether or not it is actually playing;
     * both the service and a playlist must exist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }

        return false;
    }

    /**
     * Hands the playlist to the manager's static slot before starting the SAVE command, so it is
     * in place when the service runs the command; the result comes back as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylistToFile() {
        // start the saving service
        Intent saveIntent = new Intent("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.action.SAVE", null,
                this, Audio533338_PlaylistManager.class);
        saveIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533338_playlist.json");

        // pass the playlist to be saved to the manager
        Audio533338_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    private void setStatusText(String messageOrTitle) {
        // The text is kept even when the view cannot be found, so it is still saved and restored.
        statusText = messageOrTitle;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(messageOrTitle);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Moves the playlist's cursor, then looks the item up through the adapter and, when the
     * service exists, starts the PLAY action at that index with auto-play off. Without an adapter
     * item or a service, only the cursor moves.
     */
    private void playTrack(int position) {
        int selection = position;

        // store position in current playlist
        if (playlist != null)
            playlist.setCurrentIndex(selection);

        // get the selected item from the adapter
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(selection) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);

                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", position);
                startService(service);

                // Forces the next status update to look the title view up again.
                titleView = null;

                // If the service dropped its binding, the same play intent is used to bind again.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, persists its name in the shared soundboard
     * preferences that getRepeatMode reads, and shows the message in the reused toast when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    private void setRingtone(final int selItem, final int type) {
        // Requires mounted external storage, a playlist, a valid row and a non-stream track; the
        // ringtone type also needs a phone radio. Each failing check shows its own toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(selItem))
                    audioItem = playlist.getItem(selItem);

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder for the asset
                        // path, and the type, and reports through the broadcasts that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted and any other value throws, which is
        // why callers turn group 3 into TYPE_ALARM before passing a type here.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap: the progress dialog is removed,
     * the title and stream stats text are built, and dialog 2 is shown. Info that is null or the
     * same reference as TrackInfo.empty() leaves the stats text empty.
     */
    void showTrackInfo(AudioItem trackItem, TrackInfo info) {
        backgroundTask = null;
        pendingTrackItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            final TrackInfo trackInfo = info;
            final AudioItem item = trackItem;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the dialog
                    removeDialog(3);

                    String trackText;
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackText = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        // A stream title is shown under the item title after a blank line, so
                        // "Radio" with stream title "Song" becomes "Radio", two line separators,
                        // then "Song".
                        if (trackInfo.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the online text; four lines of listener and
                        // bitrate figures follow, each on its own line.
                        trackText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    trackInfoShoutcast = trackText;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback state, off the
     * main thread, and redraws the list when anything changed. The activity field must be set
     * before execute, since doInBackground reads it.
     */
    final class SaveCacheTask extends AsyncTask<Object, Integer, Object> {
        // instance fields
        Audio533338 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean notify = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            else {
                // When the first setting is on, the file's existence decides the outcome; when it
                // is off, files are treated as missing.
                boolean cleanOnlyUnplayed = CacheSettings.isEnabled();
                boolean resumeOnLaunch = CacheSettings.isAutoDownloadEnabled();
                boolean isRunning = activity.audioService != null;
                boolean isCurrentPlaylist = isRunning;

                if (isRunning) {
                    isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                }

                AudioItem currentTrack = null;
                if (isRunning)
                    currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop stops early when the task is cancelled.
                for (int i = 0; i < count && !this.isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrentTrack = isRunning && item.isSameTrack(currentTrack);

                        if (activity.cacheService.containsItem(uri)) {
                            CacheItem ci = activity.cacheService.getCacheItem(uri);

                            // A saved entry whose file is not confirmed loses its saved flag; a
                            // downloaded entry becomes saved when its file exists and goes back to
                            // NONE otherwise.
                            if (ci.saved) {
                                boolean assumeFileExists = false;

                                if (cleanOnlyUnplayed) {
                                    assumeFileExists = activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(ci.fileName))).exists();
                                }

                                if (!assumeFileExists) {
                                    activity.cacheService.setItemSaved(uri, false);
                                    notify = true;
                                }
                            }
                            else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean assumeFileExists = false;

                                if (cleanOnlyUnplayed) {
                                    assumeFileExists = activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getCachePath(ci.fileName))).exists();
                                }

                                if (assumeFileExists) {
                                    activity.cacheService.setItemSaved(uri, true);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                notify = true;
                            }

                            // queued downloads and stale play states are only handled while the service runs
                            if (isRunning) {
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are resumed only when the second setting is on
                                // and the item is cacheable and not a stream.
                                if (resumeOnLaunch && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        notify = true;
                                    }
                                }
                            }
                        }

                        // The current track's row gets STREAMING, PLAYING or PAUSED from the
                        // service's state.
                        if (isCurrentTrack && isCurrentPlaylist) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }

                                notify = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(notify);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // calling task may have been cancelled while asynchronous work was completing; if so, do nothing
            if (!this.isCancelled()) {
                Boolean notify = (Boolean)result;
                if (notify) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist; state changes redraw the
     * list, position changes move the seek bar and time text, and errors replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // if the service is not using this Playlist, do nothing
            if (!isPlayingCurrentPlaylist())
                return;

            String action = intent.getAction();

            if ("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                // refresh the adapter
                String state = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
                int playerType = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // move the seek bar
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int pos = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(pos));
                    }
                }
            }
            else if ("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
                if (msg != null)
                    setStatusText(msg);
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one,
     * keeping the current repeat and shuffle modes, and is handed to the service; NOT_LOADED
     * starts an expansion, and an expanding error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // called when a PlaylistManager load, expand or save completes or fails
            String action = intent.getAction();

            if ("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it reflects whether the service
                // held the old playlist or none.
                boolean serviceHasSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio533338_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // hand the new playlist to the service
                    syncService:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.isDebugEnabled();

                            if (!servicePlaylist.isSameInstance(playlist)) {
                                // a different playlist: leave the service alone
                                if (!servicePlaylist.isSamePlaylist(playlist))
                                    break syncService;

                                // same tracks: keep the service's current track
                                int track = servicePlaylist.getCurrentIndex();
                                if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null) {
                                        track = playlist.indexOf(audioItem);
                                        if (track == -1) {
                                            track = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    else
                                        track = -1;
                                }

                                if (playlist.isValidIndex(track)) {
                                    playlist.setCurrentIndex(track);
                                }
                            }

                            // The new playlist takes the service's playback state so the list
                            // shows what is playing.
                            playlist.playbackState = audioService.getPlaybackState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    refreshList();

                    // A freshly loaded playlist is written back to the file.
                    savePlaylistToFile();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio533338_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // hand the new playlist to the service
                    syncService:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                            Playlist.isDebugEnabled();

                            if (!servicePlaylist.isSameInstance(playlist)) {
                                // a different playlist: leave the service alone
                                if (!servicePlaylist.isSamePlaylist(playlist))
                                    break syncService;

                                // same tracks: keep the service's current track
                                int track = servicePlaylist.getCurrentIndex();
                                if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null) {
                                        track = playlist.indexOf(audioItem);
                                        if (track == -1) {
                                            track = playlist.indexOfUri(audioItem.uri);
                                        }
                                    }
                                    else
                                        track = -1;
                                }

                                if (playlist.isValidIndex(track)) {
                                    playlist.setCurrentIndex(track);
                                }
                            }

                            playlist.playbackState = audioService.getPlaybackState();
                        }

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    // Unlike the loaded case, no save follows, since the expand request already
                    // asked the manager to save after expanding.
                    refreshList();

                    if (serviceHasSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // The refresh progress ends whether or not a playlist was delivered.
                stopRefreshProgress();
            }
            else if ("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            }
            else if ("com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that matches
                    // no PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Collapses the refresh action view if the menu exists and drops any deferred request to show
     * it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * Shows progress at once when the refresh item exists; otherwise it records the request and
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }
}
