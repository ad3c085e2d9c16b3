/*
 * Runs playlist work on the IntentService's single background thread: LOAD, EXPAND and SAVE
 * intents are handled in turn by onHandleIntent. Each one records its progress through setStatus,
 * which writes both a volatile field and a private shared preferences file, and reports success or
 * failure with a local broadcast. The static currentPlaylist is shared with the rest of the app: a
 * successful load or expansion replaces it before the matching broadcast is sent, and a save
 * writes whichever playlist it holds. A CANCEL intent is caught in onStartCommand on the main
 * thread, which sets the cancelled flag, marks any live loader or expander and stops the service;
 * the worker later checks those marks and reports CANCELLED_LOADING or CANCELLED_EXPANDING.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelia.realcatsoundsoffline.Playlist.PlaylistExpander;
import com.cynelia.realcatsoundsoffline.Playlist.PlaylistLoader;
import com.cynelia.realcatsoundsoffline.Playlist.PlaylistLoader.LoadCancelState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class to load, save and expand playlists.
 */
public class Audio533348_PlaylistManager extends IntentService
{
    /**
     * Last status passed to setStatus; readStatus reads the persisted copy of the same value
     * instead, which needs no service instance.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; it is written from the worker thread and read
     * through the static accessors.
     */
    private static Playlist                 currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile PlaylistExpander       expander;
    private volatile PlaylistLoader         loader;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND around their work.
     */
    private volatile boolean                cancelled;
    /**
     * Obtained in onCreate; every broadcast this service sends stays within the app process.
     */
    private LocalBroadcastManager           broadcaster;

    public Audio533348_PlaylistManager()
    {
        super("Audio533348_PlaylistManager");
    }

