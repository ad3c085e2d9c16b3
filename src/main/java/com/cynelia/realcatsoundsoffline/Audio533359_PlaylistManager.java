/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. Each step records its status in an instance field and also commits it to a
 * private SharedPreferences entry, so static checks such as isExpanding can read progress from
 * other components. The playlist that is loaded or expanded is kept in a static field. EXPAND and
 * SAVE act on whatever that field holds, so a LOAD or setCurrentPlaylist must come before them.
 * CANCEL is handled in onStartCommand on the main thread, and the worker checks the flags it sets
 * once loading or expanding returns.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533359_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.action.";
    static final String BROADCAST_PREFIX = "com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.broadcast.";
    static final String EXTRA_PREFIX = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.";
    
    /**
     * Used only when a LOAD intent carries no max-age extra. Any value of zero or less turns off
     * the staleness check in loadPlaylist.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;
    static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
    static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
    static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
    static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
    static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    
    private static final String STATUS_PREFS = "com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio533359_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        // A max age of 0 turns off the staleness check, so a file that exists is read whatever its
        // timestamp.
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local, so a CANCEL arriving on the main thread can mark
        // this loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                //determine age
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                
                // This returns null, with ERROR_LOADING if the read failed. onHandleIntent then
                // reports either a cancellation or PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long millisAgo = currentTimeMillis - loader.timestamp;
                
                // With maxAgeMillis = 86,400,000 (one day) and a timestamp saved 25 hours ago,
                // millisAgo = 90,000,000 exceeds the limit, giving STALE and null. A timestamp in
                // the future (negative millisAgo) is also treated as stale.
                if (maxAgeMillis > 0 && (millisAgo < 0 || millisAgo > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                STATUS_PREFS,
                Context.MODE_PRIVATE
        );
        // A missing key leaves UNKNOWN. A stored string that names no PlaylistStatus constant
        // makes valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains(STATUS_PREF)) {
            String retString = settings.getString(STATUS_PREF, ret.name());
            ret = PlaylistStatus.valueOf(retString);
        }
        return ret;
    }
    
    /**
     * Returns the same text as STATUS_PREFS followed by a dot.
     */
    public static String getPrefix() {
        return "com.cynelia.realcatsoundsoffline.Audio533359.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails the save at once. A null filename is
        // then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one that wraps the playlist to write. onDestroy does not
        // cancel it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
               
                // Sent only after save returns without an IOException and SAVED is committed.
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * The in-memory copy feeds the broadcast extras. The committed preference is what the static
     * is* checks read.
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory value must be set before broadcastError or the not-loaded broadcast runs,
        // because both copy status.name() into STATUS_EXTRA.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                // commit writes synchronously, so a readStatus call made right after this sees the
                // new value.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Carries whatever status was set last, so each caller sets the failure status before
        // calling this method.
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    public Audio533359_PlaylistManager() {
        super("Audio533359_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy, so a CANCEL
        // takes effect at once instead of waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the loader cancelled without stopping it. loadPlaylist and
                    // onHandleIntent check isCancelled once open returns.
                    loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, so it later reaches the empty CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra falls back to one day. createLoadIntent passes 0, which skips
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading and wins over the result, so a playlist
                // read just before a CANCEL is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Stored before AudioService is told and before the broadcast, so code
                        // that reacts to either can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever was last loaded or set. Without a prior LOAD or
                // setCurrentPlaylist, this ends in ERROR_EXPANDING with no id.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (originalPlaylist != null) {
                    final String originalPlaylistId = originalPlaylist.id;
                    
                    // All four resource ids are needed. The default of 0 is not a valid resource
                    // id, so getStringArray would throw Resources.NotFoundException for a missing
                    // one.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the original's id and name from the
                                // constructor, and its descriptive fields are copied here.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.artwork = originalPlaylist.artwork;
                                expander.category = originalPlaylist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after build returns, so a cancel during expansion discards the
                    // result even when build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified while currentPlaylist still holds the original.
                        // The static is replaced just before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, so
                            // status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist. If it is null, savePlaylist replaces SAVING with
                // ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
                
            } else if (CANCEL_ACTION.equals(action)) {
                //see onStartCommand
            }
        }
    }
}
