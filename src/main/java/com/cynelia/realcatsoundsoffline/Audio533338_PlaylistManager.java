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
 * Service that loads, saves and expands playlists on its worker thread.
 * <br/>
 * <br/>The service is driven by {@link Intent}s with these actions:
 * <ul>
 * <li>{@code ACTION_LOAD} loads the serialized {@link Playlist} file given
 * in the extra {@code EXTRA_FILENAME}.</li>
 * <li>{@code ACTION_SAVE} saves the loaded playlist to the file given in the
 * extra {@code EXTRA_FILENAME}.</li>
 * <li>{@code ACTION_EXPAND} expands the loaded playlist with the string array
 * resources given in the extras {@code EXTRA_FILES_RES_ID},
 * {@code EXTRA_TITLES_RES_ID}, {@code EXTRA_DESCRIPTIONS_RES_ID} and
 * {@code EXTRA_TRACK_TYPES_RES_ID}. If the extra
 * {@code EXTRA_SAVE_AFTER_EXPANDING} is <code>true</code>, the expanded
 * playlist is then saved to the file given in {@code EXTRA_FILENAME}.</li>
 * <li>{@code ACTION_CANCEL} cancels the running operation and stops the
 * service.</li>
 * </ul>
 * <br/>
 * <br/>The current state can be read with {@link #getStatus(ContextWrapper)}.
 * A loaded or expanded {@link Playlist} is available from
 * {@link #getLoadedPlaylist()}.
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio533338_PlaylistManager extends IntentService {

    /**
     * The actions that the {@link Audio533338_PlaylistManager} service responds to.
     */
    private static final String ACTION_PREFIX = 
    		"com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager.";
    /**
     * All actions share ACTION_PREFIX, so receivers can match them through getActionPrefix().
     */
    private static final String ACTION_LOAD = 
    		ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = 
    		ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = 
    		ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = 
    		ACTION_PREFIX + "action.CANCEL";
    /**
     * The status lives in this preference file so getStatus() works without a running service.
     * setStatus() must use the same file and key.
     */
    private static final String PREF_FILE = 
    		"com.cynelia.realcatsoundsoffline.Audio533338.PlaylistManager";
    private static final String PREF_STATUS = 
    		"STATUS";
    
    /**
     * The set of extras that can be added to the Intents for this service.
     */
    private static final String EXTRA_FILENAME = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS";
    /**
     * createLoadIntent puts 0 here, which disables the age check. An intent without this extra
     * gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The actions for the broadcast {@link Intent}s sent by this service back
	 * to its callers.
	 */
    private static final String BROADCAST_ERROR = 
    		ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = 
    		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
    /** The current status of the service. */
    private volatile PlaylistStatus status;
    
    /** The playlist loader that is used to load/save the playlist. */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** The playlist expander that is used to expand the playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /** Whether a cancel message has been sent to the {@link Audio533338_PlaylistManager}. */
    private volatile boolean cancelRequested;

    /** The instance of the {@link LocalBroadcastManager} that is used to report
     * progress using {@link Intent}-based broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    
    /** The most recently loaded or expanded {@link Playlist} instance. */
    private static Playlist loadedPlaylist;
    
    /**
     * Instantiates a new Audio533338_PlaylistManager and sets the status to unknown.
     */
    public Audio533338_PlaylistManager() {
        // IntentService runs one intent at a time on this worker thread, so load, expand and save
        // never overlap.
        super("Audio533338_PlaylistManager");
        // This sets only the in-memory status. The stored preference keeps its old value until the
        // next setStatus().
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Create an intent that will load a playlist. The caller must 
     * manually start the service using {@link Context#startService(Intent)}.
     *
     * @param context the {@link Context}.
     * @param filePath the full path of the serialized playlist file.
     * @return the {@link Intent} that will launch the service.
     */
    static Intent createLoadIntent(Context context, String filePath) {
    	Intent intent = new Intent(
    			ACTION_LOAD,
    			null, 
    			context, 
    			Audio533338_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filePath);
    	// A load started through this intent accepts a file of any age.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Load the serialized playlist from the specified file path.
     *
     * @param filePath the full path of the serialized playlist file.
     * @param maxAgeMillis the maximum age (in milliseconds) of the playlist file. If the
     * playlist file is older that this age, it will be considered stale and will not
     * be loaded. If this parameter is not positive, the age will be ignored.
     * @return the newly-loaded {@link Playlist}, or {@code null}.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		PlaylistStatus errorStatus;
    		try {
    			// The clock is read before open(), so the time spent opening doesn't count toward
    			// the age.
    			long now = System.currentTimeMillis();
        		playlistLoader.open(this, filePath);
        		// If the open was cancelled, this returns null without changing the status. A
        		// failed open gives ERROR_LOADING.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A future timestamp (negative age) is also stale. Example: with a one-day
					// maximum, a file 25 hours old gives STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        				// The playlist data is older than required.
        				setStatus(PlaylistStatus.STALE);
        				return null;
        			}
        			playlist = playlistLoader.readPlaylist(this);
        			setStatus(PlaylistStatus.FRESH);
        		} else if (playlistLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
        		return playlist;
			} catch (FileNotFoundException e) {
				// The file wasn't found. Indicate this in the status.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
    		// This is reached only from the catch blocks. FileNotFoundException is caught before
    		// its superclass IOException, so a missing file gives NOT_FOUND and any other I/O
    		// error gives ERROR_LOADING.
    		setStatus(errorStatus);
		}
    	return playlist;
    }
    
    /**
     * Get the {@link PlaylistStatus} that is set by operations
     * of the {@link Audio533338_PlaylistManager}.
     * 
     * @return the latest {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// With nothing stored, the result is UNKNOWN. valueOf throws on a name that isn't a
    	// PlaylistStatus constant, so stored values must be enum names.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains(PREF_STATUS)) {
    			status = PlaylistStatus.valueOf(
    					sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }

    /**
     * Get the prefix for {@link Intent} actions sent to
     * the {@link Audio533338_PlaylistManager}. This allows the caller to form 
     * unique actions for IntentFilters that register Intent receivers.
     * 
     * @return the action prefix.
     */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Set the loaded or expanded playlist data.
	 * 
	 * @param p the playlist.
	 */
	static void setLoadedPlaylist(Playlist p) {
		// This is a static field, so it outlives any single service instance.
		loadedPlaylist = p;
	}
	
	/**
	 * Save the given playlist to a data file using the specified filename.
	 * If the playlist is {@code null}, or the filename is {@code null}
	 * or an empty String, the save will be skipped and an error reported.
	 * 
	 * @param playlist the playlist to save.
	 * @param filePath the path of the playlist file to save.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		boolean success = false;
		// A null playlist, or a null or empty path, ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			// onDestroy() skips cancelling the loader while the status is SAVING, so a running
			// save is allowed to finish.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filePath);
				success = true;
				// SAVED is stored before the broadcast, so receivers calling getStatus() already
				// see it.
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the information about the saved playlist.
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filePath);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An IOException from save() also ends up here.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/** 
	 * Set the {@link PlaylistStatus} and store it in the shared preferences.
	 * 
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	// commit() writes synchronously on this worker thread, so getStatus() elsewhere sees the
    	// new value as soon as this returns.
    	SharedPreferences sp = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor ed = sp.edit();
    		if (ed != null) {
    			ed.putString(PREF_STATUS, status.name());
    			ed.commit();
    		}
    	}

	}

	/**
	 * Broadcast an {@link Intent} to report that an operation failed or was cancelled.
	 * 
	 * @param filePath the full path/filename of the serialized playlist file.
	 * @param playlistId the unique ID of the playlist (for an expand operation).
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers set the failure status before calling.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			intent.putExtra(EXTRA_FILENAME, filePath);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/** 
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
    /**
     * Return whether the service is currently expanding the playlist. 
     *
     * @param context the {@link Context}.
     * @return true if the service is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return whether the service is currently loading or expanding a playlist. 
     *
     * @return true if the service is loading or expanding the playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Return whether the service is currently saving or expanding a playlist. 
     *
     * @return true if the service is saving/expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any onHandleIntent() call, and every broadcast depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Stop a running loader operation unless the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
        		(playlistLoader.isPending() || playlistLoader.isRunning())) {
        	// Cancellation is requested by setting state, the same way ACTION_CANCEL does it.
        	playlistLoader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
        }
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default applies only when the extra is absent.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
        				86400000L); // 1 day
            	Playlist playlist = null;
            	// A missing or empty path fails at once, leaving loadedPlaylist untouched.
            	if (filePath != null && !"".equals(filePath)) {
            		playlist = loadPlaylist(filePath, maxAgeMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filePath, null);
            		return;
            	}
            	// This is checked after the load returns, so a cancel during the load discards a
            	// playlist that was already read.
            	if (cancelRequested || 
            			(playlistLoader != null && playlistLoader.isCancelled()) ||
            			(playlistExpander != null && playlistExpander.isCancelled())) {
            		// The operation was cancelled.
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filePath, null);
            		return;
            	}
            	
            	// Send a broadcast to report the result of the load.
            	if (playlist != null) {
            		if (playlist != null) {
	            		Intent bcastIntent = new Intent();
	            		bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// loadedPlaylist is replaced only after a successful, uncancelled load.
	            		// Failures keep the previous playlist.
	            		loadedPlaylist = playlist;
	            		// Notify the {@link AudioService} about the loaded playlist.
	            		AudioService.onPlaylistLoaded(playlist);
						bcastIntent.putExtra(EXTRA_FILENAME, filePath);
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            		broadcastManager.sendBroadcast(bcastIntent);
            		}
            	} else {
            		Intent bcastIntent = new Intent();
            		bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		// This carries the status left by loadPlaylist, for example STALE or
            		// NOT_FOUND.
            		bcastIntent.putExtra(EXTRA_STATUS, status.name());
					bcastIntent.putExtra(EXTRA_FILENAME, filePath);
            		broadcastManager.sendBroadcast(bcastIntent);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// This local shadows the static field. The static field changes only after a
            	// successful expansion.
            	final Playlist loadedPlaylist = getLoadedPlaylist();
            	String errorPlaylistId = null;
            	if (loadedPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	} else {
            		errorPlaylistId = loadedPlaylist.id;
            	}
            	// Each id must name a string-array resource. A missing extra gives 0, which is not
            	// a valid resource id.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null path passes this check; savePlaylist() then rejects it with ERROR_SAVING.
                if (!"".equals(filePath)) {
                	save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
        		// Expand the loaded playlist in memory.
            	Playlist expandedList = null;
        		// A cancel requested before this point skips the expansion.
        		if (cancelRequested) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, loadedPlaylist.id);
            		return;
        		} else if (loadedPlaylist != null) {
        			Resources resources = getResources();
        			if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.name);
						if (playlistExpander != null) {
							String[] songs = resources.getStringArray(filesResId);
							String[] songTitles = resources.getStringArray(titlesResId);
							String[] songDescriptions = resources.getStringArray(descriptionsResId);
							String[] songTypes = resources.getStringArray(trackTypesResId);
							// The playback state is copied so the expanded playlist resumes at the
							// same track, position and modes.
							playlistExpander.trackIndex = loadedPlaylist.trackIndex;
							playlistExpander.repeatMode = loadedPlaylist.repeatMode;
							playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
							playlistExpander.trackPosition = loadedPlaylist.trackPosition;
							expandedList = playlistExpander.addTracks(songs, songTitles, songDescriptions, songTypes).build();
						}
        			}
        		}
        		// Cancellation is checked before success, so a cancelled expansion is reported as
        		// cancelled even if it returned a list.
        		if (playlistExpander != null && playlistExpander.isCancelled()) {
            		// The operation was cancelled.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, errorPlaylistId);
            		return;
        		} else if (expandedList != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		// Notify the {@link AudioService} about the expanded playlist.
            		AudioService.onPlaylistExpanded(expandedList);
                	if (expandedList != null) {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The qualified name is needed because the local variable shadows the
	            		// static field.
	            		Audio533338_PlaylistManager.loadedPlaylist = expandedList;
						bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(bcastIntent);
                	}
            		// The save runs after the EXPANDED broadcast, so a failed save reports
            		// ERROR_SAVING after expansion was already announced.
            		if (save) {
            			savePlaylist(expandedList, filePath);
            		}
                	return;
            	} else {
            		// The playlist could not be expanded.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, errorPlaylistId);
            		return;
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filePath = intent.getStringExtra(EXTRA_FILENAME);
            	// This saves the static loadedPlaylist. If nothing is loaded, the result is
            	// ERROR_SAVING.
            	savePlaylist(loadedPlaylist, filePath);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent() would queue it
            // behind the running job.
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;
            	if (playlistLoader != null) {
            		// Request the cancellation of the load operation.
            		playlistLoader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		// Request the cancellation of the expand operation.
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
		// The cancel intent is still queued for onHandleIntent(), which ignores it.
		return super.onStartCommand(intent, flags, startId);
    }
}
