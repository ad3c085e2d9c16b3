/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one intent at a time. Loading reads a file through Playlist.PlaylistLoader under an age limit,
 * expanding builds a new playlist from the current one plus string-array resources through
 * Playlist.PlaylistExpander, and saving writes the current playlist back through a loader. Results
 * go into the static currentPlaylist and are announced as local broadcasts. Each stage's
 * PlaylistStatus is written to shared preferences so the static isLoading, isExpanding and
 * isSaving queries can read it from any context. Cancellation arrives on the main thread through
 * onStartCommand, which flags the live loader or expander, and the worker checks those flags after
 * its work returns.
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

/**
 * An IntentService responsible for loading, expanding and saving playlists.
 */
public class Audio533355_PlaylistManager extends IntentService {
    // Action prefix, to be appended with actual action
    private static final String BASE_NAME = "com.cynelia.realcatsoundsoffline.Audio533355";
    /**
     * Every action and broadcast name is built from this, e.g. ACTION_LOAD becomes BASE_NAME +
     * ".PlaylistManager.action.LOAD".
     */
    private static final String ACTION_PREFIX = BASE_NAME + ".PlaylistManager.";

    // Use as input action to cancel loading or expanding
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Use as input action to load playlist. Needs PLAYLIST_EXTRA_FILENAME and optional PLAYLIST_EXTRA_MAX_AGE_MILLISECS extras
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Extra keys are literal strings, not built from ACTION_PREFIX, so senders and receivers must
     * use these constants rather than composing keys themselves.
     */
    public static final String PLAYLIST_EXTRA_FILENAME = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME";
    /**
     * A long; zero or negative turns the age check off in loadPlaylist, and when the extra is
     * absent onHandleIntent uses 86400000 ms, which is 24 * 60 * 60 * 1000, one day.
     */
    public static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Use as input action to expand the current playlist. Needs the *_RES_ID extras, optional extras are
    // PLAYLIST_EXTRA_FILENAME and PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Use as input action to save the current playlist. Needs PLAYLIST_EXTRA_FILENAME
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * onHandleIntent reads all four resource ids with getStringArray without checking them, so an
     * EXPAND intent has to supply every one as a string-array resource.
     */
    public static final String PLAYLIST_EXTRA_FILES_RES_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String PLAYLIST_EXTRA_TITLES_RES_ID =
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Read only when the filename extra is not an empty string; a null filename still lets it
     * through, and savePlaylist then reports ERROR_SAVING.
     */
    public static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
            "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcasts sent through the local broadcast manager
    public static final String PLAYLIST_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Every broadcast carries CATEGORY_DEFAULT. PLAYLIST_LOADED carries filename and playlist id,
     * PLAYLIST_NOT_LOADED carries status and filename, PLAYLIST_SAVED carries filename,
     * PLAYLIST_EXPANDED carries only the playlist id.
     */
    public static final String PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * ERROR always carries the status name, plus the filename and playlist id when the caller has
     * them.
     */
    public static final String ERROR = PLAYLIST_BROADCAST_PREFIX + "ERROR";

    /**
     * Holds Playlist.id in PLAYLIST_LOADED, PLAYLIST_EXPANDED and ERROR broadcasts.
     */
    public static final String PLAYLIST_EXTRA_PLAYLIST_ID = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, readable back with PlaylistStatus.valueOf.
     */
    public static final String PLAYLIST_EXTRA_STATUS = "com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS";

    private static final String MANAGER_NAME =
            BASE_NAME + ".PlaylistManager";
    /**
     * Preferences file shared by updateStatus and readStatus; the single key below stores the enum
     * name.
     */
    private static final String PREFERENCES_FILENAME = MANAGER_NAME;
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * In-memory copy of the last status this instance wrote. Broadcasts read it, so updateStatus
     * must run before broadcastError or the NOT_LOADED broadcast. A new instance starts at UNKNOWN
     * even if preferences hold an older value.
     */
    private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance, which stops when its queue empties;
     * EXPAND and SAVE work on whatever is stored here.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by an ACTION_CANCEL in onStartCommand and read by the LOAD and EXPAND branches of the
     * worker.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast in this service goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio533355_PlaylistManager() {
        super("Audio533355_PlaylistManager");
    }

