/*
 * Shows a list of sound tracks, plays them through a bound audio service and offers per-track
 * actions: sharing, caching, downloading, and setting a track as ringtone, notification or alarm
 * sound. The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio533348_PlaylistManager, whose broadcasts replace the playlist field, hand it to the audio
 * service and refresh the adapter. onStart binds both services and registers three local
 * receivers, and onStop undoes each of these steps. Setting a sound runs a chain of permission
 * steps that carries the request in pendingPermissionRequest and pendingTrackIndex.
 */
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.cynelia.realcatsoundsoffline.CacheItem.CacheState;
import com.cynelia.realcatsoundsoffline.Playlist.RepeatMode;
import com.cynelia.realcatsoundsoffline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio533348 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Shared by every instance; the checker is asked in isParentReachable whether the parent
	 * screen can be reached.
	 */
	private static boolean verboseLogging = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Supplies the class names the base activity treats as parents of this screen, read from a
	 * string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stays -1 until onCreate resolves it through Branding.getIndex; the share texts pass it to
	 * Branding.getAppName.
	 */
	int appTitleId = -1;

	/**
	 * These six fields hold the text that onPrepareDialog writes into the track info dialog;
	 * showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Vertical scroll offset of the description inside the track info dialog, read from the live
	 * view on save and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; it
	 * stays null until the track info dialog has been created.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Track whose info is being fetched behind the progress dialog. It is saved as a parcelable,
	 * and a non-null value on restore makes onCreate pass a zero max age when loading the
	 * playlist.
	 */
	AudioItem pendingItem;
	/**
	 * hasDifferentHtml compares a stream uri against this value, and the value travels through the
	 * saved-instance bundle.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it; showTrackInfo clears it when results arrive.
	 */
	BackgroundTask pendingTask;

	/**
	 * True when the track resource arrays need expansion by the playlist manager instead of a
	 * direct build; decides the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both a playlist and the audio service exist; onCreate sets it
	 * false, so only code that sets it true again can trigger that start.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when the activity is being retained across a configuration change, so onUserLeaveHint
	 * and onDestroy leave playback running; onPause clears it again.
	 */
	private boolean retainingInstance;

	protected static final int TRACK_INFO_DIALOG_ID = 2;
	protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	private MenuItem refreshMenuItem;
	/**
	 * True when the refresh spinner should be shown but the menu item did not exist yet;
	 * onCreateOptionsMenu applies it once the item is inflated.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Whether the options menu keeps its refresh item; only expandable playlists can be refreshed.
	 */
	private boolean needRefreshAction;

	// request codes for the storage permission, one per sound type to set
	protected static final int REQUEST_SET_RINGTONE = 1;
	protected static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	protected static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Activity result code for the system write-settings screen, kept apart from the permission
	 * codes 1 to 3.
	 */
	protected static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	// sound types passed to SetRingtoneService
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_VIEW_FILE_LINK = 6;
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_VIEW_FILE_NAME = 15;
	private static final int CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_RESUME = 16;
	private static final int CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_DELETE = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_DOWNLOADS = 19;

	/**
	 * -1 in both fields means no sound-setting request is waiting; every exit of the permission
	 * chain resets them to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Current playlist, replaced by the manager broadcasts and, when the service already holds the
	 * same list, by the service's own instance.
	 */
	private Playlist playlist;

	/**
	 * These view references are looked up lazily; onStop and playTrack null them so the next use
	 * looks them up again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * One toast is reused, so quick repeated repeat-mode changes replace the message instead of
	 * stacking toasts.
	 */
	private Toast toast = null;

	private int accentColor = -536870913;
	private int accentTextColor = -536870913;

	/**
	 * serviceStartRequested marks a bind that has been issued but not yet connected; onStop
	 * unbinds when either flag is set, and onStart skips a second bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	/**
	 * These flags decide both which context menu entries are added and whether the chosen entry is
	 * acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Overwritten from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
	 * by the service connection or refreshAdapter, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Connects to the bound audio service and reconciles playlists: an empty service gets this
	 * playlist, while a service already holding the same playlist lends its instance to this
	 * screen.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceReference; the null check below also
			// covers a reference that has been cleared.
			ServiceBinder binder = (ServiceBinder) service ;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist() ;

				// A service with no playlist, or an empty one, takes this screen's list without
				// autoplay.
				if (audioServicePlaylist == null || 0 == audioServicePlaylist.size()) {
					audioService.setPlaylist(playlist) ;
					audioService.playerType = 1;
					audioService.setAutoPlay(false) ;
				} else if (playlist.isSamePlaylist(audioServicePlaylist)) {
					// Adopting the service's instance keeps its current index and playback state,
					// and the adapter is pointed at the same object so the list shows them.
					playlist = audioServicePlaylist ;
					audioService.playerType = 1;
					audioService.setAutoPlay(false) ;
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter() ;
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist) ;
					}
				}

				// A requested track wins over the generic autoplay of track 0; both flags are
				// cleared so the start happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack) ;
					autoPlayTrack = -1 ;
					autoPlayPending = false ;
				} else if (autoPlayPending) {
					playTrack(0) ;
					autoPlayPending = false ;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;

	/**
	 * Registered nowhere in this class and has an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * cacheBinder is cleared on disconnect.
	 */
	private boolean cacheServiceBound;
	private AudioCacheManager cacheBinder;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Connection to the cache service; onStart binds it every time and onStop unbinds it every
	 * time, so the bind and unbind calls stay balanced.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Points the cache service at the shared cache file, then asks it to merge and delete
			// the screen's own cache file.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio533348_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay
	 * extra and either starts the playlist manager or builds the playlist directly. The base
	 * onCreate runs first so the views from setContentView exist before findViewById.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned here, before onStart registers the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this) ;
		setToolbarTitle(R.string.Audio533348_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appTitleId == -1) {
			appTitleId = Branding.getIndex(this) ;
		}
		boolean gettingTrackInfo = false;
		// Keys restored here mirror onSaveInstanceState; a missing key gives null, false or the
		// given default.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") ;
			lastBadHtml = savedInstanceState.getString("LastBad7Html") ;
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo") ;
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle") ;
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
			trackArtist = savedInstanceState.getString("TrackInfoArtist") ;
			trackYear = savedInstanceState.getString("TrackInfoYear") ;
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
			trackDescription = savedInstanceState.getString("TrackInfoDescription") ;
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0) ;
			// Restoring the status text also writes it into the title view.
			statusText = savedInstanceState.getString("StatusText") ;
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady") ;
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction") ;
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// fromNotification is read but nothing in this method acts on it.
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false ;
		// While the manager is still loading a previous request, no new load or build is started
		// here; its broadcast will deliver the playlist.
		if (!Audio533348_PlaylistManager.isLoading(Audio533348.this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio533348_track_types, R.array.Audio533348_track_files) ;
			if (playlistExpandable) {
				needRefreshAction = true ;
				// Passes a one-day max age (86,400,000 ms), or zero when a track info dialog is
				// being restored or was being fetched.
				loadPlaylistService(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L) ;
			} else {
				// Non-expandable tracks are built synchronously from the four resource arrays
				// under a fixed playlist id, so no manager round trip is needed.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio533348.this) ;
				expander.id = "Audio533348/playlist_974294_856181_533348" ;
				Playlist.PlaylistExpander tracksExpander = expander
						.addTracks(this,
								R.array.Audio533348_track_files,
								R.array.Audio533348_track_titles,
								R.array.Audio533348_track_descriptions,
								R.array.Audio533348_track_types) ;
				tracksExpander.source = Playlist.PlaylistSource.MANUAL ;
				tracksExpander.shuffleMode = getShuffleMode() ;
				tracksExpander.repeatMode = getRepeatMode() ;
				// The owner class name is stored on the playlist together with the MANUAL source
				// and the current modes.
				tracksExpander.ownerClassName = getClass().getName() ;
				playlist = tracksExpander.build() ;
				refreshAdapter();
			}
		} else {
			// After recreation the expandable and refresh flags come from the bundle; only a fresh
			// start recomputes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio533348_track_types, R.array.Audio533348_track_files) ;
				needRefreshAction = playlistExpandable ;
			}

			// If an expansion is under way, the refresh spinner is shown now or deferred until the
			// menu exists.
			if (Audio533348_PlaylistManager.isExpanding(Audio533348.this)) {
				updateRefreshFlag() ;
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout)) ;

		// Remembers the display rotation so onPause can tell a rotation-triggered pause from other
		// pauses.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation() ;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist JSON file; the result arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is passed on unchanged in
	 * milliseconds.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent loadPlaylistIntent = new Intent("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.action.LOAD", null, Audio533348.this, Audio533348_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533348_playlist.json");
		loadPlaylistIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent) ;
	}

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the field,
	 * gets the stored modes and is passed to the service; a failed load triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

			if ("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; a service with no playlist counts as playing this one.
				boolean playing = false ;
				if (audioService != null) {
					playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ;
				}

				RepeatMode repeatMode = getRepeatMode() ;
				ShuffleMode shuffleMode = getShuffleMode() ;
				Playlist managerPlaylist = Audio533348_PlaylistManager.getCurrentPlaylist() ;
				if (managerPlaylist != null) {
					// The manager's playlist carries its own modes, so the stored repeat mode and
					// the shuffle mode are reapplied before anyone uses it.
					playlist = managerPlaylist ;
					playlist.repeatMode = repeatMode ;
					playlist.shuffleMode = shuffleMode ;
					syncServicePlaylist(playlist) ;

					refreshAdapter() ;
					// A freshly loaded list is written back through savePlaylist.
					savePlaylist() ;
					// playing can only be true when audioService is non-null, so this dereference
					// is guarded.
					if (playing) {
						audioService.setPlaylist(playlist) ;
						audioService.playerType = 1;
					}
				}
			} else if ("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding the playlist from the resource arrays.
				expandPlaylist() ;
			} else if ("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = false ;
				if (audioService != null) {
					playing = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist) ;
				}
				RepeatMode repeatMode = getRepeatMode() ;
				ShuffleMode shuffleMode = getShuffleMode() ;
				Playlist managerPlaylist = Audio533348_PlaylistManager.getCurrentPlaylist() ;
				if (managerPlaylist != null) {
					playlist = managerPlaylist ;
					playlist.repeatMode = repeatMode ;
					playlist.shuffleMode = shuffleMode ;
					// After an expansion there is no save here; the expand request already set
					// SAVE_AFTER_EXPANDING.
					syncServicePlaylist(playlist) ;

					refreshAdapter() ;
					if (playing) {
						audioService.setPlaylist(playlist) ;
						audioService.playerType = 1;
					}
				}
				// The spinner started by expandPlaylist is hidden after each expansion result,
				// even when the manager has no playlist.
				hideRefreshProgress() ;
			} else if ("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS") ;
				if (text != null) {
					// The status text names a PlaylistStatus constant; only an expansion error
					// needs the spinner hidden, while load and save errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(text) ;
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break ;
						case ERROR_EXPANDING:
							hideRefreshProgress() ;
							break ;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's
	 * current track position when the service already holds the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a playlist. If the service holds no playlist
		// the new one is handed over as is.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist() ;
			if (audioServicePlaylist != null) {
				Playlist.isDebugEnabled() ;
				// The comparison is with this.playlist, which the receiver has already set to
				// newPlaylist, so the index work is skipped only when the service holds that very
				// instance.
				if (!audioServicePlaylist.isSameInstance(playlist)) {
					// A service playing some other playlist is left alone and keeps its own list.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return ;
					}
					// The service's index is trusted only if the item at it matches the service's
					// current item; otherwise the item is searched in the new list, first as an
					// item, then by uri, and -1 means not found.
					int index = audioServicePlaylist.getCurrentIndex() ;
					if (index == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem() ;
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri) ;
							}
						} else {
							index = -1 ;
						}
					}

					// An index of -1 or one outside the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index) ;
					}
				}

				// The playback state is copied only when the service already had a playlist.
				newPlaylist.playbackState = audioService.getPlaybackState() ;
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Each run flips the current-time view between visible (0) and invisible (4), producing a
	 * blink when the controller repeats it.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? 0 : 4) ;
				titleBlinkVisible = !titleBlinkVisible ;
			}
		}
	}) ;

	private String statusText;

	/**
	 * Preferences file and key for the repeat mode, shared by getRepeatMode and setRepeatMode.
	 */
	static final String PREF_REPEAT_MODE = "REPEAT_MODE" ;
	final static String PREFS_NAME = new String("com.cynelia.realcatsoundsoffline.SoundBoardActivity") ;
	private int toolbarColor;

	private boolean titleBlinkVisible = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Listens for the ringtone service's success and error broadcasts; both branches are empty, so
	 * receiving them has no visible effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

			if ("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private LocalBroadcastManager localBroadcastManager ;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reachability is decided by the shared parent checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material") ;
	}

	/**
	 * Runs the action picked from a track's context menu. The item id is the track position given
	 * to menu.add, and the group id picks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId() ;
		// An id of -1 carries no track position, so such items go straight to the base class.
		if (-1 != id) {
			// The fields are copied into locals once, so every case works on the same playlist and
			// service references even if a callback replaces a field meanwhile.
			final Playlist playlist = this.playlist ;
			final AudioCacheService audioCacheService = this.audioCacheService ;
			final AudioService audioService = this.audioService ;
			int groupId = item.getGroupId() ;
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the info
			// fetch for pendingItem.
			if (groupId == CONTEXT_MENU_GROUP_VIEW_FILE_LINK) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id) ;
					if (audioItem != null) {
						boolean isOnline = audioItem.trackType.isLiveStream() ;
						pendingItem = audioItem ;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID) ;
					}
				}
				return true ;
			}

			boolean trackAnalytics = false ;
			switch (groupId) {
				// Setting a sound needs write-settings access first, then storage access; without
				// the former, the request is parked and the system settings screen is offered.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_SET_RINGTONE, id) ;
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id) ;
						}
						return true ;
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_SET_NOTIFICATION_SOUND, id) ;
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id) ;
						}
						return true ;
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStoragePermissionThenSet(REQUEST_SET_ALARM_SOUND, id) ;
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id) ;
						}
						return true ;
					}
					break;
				// Shares plain text built from the item's metadata; without a playlist or item a
				// toast is shown and the case breaks, which still ends in the return true below.
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareAllowed) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, Branding.getAppName(this, appTitleId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent) ;
							return true ;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_VIEW_FILE_NAME:
					playTrack(id);
					trackAnalytics = true ;
					break;
				// Builds a PendingIntent that plays this track in AudioService and hands it to the
				// cache service, which can fire it once the file is cached. Live streams and items
				// that are not cacheable are skipped.
				case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id) ;
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							// Separate request codes from IdGenerator keep this PendingIntent and
							// the playlist-load one apart, so one does not replace the other.
							int requestCode = IdGenerator.next();
							String uri = audioItem.uri ;
							String title = audioItem.title ;
							Intent intent = new Intent("com.cynelia.realcatsoundsoffline.audio.action.PLAY", null, Audio533348.this, AudioService.class) ;
							intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", id);
							intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
							if (playlist != null) {
								intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio533348_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", title) ;
							}
							// The nested PendingIntent lets the audio service reload this screen's
							// playlist file by itself.
							Intent load = Audio533348_PlaylistManager.createLoadIntent(this, "Audio533348_playlist.json");
							intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio533348.this, IdGenerator.next(), load, 0));
							PendingIntent pi = PendingIntent.getService(Audio533348.this, requestCode, intent, 0) ;
							if (pi != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD start intent with autoplay and
								// the PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadCache(uri, false, true, pi) ;
								} else {
									Intent downloadIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
									downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", uri) ;
									downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true) ;
									downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", pi) ;
									startService(downloadIntent) ;
								}
								trackAnalytics = true ;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true ;
							}
						}
					}
					break;
				// Queues a plain download without autoplay, directly or through a DOWNLOAD start
				// intent when the cache service is not bound.
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id) ;
						if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri) ;
							} else {
								Intent downloadIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class) ;
								downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri) ;
								downloadIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false) ;
								startService(downloadIntent) ;
							}
							return true ;
						}
					}
					break;
				// Only works while the cache service is bound; it cancels the item's download
				// through cancelDownload.
				case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id) ;
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri) ;
							return true ;
						}
					}
					break;
				// Removes the cached copy, falling back to a DELETE start intent when the cache
				// service is not bound.
				case CONTEXT_MENU_GROUP_DELETE_FROM_DOWNLOADS:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri) ;
								startService(deleteIntent) ;
							}
							return true ;
						}
					}
					break;
				// Acts only when the service plays this playlist and this position is its current
				// track; it sends the service's pause action.
				case CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_RESUME:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio533348.this, audioService.getClass());
							startService(intent);
							return true ;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
							startService(intent);
							return true ;
						}
					}
					break;
				// For the current track, playback is reset and the stored progress set to 0; for
				// another track, only its progress is reset, and only when the cache service is
				// bound. The list is then redrawn.
				case CONTEXT_MENU_GROUP_PLAY_SERVICE_ONLY_DELETE:
					if (audioService != null && playlist != null) {
						boolean audioItemPlaying = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getItemUri(id), 0) ;
							}
							audioItemPlaying = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(id), 0) ;
							audioItemPlaying = true;
						}
						if (audioItemPlaying) {
							RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true ;
							}
						}
					}
					break;
				// Unknown groups go to the base class; every other case that breaks still ends in
				// return true below.
				default:
					return super.onContextItemSelected(item) ;
			}

			if (trackAnalytics) {
				String category = getAnalyticsEventName() ;
				String action = getActivityTitleForAnalytics();
			}
			return true ;
		}
		return super.onContextItemSelected(item) ;
	}

	/**
	 * Builds "title (album, artist, year) uri" from the item, leaving out empty parts, and wraps
	 * it in the listening_to string. Example: title Purr, album Soft, no artist, year 99 gives
	 * "Purr (Soft, 99)". With no title, the uri alone is used; with neither, an empty string is
	 * wrapped.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "" ;
		if (audioItem != null) {
			String intentTitle = audioItem.title ;
			if (intentTitle != null && intentTitle.length() > 0) {
				String title = intentTitle ;
				String album = audioItem.album ;
				String artist = audioItem.artist ;
				String year = audioItem.year ;
				boolean hasAlbum = album != null && album.length() > 0 ;
				boolean hasArtist = artist != null && artist.length() > 0 ;
				boolean hasYear = year != null && year.length() > 0 ;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (" ;
					if (hasAlbum) {
						title += album ;
						if (hasArtist) {
							title += ", " + artist ;
						}
						if (hasYear) {
							title += ", " + year ;
						}
					} else if (hasArtist) {
						title += artist ;
						if (hasYear) {
							title += ", " + year ;
						}
					} else if (hasYear) {
						title += year ;
					}
					title += ")" ;
				}

				// The uri is appended, after a space, only when the item says it is shareable.
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " " ;
					}
					title += audioItem.uri ;
				}
				text = title ;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri ;
			}
		}
		return getString(R.string.listening_to, text) ;
	}

	/**
	 * Builds a track's context menu. Each entry uses the track position as its item id, which
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position) ;
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title) ;
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title) ;
			}
			// The ringtone entry needs both permission and a device with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone) ;
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound) ;
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound) ;
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reads the repeat mode from preferences, defaulting to OFF when none is stored; valueOf
	 * throws if the stored text names no constant.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null ;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE) ;
		if (settings != null) {
			String text = settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()) ;
			repeatMode = RepeatMode.valueOf(text) ;
		}
		// These fallbacks apply only when no preferences object is available.
		if (repeatMode == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode ;
			} else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode() ;
			} else {
				repeatMode = RepeatMode.OFF ;
			}
		}
		return repeatMode ;
	}

	/**
	 * Returns SEQUENTIAL, and this is the mode that onCreate, expandPlaylist and the manager
	 * receiver apply to each playlist they build or adopt.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL ;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode ;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode() ;
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL ;
			}
		}
		return shuffleMode ;
	}

	/**
	 * Applies the mode to the service and the playlist, persists it with commit so it is written
	 * before returning, and shows showMessage in the reused toast when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode repeatMode, final String showMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode) ;
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode ;
		}

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE) ;
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit() ;
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name()) ;
				editor.commit() ;
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			if ((showMessage != null) && (showMessage.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(Audio533348.this, "",
							Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(showMessage);
					toast.show();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard" ;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533348_activity_title) ;
	}

	/**
	 * Gives "soundboard_event".
	 */
	private static String getAnalyticsEventName() {
		return "Soundboard".toLowerCase() + "_event" ;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false ;
	}

	@Override
	protected boolean isDetailActivity() {
		return false ;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true ;
	}

	/**
	 * A background colour of -1 leaves the stored toolbar colour unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor ;
		}
	}

	/**
	 * Inflates the options menu, pins the share action or removes it, and keeps or removes the
	 * refresh item. A spinner requested before the menu existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater() ;

		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu) ;

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share) ;
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
					item.setIcon(R.drawable.ic_share_black_24dp) ;
				}
			}
		} else {
			menu.removeItem(R.id.share) ;
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh) ;
			// Applies a refresh request that updateRefreshFlag could not apply because
			// refreshMenuItem was still null.
			if (refreshProgressVisible) {
				updateRefreshFlag() ;
			}
		} else {
			refreshMenuItem = null ;
			menu.removeItem(R.id.refresh) ;
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false) ;
	}

	/**
	 * Handles the return from the write-settings screen. The grant is read back from the system
	 * setting rather than from resultCode, and the parked request moves on to the storage step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean permissionGranted = true;

		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_PERMISSION:
				permissionGranted = canWriteSettings() ;
				if (permissionGranted) {
					// Both fields are checked, so a result with no parked request does nothing.
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						ensureStoragePermissionThenSet(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data) ;
	}

	/**
	 * Finishes the storage permission request; the request code names the sound type and
	 * pendingTrackIndex names the track. The pending fields are reset in every case, including the
	 * default one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean permissionGranted = true;

		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				// An empty result array, as when the request is interrupted, counts as denied.
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ;
				if (permissionGranted) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ;
				if (permissionGranted) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ;
				if (permissionGranted) {
					setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stops playback when the activity pauses for any reason other than a rotation, which is
	 * detected by comparing the current display rotation with the one recorded in onCreate. The
	 * list position is saved and the retain flag cleared.
	 */
	@Override
	protected void onPause() {
		super.onPause() ;

		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();

				// A rotation gives a different value here, so playback keeps going while the
				// activity is recreated.
				if (lastRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
					startService(intent);
				}
			}
		}

		saveListIndex() ;

		retainingInstance = false ;
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with this screen's list;
	 * false without a service or playlist.
	 */
	private boolean isThisPlaylistPlaying() {
		boolean thisPlaylistPlaying = false ;
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist() ;
			thisPlaylistPlaying = playlist.isSamePlaylist(audioPlaylist) ;
		}
		return thisPlaylistPlaying ;
	}

	/**
	 * Starts SetRingtoneService for the track once the checks pass: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and telephony for the ringtone type.
	 * Each failed check shows its own toast and stops.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem ;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex) ;
				} else {
					audioItem = null ;
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSetType(ringtoneType)),
								Toast.LENGTH_LONG).show() ;
						return ;
					}
					if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show() ;
						return ;
					}
					// The service gets the item, the playlist's asset folder and the sound type.
					Intent intent = new Intent(this, SetRingtoneService.class) ;
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem) ;
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType) ;
					startService(intent) ;
					return ;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
				return ;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
			return ;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSetType(ringtoneType)),
				Toast.LENGTH_LONG).show() ;
	}

	/**
	 * Maps a sound type to its display label for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String describeSetType(int setType) {
		int id ;
		switch (setType) {
			case RINGTONE_TYPE_ALARM:
				id = R.string.alarm_sound ;
				break ;
			case RINGTONE_TYPE_NOTIFICATION_SOUND:
				id = R.string.notification_sound ;
				break ;
			case RINGTONE_TYPE_RINGTONE:
				id = R.string.ringtone ;
				break ;
			default:
				throw new IllegalArgumentException("Invalid type: " + setType) ;
		}

		return getString(id) ;
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so only M and later
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this) ;
		} else {
			return true ;
		}
	}

	/**
	 * A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports a
	 * device without phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE) ;
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ;
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null always gives false.
	 */
	private boolean hasDifferentHtml(String html) {
		boolean result = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Needs the bound cache service to resolve the path, so it returns false while unbound, and
	 * for null or empty names.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists() ;
	}

	/**
	 * Parks the request and explains why the write-settings access is needed. OK opens the system
	 * screen for this package with REQUEST_WRITE_SETTINGS_PERMISSION, and cancel or dismissal
	 * clears the parked request.
	 */
	private void requestWriteSettingsPermission(int permissionRequest, final int trackIndex) {
		pendingPermissionRequest = permissionRequest;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
								intent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}) ;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the button argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show() ;
	}

	/**
	 * Sets the sound at once if storage access is already granted; otherwise asks for it, first
	 * through an explanation dialog when the platform suggests a rationale. The request code
	 * passed on is the sound-type code, read back in onRequestPermissionsResult.
	 */
	private void ensureStoragePermissionThenSet(int permissionRequest, int trackIndex) {
		pendingPermissionRequest = permissionRequest ;
		pendingTrackIndex = trackIndex ;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								boolean handled = true ;
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the parked field, since the dialog outlives this
										// call.
										ActivityCompat.requestPermissions(Audio533348.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest) ;
										break ;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										handled = false ;
										break ;
								}

								if (!handled) {
									pendingPermissionRequest = -1 ;
									pendingTrackIndex = -1 ;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1 ;
								pendingTrackIndex = -1 ;
							}
						}) ;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest) ;
			}
		} else {
			// Any code other than the three sound codes sets nothing, but the pending fields are
			// still cleared.
			switch (permissionRequest) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Fills a dialog each time it is shown. The track info dialog gets its texts, and each
	 * metadata section is hidden when empty. The progress dialog starts the info fetch for
	 * pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog) ;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Only runs while the info is meant to be visible and the view has been inflated
				// by onCreateDialog.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((trackTitle != null && trackTitle
								.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeadingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView
							.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after layout, when the restored
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Each showing of the progress dialog starts a new fetch, and pendingTask is kept so
			// cancelling the dialog can stop it.
			case GETTING_TRACK_INFO_DIALOG_ID:
				if (pendingItem != null) {
					if (pendingItem.trackType.isLiveStream()) {
						// A stream is queried only if its uri differs from lastBadHtml; otherwise
						// empty info is shown at once.
						if (hasDifferentHtml(pendingItem.uri)) {
							final AudioItem item = pendingItem;
							pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio533348_StreamInfoListener(this, item));
							pendingTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(pendingItem, TrackInfo.empty()) ;
						}
					} else {
						final AudioItem item = pendingItem;
						pendingItem = item;
						Audio533348_TrackInfoCallback listener = new Audio533348_TrackInfoCallback(this, item);
						// Assets are opened from the playlist folder when one is set, for example
						// folder cats and file purr.mp3 gives cats/purr.mp3.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task ;
							try {
								String fileName = item.uri ;
								String folder = playlist != null ? playlist.folder : null ;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName ;
								}
								AssetFileDescriptor afd = getAssets().openFd(fileName) ;
								task.execute(afd) ;
							} catch (IOException e) {
								e.printStackTrace() ;

								pendingTask = null ;
								pendingItem = null ;
								if (handler != null) {
									handler.post(new Audio533348_TrackInfoRunnable(this, item)) ;
								}
							}
						} else {
							// Non-asset tracks are fetched by uri in a RemoteInfoTask.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// Without a pending item, for example after restore, an error runnable is
					// posted instead.
					if (handler != null) {
						handler.post(new Audio533348_TrackInfoErrorRunnable(this)) ;
					}
				}
				break;
		}
	}

	/**
	 * Receives fetched info, clears the pending fetch and, on the handler, swaps the progress
	 * dialog for the track info dialog. Artist, album and year are always emptied here.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		pendingTask = null ;
		pendingItem = null ;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID) ;

					// TrackInfo.empty() is compared by reference, so only that exact instance
					// counts as no info.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						// With a stream title the dialog title becomes the track title, a blank
						// line and the stream title.
						trackTitle = info.getStreamTitle().length() > 0 ? item.title + newLine
								+ newLine + info.getStreamTitle() : item.title;
						// A non-zero status reads as online; listener counts and bitrate follow on
						// separate lines.
						trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						trackShoutcast += newLine
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						trackShoutcast += newLine
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						trackShoutcast += newLine
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners);
						trackShoutcast += newLine
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasDifferentHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Creates the two dialogs on first use. The track info view is kept in a field for
	 * onPrepareDialog, and closing that dialog by OK or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogToReturn = null;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialogToReturn = builder
						.setTitle(
								R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
									                    int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				progDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the fetch and removes the dialog, so the next
								// showDialog builds a fresh one and onPrepareDialog starts a new
								// fetch.
								if (pendingTask != null) {
									pendingTask.cancel(true) ;
									pendingTask = null ;
									pendingItem = null ;
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							}
						});
				dialogToReturn = progDialog;
				break;

			default:
				dialogToReturn = super.onCreateDialog(id);
				break;
		}

		return dialogToReturn;
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF and any unmapped value
	 * check the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.repeat_mode) ;
		if (item != null) {
			SubMenu submenu = item.getSubMenu() ;
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode() ;

				int id = R.id.repeat_mode_off ;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem submenuItem = submenu.findItem(id) ;
				if (submenuItem != null) {
					submenuItem.setChecked(true) ;
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
	 * sync task, unbinds both services and unregisters the receivers that onStart registered.
	 */
	@Override
	protected void onStop() {
		super.onStop() ;

		if (playlistExpandable && !Audio533348_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist() ;
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true) ;
			cacheSyncTask = null ;
		}

		// A bind that is only requested still holds the connection, so it is unbound as well.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection) ;
			serviceBound = false ;
			serviceStartRequested = false ;
		}
		// The cache service is bound in every onStart, so it is unbound every time here.
		unbindService(cacheServiceConnection) ;
		cacheServiceBound = false ;
		audioCacheService = null ;

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver) ;
			audioServiceReceiver = null ;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver) ;
			setRingtoneReceiver = null ;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver) ;
			playlistManagerReceiver = null ;
		}

		// Views are dropped so later lookups find the views of whatever layout is current.
		titleView = null ;
		seekBar = null ;

		hideRefreshProgress() ;
	}

	/**
	 * The manager reads the playlist from its static current playlist, so that is set before the
	 * SAVE intent starts it.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.action.SAVE", null, Audio533348.this, Audio533348_PlaylistManager.class) ;
		managerIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533348_playlist.json") ;
		Audio533348_PlaylistManager.setCurrentPlaylist(playlist) ;
		startService(managerIntent) ;
	}

	/**
	 * On return to an expandable screen the ads are refreshed. The manager's last status picks the
	 * next step: re-expand after EXPANDED, or reload with a one-day max age after SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart() ;

		if (playlistExpandable) {
			AdManager.refresh() ;
			PlaylistStatus status = Audio533348_PlaylistManager.readStatus(this) ;
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist() ;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L) ;
			}
		}
	}

	/**
	 * Called only when the activity is being recreated for a configuration change, so the flag
	 * spares playback in onDestroy.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed() ;
	}

	/**
	 * Fires when the user leaves the screen, for example with Home, and stops playback unless the
	 * instance is being retained.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
			startService(intent);
		}
	}

	/**
	 * Stops playback unless retained, cancels any info fetch and drops the service reference
	 * before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
			startService(intent);
		}
		if (pendingTask != null) {
			pendingTask.cancel(true) ;
			pendingTask = null ;
		}

		pendingItem = null ;
		audioService = null ;

		super.onDestroy() ;
	}

	/**
	 * Handles the options menu; handled stays true for consumed items and false ones go to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true ;
		switch (item.getItemId()) {
			// Always shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(Audio533348.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
					startService(intent);
				}
				break;
			// Refresh saves the list position and starts a new expansion.
			case R.id.refresh:
				saveListIndex();
				expandPlaylist();
				getAnalyticsEventName() ;
				getActivityTitleForAnalytics() ;
				break;
			// The shuffle items leave handled false, so they reach the base class.
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL ;
				handled = false ;
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = ShuffleMode.SHUFFLE;
				handled = false ;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false ;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false ;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false ;
				}
				break;
			// Prefers the active service's now-playing text, leaving out the no-track placeholder,
			// and adds the current item's uri if shareable. Without an active service the
			// playlist's current item is used, and with neither the app name is shared.
			case R.id.share:
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.isActive()) {
					String nowPlayingText = this.audioService.getNowPlayingText() ;
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText) ;
					}
					AudioItem audioItem = this.audioService.getCurrentItem() ;
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " " ;
						}
						nowPlaying += audioItem.uri ;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = this.playlist.getCurrentItem() ;
					nowPlaying = buildNowPlayingText(audioItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, Branding.getAppName(this, appTitleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				break;

			default:
				handled = false ;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item) ;
	}

	/**
	 * Reads the player type, binds the soundboard service once, binds the cache service and
	 * registers the three local receivers. Each receiver is registered only when its field is
	 * null, which matches the nulling in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart() ;

		playerType = PodcastPreferences.getPlayerType(this) ;

		// The flag is set before binding, so repeated onStart calls do not bind twice while the
		// connection is pending.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true ;

			Intent overrideIntent = new Intent("com.cynelia.realcatsoundsoffline.soundboard.action.START", null, Audio533348.this, SoundboardService.class) ;
			overrideIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1) ;
			bindService(overrideIntent, audioServiceConnection, Context.BIND_AUTO_CREATE) ;
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE) ;

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED") ;
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter) ;
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET") ;
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter) ;
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_LOADED") ;
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter) ;
			}
		}
	}

	/**
	 * Created on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shows the service position on the seek bar and in the time text, then reposts itself a
	 * second later while playing. A position of -1 is set as is on the seek bar but shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return ;
			}
			if (seekBar == null) {
				return ;
			}
			int mediaPositionMillis = audioService.getCurrentPosition() ;
			if (mediaPositionMillis != -1) {
				seekBar.setProgress(mediaPositionMillis);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(mediaPositionMillis));
				}
			} else {
				seekBar.setProgress(mediaPositionMillis);
				if (currentTimeView == null) {
					currentTimeView = (TextView) findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Stores the text for onSaveInstanceState and writes it to the title view, which is looked up
	 * on first use.
	 */
	private void setStatusText(String text) {
		statusText = text ;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title) ;
		}
		if (titleView != null) {
			titleView.setText(text) ;
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service plays this screen's playlist:
	 * state changes redraw the list, position changes move the seek bar, and errors go to the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction() ;

			if (isThisPlaylistPlaying()) {
				if ("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
					intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Missing positions default to 0.
						int mediaPosition = intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0) ;

						seekBar.setProgress(mediaPosition);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(mediaPosition));
						}
					}
				} else if ("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");

					if (error != null) {
						setStatusText(error) ;
					}
				}
			}
		}
	}

	/**
	 * Marks the track as current, hands the whole playlist to the service and sends the play
	 * action with the index. The service is bound again when the connection flag is down.
	 */
	private void playTrack(int index) {
		Playlist playlist = this.playlist ;
		if (playlist != null) {
			playlist.setCurrentIndex(index) ;
		}
		AudioItem audioItem = null;
		// The item comes from the adapter, so playback starts only when the adapter and the
		// service both exist.
		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		if (audioAdapter != null) {
			audioItem = audioAdapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist) ;
			audioService.playerType = 1;
			audioService.setAutoPlay(false) ;
			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, Audio533348.this, audioService.getClass());
			audioServiceIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", index);
			startService(audioServiceIntent);

			// Cleared so the next status update looks the title view up again.
			titleView = null;

			if (!serviceBound) {
				serviceStartRequested = true ;
				this.bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Negative positions, such as a click on no item, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position) ;
		String category = getAnalyticsEventName() ;
		String action = getActivityTitleForAnalytics();
	}

	/**
	 * Display rotation recorded in onCreate and compared in onPause.
	 */
	private int lastRotation = -1;

	/**
	 * Dispatches the player buttons. Play, pause and stop go to the service; previous and next go
	 * to the service only when it plays this list, and otherwise move the local current index and
	 * redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist) ;
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio533348.this, audioService.getClass());
					// Without a playlist the play request asks for index 0.
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
					startService(intent);
					String category = getAnalyticsEventName() ;
					String action = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio533348.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isThisPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio533348.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter() ;
						if (adapter != null) {
							adapter.notifyDataSetChanged() ;
						}
					} else {
						Toast.makeText(Audio533348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isThisPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio533348.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL) ;
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter() ;
						if (adapter != null) {
							adapter.notifyDataSetChanged() ;
						}
					} else {
						Toast.makeText(Audio533348.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode() ;
				String shuffleMessage = null ;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE ;
					shuffleMessage = getString(R.string.audio_shuffle_is_on) ;
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL ;
					shuffleMessage = getString(R.string.audio_shuffle_is_off) ;
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, persisting the new
				// mode and showing its message.
				RepeatMode repeatMode = getRepeatMode() ;
				String repeatMessage = null ;
				switch (repeatMode) {
					case ALL_TRACKS:
						repeatMode = RepeatMode.OFF ;
						repeatMessage = getString(R.string.repeat_is_off) ;
						break ;
					case OFF:
						repeatMode = RepeatMode.ONE_TRACK ;
						repeatMessage = getString(R.string.repeating_current_song) ;
						break ;
					case ONE_TRACK:
						repeatMode = RepeatMode.ALL_TRACKS ;
						repeatMessage = getString(R.string.repeating_all_songs) ;
						break ;
				}
				setRepeatMode(repeatMode, repeatMessage) ;
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * so onCreateOptionsMenu can apply it later.
	 */
	private void updateRefreshFlag() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem) ;
			refreshProgressVisible = false ;
		} else {
			refreshProgressVisible = true ;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so no deferred spinner is started later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem) ;
		}
		refreshProgressVisible = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the fixed id and current modes, then sends
	 * the resource array ids to expand. SAVE_AFTER_EXPANDING asks the manager to store the result,
	 * and the refresh spinner runs until the broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.cynelia.realcatsoundsoffline.Audio533348.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio533348_PlaylistManager.class) ;
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio533348.this) ;
		expander.id = "Audio533348/playlist_974294_856181_533348" ;
		expander.source = Playlist.PlaylistSource.MANUAL ;
		expander.shuffleMode = getShuffleMode() ;
		expander.repeatMode = getRepeatMode() ;
		expander.ownerClassName = getClass().getName() ;
		Playlist expanderPlaylist = expander.build() ;
		// The seed must be set before the EXPAND intent starts the manager, which reads it as the
		// current playlist.
		Audio533348_PlaylistManager.setCurrentPlaylist(expanderPlaylist) ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533348_track_files) ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533348_track_titles) ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533348_track_descriptions) ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533348_track_types) ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533348_playlist.json") ;
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
		startService(expandIntent) ;
		updateRefreshFlag() ;
	}

	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
	 * list position and then handles any pending autoplay.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return ;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, Audio533348.this, this, playlist, R.layout.audio_list_row_audio533348) ;
			recyclerView.setAdapter(adapter) ;
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter() ;
			if (adapter != null) {
				adapter.setPlaylist(playlist) ;
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE) ;
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0) ;
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) ;
				// Autoplay only takes over a stopped service or one paused on another playlist, so
				// a paused track of this list is not restarted. The flags are cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack) ;
				}
				autoPlayTrack = -1 ;
				autoPlayPending = false ;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist()) ;
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0) ;
				}
				autoPlayPending = false ;
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Stores the first fully visible row in the activity's preferences as listIndex; -1 (no row
	 * fully visible) is stored as 0.
	 */
	private void saveListIndex() {
		if (layoutManager == null) {
			return;
		}
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == -1) {
			firstVisibleItem = 0;
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", firstVisibleItem);
		editor.commit();
	}

	/**
	 * Brings the cache state of every playlist item in line with the files on disk
	 * and with what the audio service is currently playing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Must be assigned before execute, since doInBackground dereferences it at once.
		 */
		Audio533348 activity;

		/**
		 * Walks the playlist and fixes each cached item. Saved items lose the saved mark if
		 * caching is off or the file is gone; DOWNLOADED items become saved or NONE. It returns
		 * whether any state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false ;
			if (playlist != null && this.activity.audioCacheService != null) {
				boolean useCachedFiles = CacheSettings.isEnabled() ;
				boolean useDownloadsQueue = CacheSettings.isAutoDownloadEnabled() ;
				if (this.activity.audioService != null) {
					boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist()) ;
					// For another playlist, AudioItem.empty() stands in, so no item counts as the
					// current track.
					AudioItem trackItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty() ;
					int count = this.activity.playlist.size() ;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i) ;
						if (item != null) {
							String fileName = item.uri ;
							boolean isCurrentTrack = item.isSameTrack(trackItem) ;
							if (this.activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
								// Example: caching enabled and the file on disk keeps a saved item
								// as is; deleting the file makes the item unsaved and sets
								// changed.
								if (cacheItem.saved) {
									if (!(useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setItemSaved(fileName, false) ;
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemSaved(fileName, true) ;
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheState.NONE) ;
									}
									changed = true;
								}

								CacheState cacheState = cacheItem.state;
								// Queued items are downloaded only when auto-download is on, and
								// only if cacheable and not live.
								if (useDownloadsQueue && cacheState == CacheState.QUEUED) {
									if (item.isCacheable()
											&& !item.trackType.isLiveStream()) {
										this.activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack)) {
									this.activity.audioCacheService.setItemState(fileName, CacheState.STOPPED) ;
									changed = true;
								}
							}

							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemState(fileName, CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheState.PLAYING);
									}
									changed = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemState(fileName, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the saved and downloaded states are
					// reconciled; continue skips items that need no change, so changed stays false
					// for them.
					int count = this.activity.playlist.size() ;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i) ;
						if (item != null) {
							String fileName = item.uri ;
							if (this.activity.audioCacheService.containsItem(fileName)) {
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(fileName);
								if (cacheItem.saved) {
									if (useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
										continue ;
									}
									this.activity.audioCacheService.setItemSaved(fileName, false) ;
								} else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue ;
									}
									if (useCachedFiles && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setItemSaved(fileName, true) ;
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheState.NONE) ;
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.audioCacheService ;
			}

			return new Boolean(changed) ;
		}

		/**
		 * Redraws the list on the main thread only when something changed and the task was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result ;
			if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = this.activity.recyclerView.getAdapter() ;
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Saves the dialog, track info, refresh and status state under the keys onCreate reads back.
	 * The pending item is written only when a fetch is under way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml) ;

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;

		// The scroll offset is read from the live dialog view, so it is current when the dialog is
		// restored.
		if (showingTrackInfo && trackInfoView != null) {
			View descriptionScrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (descriptionScrollView != null) {
				trackInfoScrollY = descriptionScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
			}
		}

		outState.putString("TrackInfoTitle", trackTitle) ;
		outState.putString("TrackInfoAlbum", trackAlbum) ;
		outState.putString("TrackInfoArtist", trackArtist) ;
		outState.putString("TrackInfoYear", trackYear) ;
		outState.putString("TrackInfoShoutcast", trackShoutcast) ;
		outState.putString("TrackInfoDescription", trackDescription) ;

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible) ;
		outState.putBoolean("NeedRefreshAction", needRefreshAction) ;
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;

		outState.putString("StatusText", statusText) ;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState) ;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
