/*
 * Runs playlist loading, expanding and saving as queued work on one background worker, driven by
 * LOAD, EXPAND and SAVE intents that onHandleIntent handles one at a time. A loaded or expanded
 * playlist is stored in the static currentPlaylist, passed to AudioService and announced through a
 * local broadcast, while failures go out as an ERROR or PLAYLIST_NOT_LOADED broadcast carrying the
 * status name. Each status change goes through setStatus, which keeps it in a field and also
 * commits it to private preferences, so the static helpers can read it from another component.
 * EXPAND works on whatever currentPlaylist holds, so a LOAD must have succeeded first. A CANCEL
 * intent is acted on in onStartCommand before it reaches the queue.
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

/***
 * Loads, expands and saves playlists in the background.
 */
public class Audio533344_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all instances and reachable through the static accessors; LOAD
     * and a successful EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker between steps; once set
     * it stays set for the life of this service instance.
     */
    private volatile boolean cancelRequested;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so the stored playlist is
     * read however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistOrUri) {
        Intent result = new Intent("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.LOAD", null,
                context, Audio533344_PlaylistManager.class);
        result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", playlistOrUri);
        result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    public Audio533344_PlaylistManager() {
        super("Audio533344_PlaylistManager");
    }


    /**
     * Creates a fresh loader, kept in the field so a CANCEL can mark it, and returns the parsed
     * playlist or null; each outcome except cancellation records FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistOrUri, long maxAgeMilliseconds) {
        Playlist result = null;
        long earliestAcceptableTimeStamp;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so the age is measured from the start of the
                // load.
                earliestAcceptableTimeStamp = System.currentTimeMillis();
                loader.open(this, playlistOrUri);
                // Cancelled reads return null without changing status; failed ones give
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = earliestAcceptableTimeStamp - loader.timestamp;
                // A positive max age rejects future timestamps (negative age) as well as old ones:
                // with now 10000, timestamp 4000 and max age 5000 the age is 6000, so the result
                // is STALE and null without reading; a max age of 0 or less always reads.
                if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
   /**
    * On success records SAVED and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
    * null or empty name, or an IOException all end as ERROR_SAVING with an ERROR broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
   }
   /**
    * commit writes synchronously, so readStatus sees the new name as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
   }
   /**
    * The broadcast carries the current status, so callers set the failure status first; the file
    * name and playlist ID extras are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
       Intent result = new Intent();
       result.setAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.ERROR");
       result.addCategory(Intent.CATEGORY_DEFAULT);
       result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
       if (fileName != null) {
           result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", fileName);
       }
       if (playlistId != null) {
           result.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
       }
       broadcaster.sendBroadcast(result);
   }
    /**
     * Returns UNKNOWN when setStatus has never stored a value; a stored string that is not an enum
     * constant name would make valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    public static String getActionPrefix() {
        // The prefix of every action and broadcast name: the preferences file name used by
        // setStatus, plus a trailing dot.
        return "com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.";
    }
   static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }
    @Override public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Runs on the main thread as each intent arrives, ahead of its queued onHandleIntent call, so
     * CANCEL can mark the loader or expander the worker is using right now; the intent is still
     * passed on and queued.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * Runs on the worker thread; each action branch returns when done, and an unrecognised action
     * does nothing.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                String playlistOrUri = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
                // An intent without this extra treats playlists older than 86400000 ms (24 hours)
                // as stale.
                long maxAge = intent.getLongExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty name fails at once with ERROR_LOADING and an ERROR broadcast.
                if ((playlistOrUri != null) && (!"".equals(playlistOrUri))) {
                    result = loadPlaylist(playlistOrUri, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistOrUri, null);
                    return;
                }
                // Any cancellation signal wins over the load result, giving CANCELLED_LOADING with
                // an ERROR broadcast even if a playlist was read.
                if ((cancelRequested) || (loader != null) && (loader.isCancelled()) ||
                        (expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistOrUri, null);
                } else if (result == null) {
                    Intent broadcastResult = new Intent();
                    broadcastResult.setAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastResult.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
                    broadcastResult.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", playlistOrUri);
                    broadcaster.sendBroadcast(broadcastResult);
                } else {
                    if (result != null) {
                        Intent broadcastResult = new Intent();
                        broadcastResult.setAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before AudioService is told, so EXPAND and
                        // SAVE intents queued after this one act on it.
                        currentPlaylist = result;
                        AudioService.onPlaylistLoaded(result);
                        broadcastResult.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", playlistOrUri);
                        if (result != null) {
                            broadcastResult.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        }
                        broadcaster.sendBroadcast(broadcastResult);
                    }
                    return;
                }
                return;
            }
            boolean successfullyExpanded = false;
            boolean saveRequested = false;
            int filesResourceId;
            int titlesResourceId;
            int typesResourceId;
            int descsResourceId;
            if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist toExpand=null, baseAndSometimesExpanded=null;
                // With no current playlist, expansion fails as ERROR_EXPANDING.
                toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = toExpand.id;
                // Each of the four IDs must name a string array resource; getStringArray throws
                // for an ID that matches no resource, such as the default 0.
                filesResourceId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResourceId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID",0);
                typesResourceId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                descsResourceId = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                String destFileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
                // A missing file name still passes this test, since null does not equal the empty
                // string; the later savePlaylist call then reports ERROR_SAVING.
                if ((!"".equals(destFileName)) && (intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false))) {
                    saveRequested = true;
                }
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so CANCEL and onDestroy can stop it while it runs.
                        expander = new Playlist.PlaylistExpander(toExpand.id,
                                toExpand.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResourceId);
                            String[] titles = res.getStringArray(titlesResourceId);
                            String[] descs = res.getStringArray(descsResourceId);
                            String[] types = res.getStringArray(typesResourceId);
                            // Playlist-level details are copied onto the expander before build()
                            // builds the result.
                            expander.description = toExpand.description;
                            expander.artist = toExpand.artist;
                            expander.genre = toExpand.genre;
                            expander.artwork = toExpand.artwork;
                            baseAndSometimesExpanded = expander.addTracks(files, titles, descs, types).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (baseAndSometimesExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    successfullyExpanded = true;
                        if (baseAndSometimesExpanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The service is given the expanded playlist, which currentPlaylist
                            // becomes too.
                            AudioService.onPlaylistExpanded(baseAndSometimesExpanded);

                            Intent broadcastResult = new Intent();
                            broadcastResult.setAction("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastResult.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = baseAndSometimesExpanded;
                            if (baseAndSometimesExpanded != null) {
                            broadcastResult.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID",
                                    baseAndSometimesExpanded.id);
                            }
                            broadcaster.sendBroadcast(broadcastResult);
                        }
                }
                // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                if ((successfullyExpanded) && (saveRequested)) {
                    savePlaylist(baseAndSometimesExpanded, destFileName);
                }
                return;
            }
            if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.cynelia.realcatsoundsoffline.Audio533344.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
   @Override public void onDestroy() {
        // A loader is left alone while saving so the write in progress is not marked cancelled; an
        // active expander is cancelled in every case.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
   }
}
