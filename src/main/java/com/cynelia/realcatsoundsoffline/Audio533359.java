/*
 * Shows a soundboard list of audio tracks, builds its playlist from resource arrays or through a
 * playlist manager service, and routes playback, caching and ringtone requests to background
 * services. In onStart it binds a playback service and a cache service and registers local
 * broadcast receivers, and onStop undoes each of these. Playlist loads and expansions run in
 * Audio533359_PlaylistManager, and their results come back as broadcasts that replace the shared
 * playlist field, push it to the bound playback service and refresh the adapter. Taps and
 * context-menu choices either call the bound services directly or send intents when a service is
 * not bound. Ringtone requests first pass the write-settings and storage-permission checks, which
 * keep the chosen menu group and row in fields until the user answers. The track-details dialog is
 * filled from fields that survive recreation through the instance state.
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

/**
 * Serves as its own list adapter's row-click and context-menu listener and as the click listener
 * for the transport buttons, so rows and buttons lead back into the same playTrack and
 * service-intent paths.
 */
public class Audio533359 extends AndromoActivity implements AudioListAdapter.ItemClickListener, View.OnClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids for showDialog and removeDialog. DIALOG_GETTING_TAGS is the indeterminate
     * progress dialog, and preparing it is what starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TAGS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // context menu groups; the first three double as permission request codes
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_DETAILS = 6;
    private static final int CONTEXT_MENU_PLAY_DOWNLOAD_TO_CACHE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_AND_RESET = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    // ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    /**
     * The alarm type is 4 while its menu group is 3, so group numbers are never passed to
     * SetRingtoneService directly; setRingtoneWithPermission and onRequestPermissionsResult
     * translate each group to its type.
     */
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Shared by all instances and used only by isParentReachable to decide whether the parent
     * screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private static boolean defaultFlag = true;
    /**
     * -1 means not resolved yet. onCreate fills it from Branding.getIndex, and both share paths
     * pass it to Branding.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Holds the menu group (1 to 3) of a ringtone request while a permission dialog, system prompt
     * or settings screen is pending. -1 means nothing is pending, and every path that ends such a
     * request resets it together with pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * The playlist row whose sound is waiting to become a ringtone, notification or alarm sound.
     * It is read back after the permission result arrives, and -1 means none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by setRepeatMode, so a quick run of repeat-mode changes updates one
     * message instead of queuing several.
     */
    private Toast toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean alarmMenuEnabled;

    private boolean audioCacheBound;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and it is cleared when results are shown.
     */
    BackgroundTask trackInfoTask;
    /**
     * The item whose details are being fetched. It goes into the instance state, so after
     * recreation onCreate restores it and preparing the dialog again restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared against an item's uri in isNewErrorHtml to decide whether a live stream's info is
     * fetched. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;

    /**
     * Both service references are set only in their connection callbacks and cleared in onStop or
     * onDestroy, so every use in this class checks for null first.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Wraps a runnable that flips the current-time label between visible and invisible on each
     * run.
     */
    private BlinkController blinkRunner;

    private int toolbarColor;

    // track information dialog information
    private View trackInfoView;
    /**
     * The track-info dialog's contents live in these fields, not in views, so onPrepareDialog can
     * fill a recreated dialog and onSaveInstanceState can persist them. showingTrackInfo stays
     * true from the moment the dialog is shown until OK or cancel.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * The last status or error text shown in the title view, kept so that onCreate can show it
     * again after recreation.
     */
    private String statusText;

    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true, the first track starts as soon as both a playlist and a bound service exist. The
     * flag is checked by the service connection and by refreshPlaylistAdapter.
     */
    private boolean autoPlayPending;

    private boolean shareActionVisible;
    private boolean timeBlinkOn;

    /**
     * A cache reconciliation task. onStop cancels it and clears the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called, which stops onStart and playTrack from binding twice before the
     * connection arrives. onStop unbinds when either one is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * playlistExpandable says whether the track arrays need the playlist manager.
     * progressStartPending defers the refresh spinner until the menu exists. needRefreshAction
     * decides whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    private boolean progressStartPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which Android calls between onStop and
     * onDestroy during a configuration change. onDestroy and onUserLeaveHint read it to leave
     * playback running across the change, and onPause clears it.
     */
    private boolean retainingConfiguration;
    private Playlist playlist;
    private com.cynelia.realcatsoundsoffline.AudioCacheManager playlistTask;
    /**
     * The "AutoPlayTrack" intent extra, or -1. It is used once, by whichever runs first with both
     * a playlist and a service: onServiceConnected or refreshPlaylistAdapter.
     */
    private int autoPlayTrackIndex;
    /**
     * The display rotation at creation. onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int initialRotation = -1;

    /**
     * These views are looked up lazily on first use. onStop clears trackTitleView and seekBar, so
     * they are found again later.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    /**
     * Builds share text. It starts from the title plus the non-empty artist, album and year in
     * parentheses, joined by ", ". For example, title "Purr", artist "Tom", no album, no year
     * gives "Purr (Tom)", and with album "Live" it gives "Purr (Tom, Live)". A shareable uri is
     * appended after a space. The result is wrapped in the listening_to format string.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // An untitled item falls back to its bare uri with no parentheses. The shareable-uri
            // suffix belongs to the titled branch, so the uri is never added twice.
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    label = audioItem.uri;
                }
            } else {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String s = audioItem.artist;
                if (s != null && s.length() > 0) hasArtist = true;
                s = audioItem.album;
                if (s != null && s.length() > 0) hasAlbum = true;
                s = audioItem.year;
                if (s != null && s.length() > 0) hasYear = true;
                label = title;
                // The parentheses appear only when at least one tag is present. A title with no
                // artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        String artist = audioItem.artist;
                        label += artist;
                        if (hasAlbum) {
                            label += ", ";
                            label += audioItem.album;
                            if (hasYear) {
                                label += ", ";
                                label += audioItem.year;
                            }
                        } else {
                            if (hasYear) {
                                label += ", ";
                                label += audioItem.year;
                            }
                        }
                    } else {
                        // With no artist, the first tag present opens the list without a leading
                        // comma. For example, only a year gives "Title (Y)", and album plus year
                        // gives "Title (Album, Y)".
                        if (!hasAlbum) {
                            if (hasYear) {
                                label += audioItem.year;
                            }
                        } else {
                            label += audioItem.album;
                            if (hasYear) {
                                label += ", ";
                                label += audioItem.year;
                            }
                        }
                    }
                    label += ")";
                }
                // The uri is added to the text only when the item reports a shareable uri.
                if (audioItem.hasShareableUri()) {
                    if (label.length() > 0) label += " ";
                    label += audioItem.uri;
                }
            }
        }
        return com.cynelia.realcatsoundsoffline.Audio533359.this.getString(R.string.listening_to, label);
    }

    /**
     * Ringtone path once write-settings access exists. It records the request, then either asks
     * for storage permission or, if it is already granted, maps the menu group to a ringtone type
     * and starts the service at once. When asking, the request code is the menu group itself, so
     * onRequestPermissionsResult can tell the three kinds apart.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform wants an explanation first, so a confirm dialog runs before the system
            // prompt. Declining or cancelling it clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field as the request code. It still equals
                                // ringtoneType unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(com.cynelia.realcatsoundsoffline.Audio533359.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button id both drop the pending
                            // request, so nothing waits forever.
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission is already granted. Groups map to ringtone types, for example group 3
            // (alarm) to type 4, and any other group does nothing.
            switch (ringtoneType) {
                case CONTEXT_MENU_RINGTONE:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. A file older than
     * maxAgeMillis is treated as stale by the service. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver handles it.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.action.LOAD", null, this, Audio533359_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533359_playlist.json");
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a metadata fetch finishes. It clears the fetch bookkeeping at once, then posts
     * the UI work to the handler so the progress dialog can be swapped for the info dialog on the
     * UI thread whatever thread the caller was on.
     */
    void showTrackInfo(AudioItem audioItem, final TrackInfo trackInfo) {
        final AudioItem item = audioItem;
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TAGS);
                    String newline = System.getProperty("line.separator");
                    // Listener statistics appear only for a real result. A null info or the value
                    // TrackInfo.empty() returns, compared by reference, shows just the title and
                    // hides the stream section.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getStreamTitle().length() > 0) {
                            // A non-empty stream title goes under the item title after a blank
                            // line, made of two line separators.
                            trackInfoTitle = item.title + newline + newline + trackInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The other lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every fetch path, so onPrepareDialog
                    // hides those sections. Only the title, stream block and description come from
                    // the item or the info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top. Only a restored dialog scrolls to a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }

    }
    /**
     * Applies a repeat mode in three places: the bound service, the current playlist, and the
     * REPEAT_MODE preference, which getRepeatMode reads. commit writes synchronously, so the next
     * getRepeatMode call already sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String status = repeatMode.name();
                editor.putString("REPEAT_MODE", status);
                editor.commit();
            }
        }
        // A null or empty message applies the mode silently. The options-menu radio items use
        // that, and the repeat button passes a message.
        if (toastMessage != null && toastMessage.length() > 0 && toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(Audio533359.this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    /**
     * One click listener serves both buttons and tells them apart by the button id. Back or a
     * touch outside goes to the cancel listener instead, so callers clear their pending state on
     * every way of dismissing.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Static because CacheSyncTask calls it from a background thread with an activity reference.
     * It returns false when the cache service is unbound or the file name is null or empty, so
     * such items count as missing.
     */
    private static boolean isCacheFilePresent(Audio533359 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True only for a non-null value that differs from lastErrorHtml, so a null uri never triggers
     * a stream-info fetch.
     */
    private boolean isNewErrorHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastErrorHtml)) result = true;
        return result;
    }

    /**
     * Keeps the text in statusText so it can be saved and shown again after recreation.
     */
    private void showStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }
    /**
     * Needed on API 23 and later before ringtones can be changed. It keeps the request pending and
     * offers to open the system write-settings screen for this package. onActivityResult picks the
     * request up again when the user comes back.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newlyLoaded) {
        // Nothing happens unless a service is bound and a new playlist was given. If the service
        // has no playlist yet, the new one is handed over with no index matching.
        if ((audioService != null) && (newlyLoaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // The same object as the activity's list needs no re-indexing. A different object
                // is accepted only if it holds the same playlist. Otherwise the early return
                // leaves the service on its own list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newlyLoaded)) {
                        return;
                    }
                    int indexh;
                    indexh = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it is valid and still points at the
                    // item the service is playing. If not, that item is searched for in the new
                    // list, first as an item and then by uri.
                    if (indexh == -1 || !AudioItem.isSame(servicePlaylist.getItem(indexh), audioService.getCurrentItem())) {
                        // find the service's current track in the newly loaded playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            indexh = newlyLoaded.indexOf(serviceItem);
                            if (indexh == -1) indexh = newlyLoaded.indexOfUri(serviceItem.uri);
                        } else {
                            indexh = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range is ignored, and the new list
                    // keeps whatever current index it already had.
                    if (newlyLoaded.isValidIndex(indexh)) newlyLoaded.setCurrentIndex(indexh);
                }
                // Copies the service's playback state into the new list, so rows keep showing
                // playing or paused after the swap.
                newlyLoaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newlyLoaded);
            audioService.playerType = 1;
        }
    }

    /**
     * Marks the row as current, then, if the adapter has an item there and the service is bound,
     * hands the playlist to the service and starts it with the play action and track index. If
     * either is missing, only the local current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Class<? extends AudioService> serviceClass = audioService.getClass();
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", index);
            // The service is started as well as bound, so under Android's rules it keeps playing
            // after this activity unbinds in onStop.
            this.startService(playIntent);
            // Dropped so the next status update looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Receives the bound playback service and reconciles playlists. The service's list wins when
     * it matches ours, so its live index and state show in the rows. After that, any pending
     * auto-play request runs now that playTrack can reach the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            Playlist servicePlaylist = null;
            if ((playlist != null) && (audioService != null)) {
                servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes our playlist. A service on a different playlist
                // is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific track requested by the launching intent takes priority over playing
                // from the first track, and each request is cleared once used.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes. audioService stays referenced until onStop or onDestroy
            // clears it, so calls can still reach a service that has disconnected.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, android.os.IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is set to the shared "audio_cache.dat" file, and this screen's own
            // cache file name is passed to mergeAndDeleteFile, each time the binding connects.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio533359_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            // Dropping playlistTask with the binding ties its lifetime to the cache service
            // connection.
            playlistTask = null;
        }}
    ;

    /**
     * Refreshes the seek bar and time label from the service. It reposts itself after 1000 ms only
     * while the service reports playing, so the updates stop by themselves once playback stops or
     * pauses.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means no position is known, so the label shows "0:00" instead of
                    // formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio533359.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs checks in order before handing the track to SetRingtoneService. The order is: external
     * storage mounted, playlist present, valid index, not a live stream, and a phone-capable
     * device for the ringtone type. Each failure shows its own toast, and the outcome broadcasts
     * arrive at SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(final int index, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.trackType.isLiveStream()) {
                        // Only the ringtone type needs a phone. A device without telephony can
                        // still set notification and alarm sounds.
                        if (!isCellularPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                            Toast.makeText(com.cynelia.realcatsoundsoffline.Audio533359.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }  else {
                            Intent intent = new Intent(com.cynelia.realcatsoundsoffline.Audio533359.this, SetRingtoneService.class);
                            intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist folder goes along with the item, presumably so the
                            // service can locate asset-backed tracks under that folder.
                            intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(com.cynelia.realcatsoundsoffline.Audio533359.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(com.cynelia.realcatsoundsoffline.Audio533359.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(com.cynelia.realcatsoundsoffline.Audio533359.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(com.cynelia.realcatsoundsoffline.Audio533359.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Gives the user-facing name for a ringtone type for the error toasts. Any value other than 1,
     * 2 or 4 throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String result = null;

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts an asynchronous rebuild of the playlist from the track resource arrays. An empty
     * playlist skeleton, with fixed id, manual source, current modes and this class as owner, is
     * stored statically in the manager before the EXPAND intent is sent, and the manager is asked
     * to save after expanding. The spinner stays until the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533359_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio533359/playlist_974294_856181_533359";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio533359_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533359_track_files);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533359_track_titles);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533359_track_descriptions);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533359_track_types);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533359_playlist.json");
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds the current playlist to the list. It creates the adapter the first time and otherwise
     * swaps the adapter's playlist. It then scrolls back to the row that saveListIndex stored and
     * runs any pending auto-play once a service is bound.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter takes this activity as item-click, context-menu and context listener,
            // together with the row layout.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio533359));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // 0 is used when nothing was saved, so a first visit starts at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Auto-play therefore runs when the service is stopped,
                // or when it is paused on a different playlist. A service paused on this playlist
                // or still playing is left as it is. The request index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // With no request pending there is nothing to clear, so it returns early.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the stored repeat mode, with OFF as the default. Because getString returns that
     * default when the key is absent, the playlist and service fallbacks apply only when no
     * preferences object is returned. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE);
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under "listIndex" in this activity's private preferences.
     * -1, which means no row is fully visible (an empty list, for example), is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    private void showCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Despite the name, this is true whenever the bound service holds the same playlist as this
     * screen, whether it is playing, paused or stopped. The receivers and transport buttons use it
     * to decide whether the service or the local list cursor should act.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists only from API 23 (M). Earlier versions grant it at install
     * time, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True for any telephony type other than NONE. A missing TelephonyManager is also treated as a
     * phone, which keeps the ringtone option offered.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows its progress. Before onCreateOptionsMenu has
     * run there is no item, so the request is remembered in progressStartPending and applied when
     * the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // the menu is not ready yet; start once it is
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a later menu build does not start a spinner for
        // work that has already finished.
        progressStartPending = false;
    }

    /**
     * Hands the current playlist statically to the manager and asks it to write the JSON file. The
     * PLAYLIST_SAVED broadcast that follows needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.action.SAVE", null, this, Audio533359_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533359_playlist.json");
        Audio533359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the menu-visibility and auto-play defaults. timeBlinkOn starts false, so the first
     * blink run hides the time label and the second shows it again, alternating from then on. The
     * runnable does nothing until currentTimeView has been looked up.
     */
    public Audio533359() {
        super();
        alarmMenuEnabled = true;
        autoPlayTrackIndex = -1;
        shareActionVisible = true;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        shareMenuEnabled = true;
        autoPlayPending = false;
        blinkRunner = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        timeBlinkOn = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio533359_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Reconciles the cache service's records with the cache files on disk and, when a playback
     * service is bound, with the service's live state. It must have its activity field set before
     * execute. It returns whether any record changed, and only then, if not cancelled, redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio533359 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            boolean changed = false;
            // Without both a playlist and a bound cache service it changes nothing and reports
            // false.
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheServiceH = activity.audioCacheService;
                }
            } else {
                // With syncing disabled every file check counts as missing. Saved items then
                // become unsaved, and downloaded ones are reset to NONE.
                boolean syncEnabled = CacheSettings.isEnabled();
                boolean syncOnLeave = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) from onStop ends
                    // the loop early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean match = false;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                // A saved record whose file has gone becomes unsaved. A saved
                                // record whose file exists is left alone and does not count as a
                                // change.
                                if (cacheItem.saved) {
                                    boolean isCacheFilePresent = syncEnabled && Audio533359.isCacheFilePresent(activity, cacheItem.fileName);
                                    if (!isCacheFilePresent) {
                                        activity.audioCacheService.setItemSaved(itemUrl, false);
                                        match = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFilePresent =  syncEnabled && Audio533359.isCacheFilePresent(activity, cacheItem.fileName);
                                    if (isCacheFilePresent) {
                                        activity.audioCacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    match = true;
                                }
                            }
                            if (match) {
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With a service bound, the same file reconciliation runs, followed by the
                    // playback-state fixes below.
                    Playlist serviceList = null;
                    // audioService cannot be null here.
                    serviceList = activity.audioService.getPlaylist();
                    boolean onSamelist = activity.playlist.isSamePlaylist(serviceList);
                    AudioItem serviceItem;
                    // Rows match the service's current item only when the service is on this
                    // playlist. Otherwise a placeholder from AudioItem.empty() is compared
                    // against.
                    if (onSamelist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    if (!changed) {
                        for (int index = 0; index < size && !isCancelled(); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item == null) continue;
                            String itemUrl = item.uri;
                            boolean match = false;
                            boolean isServiceItem = false;
                            isServiceItem = item.isSameTrack(serviceItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.saved) {
                                    boolean isCacheFilePresent = syncEnabled && Audio533359.isCacheFilePresent(activity, cacheItem.fileName);
                                    if (!isCacheFilePresent) {
                                        activity.audioCacheService.setItemSaved(itemUrl, false);
                                        match = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCacheFilePresent =  syncEnabled && Audio533359.isCacheFilePresent(activity, cacheItem.fileName);
                                    if (isCacheFilePresent) {
                                        activity.audioCacheService.setItemSaved(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    match = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued items that are cacheable and
                                // not live streams start downloading. This does not count as a
                                // change.
                                if (syncOnLeave && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!onSamelist || !isServiceItem) {
                                        // reset to stopped
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        match = true;
                                    }
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the record unchanged.
                            if (onSamelist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    match = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    match = true;
                                }

                            }
                            if (match) changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            if (!isCancelled()) {
                Boolean isChanged = (Boolean) param;
                if (isChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * Negative positions, such as a row that has no adapter position, are ignored. Any other tap
     * plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        String analyticsEvent = getAnalyticsEventName();
        String analyticsTitle = getActivityTitleForAnalytics();
    }

    /**
     * Each option uses its action as the menu group and the row position as the item id.
     * onContextItemSelected reads both back, so no other state is needed to know which row was
     * chosen.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone option appears only on phone-capable devices, the same condition
                // setRingtoneFromItem enforces later.
                if (ringtoneMenuEnabled && isCellularPhone()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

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
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if access was granted and a request is pending,
     * the request continues to the storage-permission step. If not, the pending request is
     * dropped. Every other request code goes to the superclass only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts it at the
     * playlist's current index, or at 0 without a playlist. Pause and stop only send the service
     * action. Previous and next act on the service when it is on this playlist and otherwise just
     * move the local cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, serviceClazz);
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                    startService(playIntent);

                    String analyticsEvent = getAnalyticsEventName();
                    String analyticsTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, serviceClazz);
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClazz);
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on another playlist, the local cursor moves without starting
                // playback and the list redraws to show the new current row.
                boolean playing = isPlaylistPlaying();
                if (playing) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, serviceClazz);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio533359.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean playing = isPlaylistPlaying();
                if (playing) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getNextAction(), null, this, serviceClazz);
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio533359.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, storing
                // each step and showing a toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String msgRepeatSong = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msgRepeatSong);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String msgRepeatAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msgRepeatAll);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        String msgRepeatOff = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msgRepeatOff);
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group is the action. An id of -1 or an unknown group
     * goes to the superclass. Every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;

        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int menuGroup = item.getGroupId();
            Intent intent = null;
            switch (menuGroup) {
                case CONTEXT_MENU_RINGTONE:
                    // Each ringtone kind first needs write-settings access, then storage
                    // permission. The first missing one starts a prompt and keeps the request
                    // pending.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String trackLabel = formatTrackLabel(audioItem);
                                // An empty label falls back to the app name in the listening_to
                                // format.
                                if (trackLabel.length() == 0) {
                                    String brandName = Branding.getAppName(this, accentColor);
                                    trackLabel = getString(R.string.listening_to, brandName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_DETAILS:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // Only the item is recorded and the progress dialog shown. The fetch
                            // itself starts in onPrepareDialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TAGS);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly. Otherwise an explicit
                                // DOWNLOAD intent with autoplay off starts the service.
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_DOWNLOAD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Every PendingIntent gets a fresh request code from IdGenerator,
                            // because PendingIntents whose intents differ only in extras would
                            // otherwise match and replace each other.
                            int requestCode = IdGenerator.next();
                            Playlist playlistH = playlist;
                            String itemTitle = "";
                            itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                            if (playlistH != null) {
                                String playlistH2 = playlistH.id;
                                playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", playlistH2);
                            }
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533359_PlaylistManager.getPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", itemTitle);
                            }
                            // The play request carries an intent for reloading this playlist, so
                            // the service can rebuild the list when it acts on the request later.
                            Intent playlistLoadIntent = Audio533359_PlaylistManager.createLoadIntent(this, "Audio533359_playlist.json");
                            PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // The download receives the play PendingIntent, so the row
                                    // starts playing once its file is cached. The same flow
                                    // through an intent sets AUTOPLAY and AUTOPLAY_INTENT.
                                    audioCacheService.downloadCache(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                trackEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                // Resume takes the same path as play: the row is made current and the service is
                // started on it.
                case CONTEXT_MENU_RESUME:
                    playTrack(itemIndex);
                    trackEvent = true;
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the row that is the service's current track on
                    // this playlist. On any other row they do nothing.
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP_AND_RESET:
                    if ((audioService != null) && (playlist != null)) {
                        boolean done = false;
                        // On the playing row, playback is reset and the saved position zeroed. On
                        // any other row, only the saved position is zeroed, which needs the cache
                        // service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            String itemUrl = playlist.getItemUri(itemIndex);
                            audioCacheService.setItemProgress(itemUrl, 0);
                            done = true;
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                String analyticsEvent = getAnalyticsEventName();
                String analyticsTitle = getActivityTitleForAnalytics();
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the list and restores dialog and menu state, then obtains a playlist in one of three
     * ways. An expandable playlist is loaded from JSON through the manager. A non-expandable one
     * is built directly from resource arrays. If the manager is already busy, only the spinner
     * state is set up, and the receiver registered in onStart picks up the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio533359_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The field starts at -1, so this resolves the accent on every creation.
        if (accentColor == -1) {
            accentColor = Branding.getIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a details fetch was in progress. It affects the load
            // age below.
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent gettingIntent = getIntent();
        if (gettingIntent != null) {
            // A launching intent can request one track to play automatically.
            autoPlayTrackIndex = gettingIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = gettingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        boolean intentFlag = Audio533359_PlaylistManager.isLoadingOrExpanding(Audio533359.this);
        if (!intentFlag) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio533359_track_types, R.array.Audio533359_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0L;
                // The load is asked for with a one-day maximum age of 86400000 ms, which is 24 ×
                // 60 × 60 × 1000. While track info is shown or being fetched after recreation, 0
                // is passed instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                String emptyId;
                emptyId = "Audio533359/playlist_974294_856181_533359";
                playlistExpander.id = emptyId;
                playlistExpander = playlistExpander.addTracks(Audio533359.this, R.array.Audio533359_track_files, R.array.Audio533359_track_titles, R.array.Audio533359_track_descriptions, R.array.Audio533359_track_types);

                playlistExpander.source = Playlist.PlaylistSource.MANUAL;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistExpander.shuffleMode = shuffleMode;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                playlistExpander.repeatMode = repeatMode;

                Class activityClass;
                activityClass = this.getClass();
                String className = activityClass.getName();
                playlistExpander.ownerClassName = className;

                // Built synchronously from the four resource arrays with the stored repeat and
                // shuffle modes, so the list can be shown at once without waiting for a broadcast.
                playlist = playlistExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start works out expandability now. After recreation, the restored flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio533359_track_types, R.array.Audio533359_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio533359_PlaylistManager.isExpanding(Audio533359.this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is kept so onPause can tell a rotation from the user leaving.
            initialRotation = display.getRotation();
        }

    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog discards them, which
     * is why showTrackInfo removes the progress dialog. Cancelling the progress dialog cancels the
     * running fetch. The info dialog's inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it, and OK or cancel end showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType) {
        Dialog dialog = null;
        switch (dialogType) {
            case DIALOG_GETTING_TAGS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(com.cynelia.realcatsoundsoffline.Audio533359.this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TAGS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(dialogType);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar with its icon, or removed when hidden. The refresh item is
     * kept only for expandable playlists, and a deferred spinner request is applied once it
     * exists. Finally the base class's three-argument overload is called.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Playback stops when the activity is really finishing. During a configuration change
     * retainingConfiguration is set, and the service keeps playing. Any fetch is cancelled and the
     * service reference dropped.
     */
    @Override
    protected void onDestroy() {
        boolean intentFlag = retainingConfiguration;
        if (audioService != null && !intentFlag) {
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                Class<? extends AudioService> serviceClass = audioService.getClass();
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio533359.this, serviceClass);
                startService(stopIntent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();

    }

    /**
     * goto_current_track always reports that there is no current track. Refresh saves the scroll
     * position before rebuilding the list. The repeat radio items count as handled only when a
     * playlist exists, and unhandled ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent intent = new Intent(audioService.getStopAction(), null, this, serviceClazz);
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                processed = true;
                String trackLabel = "";
                // An active service supplies the share text from its now-playing text, unless that
                // text is the "no track" placeholder, followed by a shareable uri if it has one.
                // Otherwise the playlist's current item is formatted.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    String unknownTitle = getString(R.string.no_track);
                    if (title != null && title.length() > 0 &&
                            !title.equals(unknownTitle)) {
                        trackLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (trackLabel.length() > 0) trackLabel += " ";
                        trackLabel += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackLabel = formatTrackLabel(item2);
                }
                if (trackLabel.length() == 0) {
                    String brandName = Branding.getAppName(this, accentColor);
                    trackLabel = getString(R.string.listening_to, brandName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                break;
            case R.id.refresh:
                processed = true;
                saveListIndex();
                expandPlaylist();
                String analyticsEvent = getAnalyticsEventName();
                String analyticsTitle = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
        }
        boolean result = true;
        if (!processed) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Stops playback if the screen is leaving without a rotation. Equal rotation to creation time
     * means the pause is not an orientation change, while a different rotation lets playback carry
     * on into the recreated screen. The scroll position is saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            if (playing) {
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                if (display != null) {
                    int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        Class<? extends AudioService> serviceClazz = audioService.getClass();
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio533359.this, serviceClazz);
                        startService(stopIntent);
                    }
                }
            }
        }
        saveListIndex();
        retainingConfiguration = false;
    }

    /**
     * Runs on every showDialog, including when a managed dialog is shown again after recreation.
     * For track info it fills each section from the fields and hides heading, divider and text
     * together when a value is empty. For the progress dialog it picks and starts the fetcher that
     * matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        View view;
        TextView textView;
        if (i == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                view = trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    textView = (TextView) view;
                    String title = "";
                    // A missing or empty title shows the "no title" placeholder instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) title += trackInfoTitle;
                    else title = getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line =  trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                line =  trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                line =  trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line =  trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.description_heading);
                line =  trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout. Before layout the
                            // description has no height yet, and scrolling would have no effect.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (i == DIALOG_GETTING_TAGS) {
            AudioItem getterItem = pendingTrackItem;
            if (getterItem != null) {
                // A live stream is queried through StreamInfoTask only when its uri differs from
                // lastErrorHtml. Otherwise an empty info is shown straight away.
                if (getterItem.trackType.isLiveStream()) {
                    if (isNewErrorHtml(getterItem.uri)) {
                        pendingTrackItem = getterItem;
                        Audio533359_StreamInfoListener getter2 =
                        new Audio533359_StreamInfoListener(this, getterItem);
                        StreamInfoTask streamInfoTask2 = new StreamInfoTask(getter2);
                        trackInfoTask = streamInfoTask2;
                        String fetchUrl = getterItem.uri;
                        streamInfoTask2.execute(new String[]{fetchUrl});
                    } else {
                        TrackInfo info = TrackInfo.empty();
                        showTrackInfo(getterItem, info);
                    }
                } else {
                    pendingTrackItem = getterItem;
                    final Audio533359_TrackInfoCallback getter = new Audio533359_TrackInfoCallback(this, getterItem);
                    boolean asset = getterItem.isAsset();
                    if (asset) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(getter);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetPath = getterItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "sounds" and uri "purr.mp3" open "sounds/purr.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio533359_TrackInfoRunnable(this, getterItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getter);
                        trackInfoTask = remoteInfoTask;
                        String fetchUrl = getterItem.uri;
                        remoteInfoTask.execute(new String[]{fetchUrl});
                    }
                }
            } else {
                // With no pending item, an error runnable is posted to close things out.
                if (handler != null) {
                    handler.post(new Audio533359_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the repeat submenu radio item that matches the stored mode. An unexpected value
     * checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu modeMenu = repeatMode.getSubMenu();
            if (modeMenu != null) {
                MenuItem modeItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int radioButton = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        radioButton = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        radioButton = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        radioButton = R.id.repeat_mode_all;
                        break;
                    default:
                        radioButton = R.id.repeat_mode_off;
                        break;
                }
                modeItem = modeMenu.findItem(radioButton);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups 1 to 3, mapped to ringtone types 1, 2 and 4. Only the
     * first result is checked, since a single permission was requested. The pending request is
     * cleared for every code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RINGTONE_TYPE_ALARM);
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
     * On return to an expandable screen the content ad is refreshed and the last manager status
     * decides what to do. EXPANDED rebuilds from resources, and SAVED reloads the JSON with the
     * one-day maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio533359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload
                loadPlaylist(86400000L);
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
        // Set here because this callback runs only for a configuration change, after onStop and
        // before onDestroy. That lets onDestroy leave playback running.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate under the same name. The scroll offset is
     * taken from the live view only while the info dialog is showing, and otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard service only when no binding exists or is pending. The cache service
     * and the three local receivers are bound and registered each time, with null checks
     * preventing double registration. onStop releases every one of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio533359.this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Class<SoundboardService> soundboardServiceClass = SoundboardService.class;
                Intent playIntent = new Intent("com.cynelia.realcatsoundsoffline.soundboard.action.START", null, this, soundboardServiceClass);
                playIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync task and releases the bindings and receivers acquired in onStart. The cache
     * unbind is unconditional because onStart always binds it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean busy = Audio533359_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A binding that was requested but never connected still has to be unbound, so either flag
        // triggers the unbind.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(audioCacheServiceConnection);
        audioCacheBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color, so the previous toolbar color is kept.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
            if (!retainingConfiguration) {
                boolean playing = audioService.isPlaying();
                if (playing) {
                    Class<? extends AudioService> serviceClazz = audioService.getClass();
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio533359.this, serviceClazz);
                    startService(stopIntent);

                }
            }
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


    /**
     * Both the LOADED and EXPANDED broadcasts adopt the manager's playlist, reapply the stored
     * modes, sync it into the service and redraw the list. Only a loaded list is saved again.
     * NOT_LOADED falls back to building from resources, and an ERROR whose status is
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean onSameList = false;
                Playlist.RepeatMode repeatMode;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // This comparison is made against the playlist held before the replacement. A
                    // service with no playlist, or one on the old list, is switched to the new
                    // list below.
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) onSameList = true;
                }
                repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlyLoaded = Audio533359_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // onSameList can only be true when audioService was non-null, so the direct
                    // calls below do not need a null check.
                    if (onSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean onSameList = false;
                Playlist.RepeatMode repeatMode;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) onSameList = true;
                }
                repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newlyLoaded = Audio533359_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    playlist = newlyLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (onSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException.
                String status = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus status1 = PlaylistStatus.valueOf(status);
                    switch (status1) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Playback broadcasts are ignored unless the service is on this screen's playlist. A state
     * change redraws the rows, a position change moves the seek bar and time label, and an error
     * message replaces the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean onSameList = isPlaylistPlaying();
            if (!onSameList) {
                return;
            }
            if ("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String audioServiceState = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
                int audioServicePlayerType = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar view is held, which onStop clears.
                if (seekBar != null) {
                        int position = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }

    }

}