    /**
     * Shared prefix of every action and broadcast name; for example, the load action is this
     * prefix plus "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist curPlaylist)
    {
        currentPlaylist = curPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    //Reads the status stored in shared prefs, see setStatus()
    static PlaylistStatus readStatus(final ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that setStatus writes; until the first commit the
        // key is absent and UNKNOWN is returned.
        final SharedPreferences prefs = cw.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //Helper to check if the loader is loading/expanding async
    static boolean isLoading(final ContextWrapper cw)
    {
        final PlaylistStatus curStatus = readStatus(cw);
        // Reads preferences on every call; EXPANDING counts as loading here and also as
        // saving-or-expanding in the next helper.
        return curStatus == PlaylistStatus.LOADING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus curStatus = readStatus(cw);
        return curStatus == PlaylistStatus.SAVING || curStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper cw)
    {
        final PlaylistStatus curStatus = readStatus(cw);
        return curStatus == PlaylistStatus.EXPANDING;
    }

    //Helper to build load intent
    static Intent createLoadIntent(final Context context, final String filePath)
    {
        // Names this service as the target, so starting it with this intent reaches onHandleIntent
        // with the LOAD action.
        final Intent intent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio533348_PlaylistManager.class);
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filePath);
        // A maximum age of 0 turns off the age check in loadPlaylist, so the file is read however
        // old it is.
        intent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left untouched; otherwise a pending or running
        // load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoadCancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist result;
        if (intent != null) {
            // Each action sets its starting status first, so readStatus reports LOADING, EXPANDING
            // or SAVING while the work runs.
            final String action = intent.getAction();

            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
                // Without the extra the default is 86400000 ms, one day; createLoadIntent always
                // passes 0, which disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An empty or missing path is reported as ERROR_LOADING without creating a loader.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    result = loadPlaylist(filePath, maxAgeMillisecs);
                    // Cancellation wins even if a playlist was read; the expander check is also
                    // true when an earlier expansion in this same instance was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else {
                        if (result != null) {
                            // Broadcast notification of loaded playlist
                            if (result != null) {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(result); //needs to be set before so the receiver sees the updated value
                                AudioService.onPlaylistLoaded(result);
                                localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filePath);
                                // Receivers get only the id; the playlist itself is read through
                                // getCurrentPlaylist.
                                localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE when the file is older than the maximum age or NOT_FOUND when
                            // it is missing.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filePath);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the current playlist; with none set, the request ends with
                // ERROR_EXPANDING and an error broadcast without ids.
                final Playlist base = getCurrentPlaylist();
                if (base != null) {
                    final String basePlaylistId = base.id;
                    result = null;
                    // Each id names a string array resource; the four arrays supply files, titles,
                    // descriptions and track types to the expander.
                    final int filesResId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a path that is not empty; a null
                    // path passes this test and is then rejected inside savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion = !"".equals(saveFilePath)?intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false):false;

                    // Expand the playlist from the resource arrays
                    if (cancelled) {
                        // A CANCEL received before expansion starts ends the request here,
                        // skipping the resource reads.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        final Resources res = getResources();
                        if (res != null) {
                                    // Stored in the field so that onStartCommand and onDestroy can
                                    // cancel this run from the main thread.
                                    expander = new PlaylistExpander(base.id, base.name);
                                    if (expander != null) {
                                        final String[] files = res.getStringArray(filesResId);
                                        final String[] titles = res.getStringArray(titlesResId);
                                        final String[] descriptions = res.getStringArray(descriptionsResId);
                                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                                        // Copied from the base playlist so the expanded one keeps
                                        // its author, category, description and language.
                                        expander.author = base.author;
                                        expander.category = base.category;
                                        expander.description = base.description;
                                        expander.language = base.language;
                                        result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                        }
                    }
                    // Cancellation takes precedence even if build() produced a result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(result);
                        // Broadcast notification of the expanded playlist now avail
                        if (result != null) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so a receiver of PLAYLIST_EXPANDED that
                            // calls getCurrentPlaylist sees the expanded version.
                            setCurrentPlaylist(result);
                            localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        if (saveAfterExpansion) {
                            // Runs on this same worker thread, so the stored status moves on from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, saveFilePath);
                        }
                    } else {
                        // Reached when build() returned null or no Resources were available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist to file
                final String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, or with an empty or missing path,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filePath);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(final String filePath, final long maxAgeMillisecs)
    {
        Playlist lPlaylist = null;
        // Kept in the field rather than a local so onStartCommand can mark it CANCELLED from the
        // main thread while open() runs.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open(), so the load's own duration does not add to the
                // file's age.
                final long curTime = System.currentTimeMillis();
                loader.open(this, filePath);
                // A cancelled load leaves the status at LOADING here; onHandleIntent then sees
                // loader.isCancelled() and sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    //It was cancelled or failed, let's get out quick
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    //Check playlist's age
                    final long fileAge = curTime - loader.timestamp;
                    // Example with the one-day default of 86400000: a file stamped 90000000 ms
                    // before curTime is STALE and one stamped 3600000 ms before is FRESH; a
                    // timestamp after curTime gives a negative age, which is also STALE unless
                    // maxAgeMillisecs is 0 or less.
                    if (maxAgeMillisecs <= 0L || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        lPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        lPlaylist = null; //Too old
                    }
                }
            } catch (final FileNotFoundException n) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException i) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                i.printStackTrace();
            }
        }
        return lPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filePath)
    {
        boolean saved = false;
        // A null playlist or a null or empty path skips the save entirely and falls through to the
        // error report below.
        if (playlist != null && filePath != null && !"".equals(filePath)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; onDestroy checks for the SAVING status so it
            // does not mark this loader cancelled.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    // Set only when save() returned without throwing IOException.
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast notification of saved playlist now avail
                    final Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filePath);
                    broadcaster.sendBroadcast(localIntent);
                } catch (final IOException i) {
                    i.printStackTrace();
                }
            }
        }
        // Any failure, whether bad input or an IOException, ends as ERROR_SAVING with an error
        // broadcast that carries the path when it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
    }

    //Storage for the status is in shared prefs
    //See readStatus()
    private void setStatus(final PlaylistStatus curStatus)
    {
        // The field is updated first so a broadcast built right after this call carries the new
        // status.
        status = curStatus;
        final SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", curStatus.name());
                // commit() writes synchronously on this worker thread, so readStatus elsewhere
                // sees the new status once this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filePath, final String playlistId)
    {
        // Broadcast notification of something unsuccessful
        final Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix()+"broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so callers set the failure status through setStatus
        // before calling; the filename and id extras are added only when not null.
        localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null) {
            localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so the flag
                // and the cancel marks take effect even while onHandleIntent is busy with an
                // earlier intent.
                cancelled = true;
                // stop any ongoing..
                if (loader != null) {
                    loader.state = LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                //Shutdown entirely
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
