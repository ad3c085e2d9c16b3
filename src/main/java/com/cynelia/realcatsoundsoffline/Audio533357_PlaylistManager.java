/*
 * Runs playlist requests one at a time on a worker thread: loading a saved playlist file,
 * expanding the current playlist with tracks from resource arrays, and saving it to a file. The
 * last loaded or expanded playlist sits in a static field that other code can read or replace, and
 * progress is kept as a status enum in a volatile field and in private shared preferences. Because
 * the status is kept in preferences, other components can poll it through readStatus without
 * binding. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * cancel request is caught in onStartCommand, before it is queued, and flags the active loader and
 * expander.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533357_PlaylistManager extends IntentService {
    // Extras use a prefix without the "Audio533357." part.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_FILENAME = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS";
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";	
    /**
     * Holds the last value written by saveStatus; broadcasts copy it, and onDestroy reads it on
     * the main thread, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each request replaces these, and onStartCommand and onDestroy read them from the main thread
     * to cancel work still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true in this class, so any later load or expand handled by the same
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and stays set after the service stops; expand and
     * save both read it.
     */
    private static Playlist currentPlaylist;
    private static final String WORKER_THREAD_NAME = "Audio533357_PlaylistManager";

    public Audio533357_PlaylistManager() {
        super(WORKER_THREAD_NAME);
    }

    /**
     * A maximum age of 0 loads the file however old it is, whereas an intent without this extra
     * falls back to the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio533357_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Counts EXPANDING as loading too, and reads the saved status, so it reflects the last status
     * written even while the service is not running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come from saveStatus as enum
     * names, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.cynelia.realcatsoundsoffline.Audio533357.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusString = sharedPreferences.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Audio533357_PlaylistManager.currentPlaylist;
    }

    /**
     * EXPANDING counts as saving as well, because an expand may finish by saving the playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistManagerStatus = readStatus(context);
        return (playlistManagerStatus == PlaylistStatus.SAVING || playlistManagerStatus == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return "com.cynelia.realcatsoundsoffline.Audio533357.PlaylistManager.";
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file; each of
     * these cases except a cancel records its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before opening, so the time spent opening does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancel writes no status here, a failure writes ERROR_LOADING, and the caller
            // decides what to report.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            // For example, a timestamp of 1000, a now of 5000 and a maxAge of 3000 give an elapsed
            // time of 4000, which is over the limit, so the playlist is STALE; a negative elapsed
            // time means the timestamp lies in the future and is also treated as stale.
            long elapsedSincePlaylistSaved = now - loader.timestamp;
            if (maxAgeMillis > 0) {
                if (elapsedSincePlaylistSaved < 0 || elapsedSincePlaylistSaved > maxAgeMillis) {
                    // Our playlist is stale, so don't use it, even if we were able to load it OK.
                    saveStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.readPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            saveStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio533357_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING; otherwise it sets
     * status SAVING for the write, which stops onDestroy from cancelling the loader mid-save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        saveStatus(PlaylistStatus.SAVING);
        // The loader field now wraps the playlist being written, so a cancel during the save
        // targets this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory status first, then persists it with commit, which writes synchronously,
     * so readStatus sees the new value as soon as this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.cynelia.realcatsoundsoffline.Audio533357.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }
        SharedPreferences.Editor sharedPreferencesEditor = sharedPrefs.edit();
        if (sharedPreferencesEditor == null) {
            return;
        }
        sharedPreferencesEditor.putString("STATUS", status.name());
        sharedPreferencesEditor.commit();
    }

    /**
     * The broadcast carries the current status field, so callers call saveStatus first to name the
     * error kind.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }        

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename, playlistId;
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so isLoading reports true as
            // early as possible.
            saveStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // maxAgeMillis: Maximum age, in milliseconds, of the playlist. "0" 
            // means no limit. Defaults to one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillis);
            // The expander check can also match an expander left cancelled by an earlier expand in
            // this instance.
            if (cancelled || 
                (loader != null && loader.isCancelled()) || 
                (expander != null && expander.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(playlistNotLoadedIntent);                
            } else {
                if (playlist != null) {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is set before any notification, so receivers calling
                    // getCurrentPlaylist already see the new playlist.
                    Audio533357_PlaylistManager.currentPlaylist = playlist;
                    // AudioService hears about the playlist only once the load is not cancelled,
                    // before the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistLoadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Resources res = null;
            saveStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the static playlist, so a load or setCurrentPlaylist must have
            // run first.
            playlist = Audio533357_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;
            // All four ids are needed, because getStringArray is called on each one and 0 is not a
            // valid resource id.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test; if saving was asked for, savePlaylist then reports
            // ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                res = getResources();
                if (res != null) {
                    // The expander gets the id and name here and the other metadata below, and
                    // build returns a new playlist that replaces the local reference.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.version = playlist.version;                            
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            // A cancel that arrives while tracks are being added takes priority, even if a
            // playlist was built.
            if (expander != null && expander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // EXPANDED is written before the broadcast; an optional save afterwards moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                saveStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the built playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio533357_PlaylistManager.currentPlaylist = playlist;
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(playlistExpandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist writes SAVING again after checking its inputs, or ERROR_SAVING if they
            // are invalid.
            saveStatus(PlaylistStatus.SAVING);
            playlist = Audio533357_PlaylistManager.currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {        
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone, so destroying the service does not cut off a
        // write in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