    /*
     * Creates an intent that loads the given playlist file regardless of its age
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        // Explicit intent aimed at this service. A max age of 0 makes loadPlaylist skip the age
        // check, so any file that opens is read.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio533355_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFile);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed and
     * the age passes; otherwise null, leaving STALE, NOT_FOUND or ERROR_LOADING, or LOADING
     * untouched on cancel. Example: maxAge 86400000 and a timestamp 90000000 ms old give age
     * 90000000 > 86400000, so STALE and null.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {
        Playlist loadedPlaylist = null;

        // Stored in the field before open so a CANCEL arriving mid-read can flag this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so age is measured from when the read began.
                final long now = System.currentTimeMillis();
                loader.open(this, playlistFile);
                // Returns null, with ERROR_LOADING if the read failed. The caller then decides
                // between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or not usable
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                }

                final long age = now - loader.timestamp;

                // A negative age, a timestamp later than now, is treated as stale too, unless
                // maxAge is zero or less.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is recorded once readPlaylist returns without throwing.
                    loadedPlaylist = loader.readPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when the key was never written. Stored values come only from updateStatus
     * via name(), so valueOf gets an existing constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
            contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPrefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * with an ERROR broadcast carrying that filename. Success stores SAVED and sends
     * PLAYLIST_SAVED; an IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        boolean success = false;
        String errorPlaylistFile = playlistFile;

        if ((playlist != null) && (playlistFile != null) && !"".equals(playlistFile)) {
            updateStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFile);

                    updateStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFile);
                    broadcastManager.sendBroadcast(intent);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(errorPlaylistFile, null);
        }
    }

    /**
     * Updates the field and the stored value together; commit writes synchronously, so the stored
     * status is in place before the broadcast that usually follows.
     */
    private void updateStatus(PlaylistStatus status) {
        SharedPreferences sharedPrefs;

        this.status = status;
        sharedPrefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers set it with updateStatus first.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            intent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read only the stored status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * EXPANDING counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so broadcasts never see this
        // unset.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel everything
        if ((PlaylistStatus.SAVING != status) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            // Skipped while status is SAVING so a save is not flagged; otherwise a pending or
            // running loader is marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        // A pending or running expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // This is invoked from a worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch first stores an in-progress status, then ends with a success or error status
        // and a matching broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // LOAD a Playlist from given file
                updateStatus(PlaylistStatus.LOADING);

                String playlistFile = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here; other senders without the
                // extra get the one-day limit.
                long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                Playlist loadedPlaylist = null;

                if ((playlistFile != null) && !"".equals(playlistFile)) {
                    loadedPlaylist = loadPlaylist(playlistFile, maxAgeMilliSecs);
                    // Any of the three flags turns the result into CANCELLED_LOADING with an ERROR
                    // broadcast, even when loadPlaylist returned a playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFile, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = loadedPlaylist;
                            // AudioService hears about the playlist only once the load is not
                            // cancelled, before PLAYLIST_LOADED is broadcast.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                            broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFile);
                            broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        // loadPlaylist gave null without a cancel; the status extra carries what
                        // it last stored, such as STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is made.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFile, null);
                }
            } else if (ACTION_EXPAND.equals(action)) { // EXPAND a current Playlist
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Local snapshot, so setCurrentPlaylist during expansion does not change the
                // source playlist.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    boolean doSave = false;
                    playlistId = playlist.id;
                    // Files Res ID, or 0 if omitted
                    final int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
                    // Titles Res ID, or 0 if omitted
                    final int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
                    // Descriptions Res ID, or 0 if omitted
                    final int descrResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // Track Types Res ID, or 0 if omitted
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFile =
                            intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still reads the save flag;
                    // only an empty string blocks it.
                    if (!"".equals(playlistFile)) {
                        doSave = intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Catches a CANCEL handled before this intent began, before any resources are
                    // read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before tracks are added so onStartCommand can
                            // cancel it mid-build. The new playlist keeps the source id and name
                            // and copies location, category, type and settings.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                    resources.getStringArray(descrResId);
                                String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                                expander.location = playlist.location;
                                expander.category = playlist.category;
                                expander.type = playlist.type;
                                expander.settings = playlist.settings;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, moving status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, playlistFile);
                        }

                        return;
                    } else {
                        // Reached when getResources or build gave null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the ERROR broadcast carries neither
                    // filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) { // SAVE current Playlist
                updateStatus(PlaylistStatus.SAVING);

                // Saves whatever is current; null ends in ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String playlistFile =
                        intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);

                savePlaylist(playlist, playlistFile);
            } else if (ACTION_CANCEL.equals(action)) { // Do nothing here, handling is done in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so CANCEL acts at once
        // instead of waiting behind queued work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) { // We quickly cancel loading, or expanding by shutting down service
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a pending or running
                // expander, and a pending or running loader unless the stored status is SAVING.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
