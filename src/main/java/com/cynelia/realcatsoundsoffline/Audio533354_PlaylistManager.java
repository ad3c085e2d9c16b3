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
 * Handles one intent at a time on the IntentService worker thread. CANCEL is acted on in
 * onStartCommand, which runs on the main thread, so it can interrupt work already in progress.
 */
public class Audio533354_PlaylistManager extends IntentService
{

	/**
	 * Playlist currently being worked on by the app.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Loader or saver of the current operation.  Used by onDestroy and
	 * onStartCommand to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Expander of the current operation.  Used by onDestroy and
	 * onStartCommand to cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set to TRUE when onStartCommand notices an intent that tells us to
	 * cancel loading/saving/expanding a playlist.  Checked in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled = false;

	/**
	 * LocalBroadcastManager used to send messages back to the caller.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status of this playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio533354_PlaylistManager()
	{
		super("Audio533354_PlaylistManager");
	}

	
	/**
	 * Helper method to create an Intent suitable for sending to
	 * onHandleIntent so it will load a playlist.
	 * @param filename Name of the playlist file.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
	    Intent out = new Intent("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.LOAD", null, context, Audio533354_PlaylistManager.class);
	    out.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filename);
	    // A max age of 0 makes loadPlaylist accept the file at any age. An intent without this
	    // extra gets the 24-hour default in onHandleIntent instead.
	    out.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// 0 means always load if found
	    return out;
	}
	
	
	/**
	 * Tries to load a playlist.  Sets the status to FRESH on success,
	 * STALE if the playlist is too old, NOT_FOUND or ERROR_LOADING on
	 * failure.
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillis If the playlist is found to be older than this,
	 *                    do not load it; 0 means load it no matter how old
	 *                    it is.
	 * @return The playlist or NULL if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	    Playlist out = null;
	    
	    loader = new Playlist.PlaylistLoader();
	    if(loader != null)
	    {
	        try
	        {
	            long loadTime = System.currentTimeMillis();
	            loader.open(this, filename);
	            // If open was cancelled, no status is set here and null is returned; if it failed
	            // without throwing, the status is ERROR_LOADING. onHandleIntent then reports either
	            // the cancel or a not-loaded broadcast.
	            if(loader.hasFailed())
	            {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            if(!(loader.isCancelled() || loader.hasFailed()))
	            {
	                // Only load the playlist if maxAgeMillis is 0 or if it
	                // is not older than maxAgeMillis
	                long age = loadTime - loader.timestamp;
	                // A negative age (file timestamp later than now) counts as stale. Example:
	                // maxAgeMillis 86400000 and a file saved 90000000 ms ago gives STALE.
	                if(maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
	                {
	                    // If read throws, FRESH is never set and the catch below sets the failure
	                    // status.
	                    out = loader.readPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                }
	                else // too old
	                {
	                    setStatus(PlaylistStatus.STALE);
	                    out = null;
	                }
	            }
	        }
	        catch(FileNotFoundException e1)
	        {
	            // FileNotFoundException must be caught before IOException because it is a
	            // subclass; the reverse order does not compile.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch(IOException e2)
	        {
	        	e2.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
	    }
	    return out;
	}
	
	
	/**
	 * Retrieve the PlaylistManager status stored in preferences.
	 * @param context Context to get preferences from.
	 * @return Status we found.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
	    PlaylistStatus out = PlaylistStatus.UNKNOWN;
	    
	    // Uses the same preferences file and key that setStatus writes, so the status can be read
	    // without a running service instance.
	    SharedPreferences prefs = context.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager", Context.MODE_PRIVATE);
	    if(prefs != null && prefs.contains("STATUS"))
	    {
	        // setStatus stores the enum name, which valueOf turns back into the constant.
	        out = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    
	    return out;
	}
	
	/**
	 * Prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix()
	{ return "com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager."; }
	
	
	/**
	 * Sets the playlist currently being worked on.
	 * @param newPlaylist The playlist currently being worked on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{ currentPlaylist = newPlaylist; }
	
	
	/**
	 * Attempts to save a playlist.  Sets the status to SAVING and then
	 * SAVED on success; in case of failure, sets the status to
	 * ERROR_SAVING and broadcasts an error.
	 * @param saveTarget Playlist to save.
	 * @param filename Name to save it with.
	 */
	private void savePlaylist(Playlist saveTarget, String filename)
	{
	    // Starts true so that a null playlist, or a null or empty filename, ends in ERROR_SAVING
	    // and an error broadcast.
	    boolean error = true;
	    if(saveTarget != null && filename != null && !"".equals(filename))
	    {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(saveTarget);
	        if(loader != null)
	        {
	            try
	            {
	                loader.save(this, filename);
	                // Cleared only after save returns without throwing.
	                error = false;
	                setStatus(PlaylistStatus.SAVED);
	                
	            	Intent outbound = new Intent();
	            	outbound.setAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            	outbound.addCategory(Intent.CATEGORY_DEFAULT);
	            	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filename);
	            	broadcastManager.sendBroadcast(outbound);	            	
	            }
	            catch(IOException e)
	            {
	            	e.printStackTrace();
	                error = true;
	            }
	        }
	    }
	    if(error)
	    {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    }
	}
	
	
	/**
	 * Sets the playlist status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy is what broadcastError and onDestroy read in this instance.
		this.status = status;
		
		// Also store the status in preferences so getStatus can
		// retrieve it
		SharedPreferences prefs = this.getSharedPreferences("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcasts an ERROR intent.  All fields are optional.
	 * @param filename Filename, if an issue with a particular file,
	 *                 or NULL.
	 * @param playlistID Playlist ID, if an issue with a particular
	 *                   playlist, or NULL.
	 */
	private void broadcastError(String filename, String playlistID)
	{
    	Intent outbound = new Intent();
    	outbound.setAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.ERROR");
    	outbound.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries the status set just before the call, so receivers can tell which operation
    	// failed, e.g. ERROR_LOADING or CANCELLED_EXPANDING.
    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
    	if(filename != null)
    	{
        	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filename);
    	}
    	if(playlistID != null)
    	{
        	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    	}
    	broadcastManager.sendBroadcast(outbound);	            	
	}
	
	
	/**
	 * Get the playlist currently being worked on.
	 * @return Playlist or null if none.
	 */
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }


	/**
	 * Convenience method for determining whether a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored status, so it reflects the last value written even after the service
		// has ended.
		return 
		(
			getStatus(context)
		    ==
			PlaylistStatus.EXPANDING
		);
	}


	/**
	 * Convenience method for determining whether a playlist is being loaded
	 * or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return 
		(
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}


	/**
	 * Convenience method for determining whether a playlist is being saved
	 * or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return 
		(
			(status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)
		);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any reply is sent; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// Cancel unfinished loader work, unless we are saving
		if(status != PlaylistStatus.SAVING)
		{
			// During SAVING the loader is not cancelled from here. Only a read or write still in
			// progress is cancelled.
			if
			(
				loader != null && 
				(
					(loader.isPending()) || (loader.isRunning())
				)
			)
			{
				loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
		}

		// Cancel an unfinished expansion
		if
		(
			expander != null && 
			(
				(expander.isRunning()) || (expander.isPending())
			)
		)
		{
			expander.cancel();
		}
		
		// The cancel flags are set before the superclass stops the worker.
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// LOAD a playlist
			if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
				
				// How old to allow playlist to be before declaring it "stale" (default = 24 hours)
				long maxAge = intent.getLongExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if
				(
					filename == null ||
					"".equals(filename)
				)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{	
					// Start the process
					Playlist loadTarget = loadPlaylist(filename, maxAge);
		            
					// Checked before the result, so a cancel request is reported as
					// CANCELLED_LOADING even if a playlist was read.
					if
					(
						cancelled ||
						(
							loader != null &&
							loader.isCancelled()
						)
						||
						(
							expander != null &&
							expander.isCancelled()
						) // cancelled
					)
					{
			            setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					}
					else if(loadTarget != null) // success
					{
	                    if(loadTarget != null)
	                    {
	                    	Intent outbound = new Intent();
	                    	outbound.setAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                    	outbound.addCategory(Intent.CATEGORY_DEFAULT);
	                    	// currentPlaylist is replaced before the broadcast, so receivers
	                    	// calling getCurrentPlaylist see the new playlist.
	                    	currentPlaylist = loadTarget;
	                    	// Hand the new playlist to the audio service
	                    	AudioService.onPlaylistLoaded(loadTarget);
	                    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filename);
	                    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", loadTarget.id);
	                    	broadcastManager.sendBroadcast(outbound);	                    	
	                    }
					}
	                else // failure
	                {
                    	Intent outbound = new Intent();
                    	outbound.setAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    	outbound.addCategory(Intent.CATEGORY_DEFAULT);
                    	// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS", status.name());
                    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", filename);
                    	broadcastManager.sendBroadcast(outbound);	                    	
	                }
				}
			}
			// EXPAND the current playlist
			else if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so that a concurrent setCurrentPlaylist does not change the
				// target mid-expansion.
				Playlist theTarget = currentPlaylist;
				if(theTarget == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Get the ID so we can include it even if we have to abort
		            String thePlaylistID = theTarget.id;
					
					// Get parameters for resources
					int filesResID = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResID = intent.getIntExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					// Should we save our bundle afterwards?
					String soundBundleFilename = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename keeps the flag as
					// sent, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand =
						"".equals(soundBundleFilename)
						?
						false
						:
						intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// A cancel received before this point skips the expansion entirely.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, theTarget.id);
	                    return;
					}
					else if (theTarget != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							expander = new Playlist.PlaylistExpander(theTarget.id, theTarget.name);
							if(expander != null)
							{
								// Get resource string arrays by resource ID
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descsResID);								
								String[] types = resources.getStringArray(typesResID);
								
								// Copy settings from the current playlist
								expander.order = theTarget.order;
								expander.shuffleMode = theTarget.shuffleMode;
								expander.repeatMode = theTarget.repeatMode;
								expander.seed = theTarget.seed;
								
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							} // got expander
						} // got resources
					} // doing work
					
					// Checked first, so a cancelled expansion is reported as cancelled even if
					// build returned a playlist.
					if
					(
						expander != null
						&&
						expander.isCancelled()
					)
					{
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, thePlaylistID);
					}
					else if(expanded != null) // success
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the playlist to the audio service
		                AudioService.onPlaylistExpanded(expanded);

	                    if(expanded != null)
	                    {
	                    	Intent outbound = new Intent();
	                    	outbound.setAction("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                    	outbound.addCategory(Intent.CATEGORY_DEFAULT);
	                    	currentPlaylist = expanded;
	                    	outbound.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                    	broadcastManager.sendBroadcast(outbound);	                    	
	                    }
	                    
	                    // Save the expanded playlist if asked to
	                    if(saveAfterExpand)
	                    {
	                    	// Runs after the EXPANDED broadcast. Its result overwrites EXPANDED
	                    	// with SAVED or ERROR_SAVING.
	                    	savePlaylist(expanded, soundBundleFilename);
	                    }
					}
	                else // failure
	                {
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, thePlaylistID);
	                }
				}
			}
			// SAVE the current playlist to a file
			else if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again. A null current playlist or a missing filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to a file named per the intent
				// and set status accordingly
				savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.CANCEL".equals(action))
			{
				// Nothing to do here; onStartCommand handles cancelling
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent is delivered, not after the queued work. The
		// worker sees the result through the volatile fields.
		if
		(
			intent != null &&
			"com.cynelia.realcatsoundsoffline.Audio533354.PlaylistManager.action.CANCEL".equals
			(
				intent.getAction()
			)
		)
		{
			// Stays true for the life of this instance, so a later LOAD or EXPAND in the same
			// instance is reported as cancelled.
			cancelled = true;
			if(loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadCancelState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}
			
			// Stop the service
			stopSelf();
		}
		// The superclass still queues the CANCEL intent, which reaches onHandleIntent only after
		// earlier intents.
		return super.onStartCommand(intent, flags, startId);
	}


}
