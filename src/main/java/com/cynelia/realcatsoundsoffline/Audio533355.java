/*
 * Shows a soundboard list of tracks in a RecyclerView and drives playback through a bound
 * AudioService, caching through a bound AudioCacheService, and ringtone changes through
 * SetRingtoneService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio533355_PlaylistManager. PlaylistManagerReceiver uses that
 * manager's local broadcasts to swap in the new playlist, sync it with the service and refresh the
 * list. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the two must stay paired. Context menu sound actions
 * pass through a write-settings check and a storage permission request, carrying the pending
 * choice in two fields across those asynchronous steps.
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
import java.lang.ref.WeakReference;

/**
 * The activity passes itself to AudioListAdapter in refreshTrackList as both the row click
 * listener and the row context menu listener, so row taps arrive in onItemClick and menu building
 * in onCreateItemContextMenu.
 */
public class Audio533355 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart registers every receiver through this
		// manager and onStop unregisters through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio533355_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The -1 sentinel means the branding index is looked up once per instance; the value feeds
		// Branding.getAppName for the fallback share text.
		if (defaultIconIndex == -1) {
			defaultIconIndex = Branding.getIndex(this);
		}

		// Becomes true when the restored state had the info dialog open or an info lookup in
		// flight (mGettingInfo restored non-null); it makes the load below pass a max age of 0
		// instead of a day.
		boolean pendingTrackInfo;
		if(null != savedInstanceState) {
			pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = pendingTrackInfo;
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mGettingInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if(null != mGettingInfo) {
				pendingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The saved status line is pushed back into the title view at once, so an error
			// message shown before rotation is still visible after it.
			mStatusText = savedInstanceState.getString("StatusText");
			if (null != mStatusText) {
				setStatusText(mStatusText);
			}
			// These three flags let a restored instance keep the refresh action and a pending
			// spinner even when the manager is still busy and the load branch below is skipped.
			startRefreshSpinnerWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			pendingTrackInfo = false;
		}

		Intent intent = getIntent();
		if(null != intent) {
			// -1 means no track should auto-play; a value of 0 or more is played by
			// refreshTrackList or by the service connection, whichever finds both the playlist and
			// the service first.
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		mPendingAutoPlay = false;

		// When the manager is idle, expandable playlists are loaded from the saved JSON file;
		// otherwise the playlist is built synchronously from the four resource arrays and
		// displayed immediately.
		if(!Audio533355_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
				this, R.array.Audio533355_track_types, R.array.Audio533355_track_files
			);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Max age in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day; with track
				// info showing or pending it is 0.
				long maxage = showingTrackInfo || pendingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(maxage);
			}
			else {
				// The id string here is the same one expandPlaylist assigns, and the expander
				// takes the current shuffle and repeat modes so a rebuilt list keeps the user's
				// settings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio533355/playlist_974294_856181_533355";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
					this,
					R.array.Audio533355_track_files,
					R.array.Audio533355_track_titles,
					R.array.Audio533355_track_descriptions,
					R.array.Audio533355_track_types
				);

				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();

				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshTrackList();
			}
		}
		else {
			// While the manager is already loading, expandability is only recomputed on a fresh
			// start, because a restored instance already read it from the bundle. The spinner is
			// started only for an expansion, not for a plain load.
			if(null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio533355_track_types, R.array.Audio533355_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if(Audio533355_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

	    // Makes the hardware volume keys adjust the music stream while this screen is in front.
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

   	    // The rotation recorded here is compared in onPause to tell a rotation from a real
   	    // departure; if no display is found it stays -1 and never matches.
   	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
   	    Display display = windowManager.getDefaultDisplay();
		if(null != display) {
			currentRotation = display.getRotation();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against a second bind while the first connection is pending; both
        // flags are cleared in onStop so the next start binds again. The request carries player
        // type 1 as an extra.
        if(!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.cynelia.realcatsoundsoffline.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so one start/stop cycle registers it once.
        if(null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.cynelia.realcatsoundsoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

		if(null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Receives the outcome of the load, save and expand requests sent to
		// Audio533355_PlaylistManager by loadPlaylist, savePlaylist and expandPlaylist.
		if(null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter(
				"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			filter.addAction(
				"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			);
			filter.addAction(
				"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_SAVED"
			);
			filter.addAction(
				"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
			);
			filter.addAction(
				"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.ERROR"
			);
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}


	@Override
    protected void onStop() {
		super.onStop();

		// Expandable playlists are written back on every stop unless the manager reports a save
		// already running, so a second save is not queued behind it.
		if(playlistExpandable && !Audio533355_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling with interruption lets CacheSyncTask leave its per-item loop, which checks
		// isCancelled on each pass, and keeps its result from refreshing the list.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

        // The audio connection is unbound if it is bound or merely requested, because a pending
        // bind also holds the connection; both flags are then reset together.
        if(audioServiceBound || bindRequested) {
            unbindService(audioConnection);
            audioServiceBound = bindRequested = false;
        }
        // The cache service reference is dropped at once, so menu actions fall back to sending
        // start intents to AudioCacheService until the next connection.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if(null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

		if(null != setRingtoneReceiver) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(null != playlistManagerReceiver) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setStatusText look the title up again, and makes
		// POSITION_CHANGED broadcasts and seekBarUpdater skip the seek bar while it is null.
		trackTitleView = null;
		seekBar = null;

		// Also clears the deferred-spinner flag so a stale spinner is not started when the menu is
		// rebuilt.
		stopRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop playback when leaving the screen, but not when it is only being rotated
   	    if(null != audioService && audioService.isPlaying()) {
   	        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
   	        Display display = windowManager.getDefaultDisplay();
   	        if(null != display) {
   	            int rotation = display.getRotation();
   	            // Equal rotation means the screen is being left rather than rotated, so a stop
   	            // command is sent to the service; for example a recorded value of 0 against a
   	            // current value of 1 skips the stop.
   	            if(currentRotation == rotation) {
      		        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
       		        startService(intent);
   	            }
   	        }
   	    }

		// Stores the first fully visible row so refreshTrackList can scroll back to it. The retain
		// flag is reset here so it is true only between onRetainCustomNonConfigurationInstance and
		// the destroy that follows a configuration change.
		saveListPosition();
		retainingNonConfigurationInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to the screen, an expandable playlist follows the status the manager last
		// recorded: EXPANDED starts a fresh expansion and returns, SAVED reloads the file with a
		// one-day max age; other statuses do nothing.
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio533355_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Playback stops on destroy unless the activity is being recreated for a configuration
		// change, in which case retainingNonConfigurationInstance is true.
		if(null != audioService && !retainingNonConfigurationInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}

		// Any running info lookup is cancelled and its item forgotten before the service reference
		// is dropped.
		if(null != mGettingTrackInfo) {
			mGettingTrackInfo.cancel(true);
			mGettingTrackInfo = null;
		}
		mGettingInfo = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves by choice, for example with the home key; playback stops
		// under the same retain rule as onDestroy.
		if(null != audioService && !retainingNonConfigurationInstance && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onBackPressed() {super.onBackPressed();}

	@Override
	protected void setContentView() {setContentView(R.layout.audio_main);}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio533355_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isParentReachable() {return sParentChecker.isReachable(this, "material");}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	/**
	 * A background of -1 means no swatch colour, so the previous toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int bodyText) {
		if(background != -1) {
			mToolbarColor = background;
		}

	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back under the same name in onCreate; renaming one side
        // loses that piece of state after rotation.
        super.onSaveInstanceState(savedInstanceState);

        if(null != mGettingInfo) {
			savedInstanceState.putParcelable("GettingTrackInfo", mGettingInfo);
		}
		savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate reads the default 0.
        if(showingTrackInfo) {
            if(null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollView) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startRefreshSpinnerWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", mStatusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change, which suppresses the
		// stop in onDestroy and onUserLeaveHint.
		retainingNonConfigurationInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track details and dialog 3 is the spinner shown while they are fetched;
		// the inflated trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
		// its children.
		switch(id) {
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both dismissal paths clear showingTrackInfo, so a later restore does
							// not reopen the dialog and onPrepareDialog leaves its contents alone.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			case 3: // Getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task, forgets the item and removes dialog 3
						// rather than only dismissing it, so the next showDialog(3) goes through
						// onPrepareDialog and starts a new fetch.
						if(null != mGettingTrackInfo) {
							mGettingTrackInfo.cancel(true);
							mGettingTrackInfo = null;
							mGettingInfo = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, divider line and text when its string is non-empty and hides all three with
		// GONE otherwise, so empty fields take no space.
		if(id == 2) {
			if(showingTrackInfo && null != trackInfoView) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(null != titleText) {
					// A null or empty title is replaced by the track_has_no_title string instead
					// of leaving the line blank.
					titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if(null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(null != artistText) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if(null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if(null != artistText) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if(null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(null != albumText) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if(null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if(null != albumText) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(null != trackInfoYear && trackInfoYear.length() > 0) {
					if(null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(null != yearText) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if(null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if(null != yearText) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if(null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(null != shoutcastText) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(null != shoutcastText) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if(null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(null != descriptionText) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog has been laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if(null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if(id == 3) {
			// Preparing dialog 3 starts the lookup for mGettingInfo, choosing by kind: live
			// streams use StreamInfoTask, assets AssetInfoTask, everything else RemoteInfoTask.
			// The running task is stored in mGettingTrackInfo so cancelling the dialog or
			// destroying the activity can stop it.
			AudioItem infoItem = mGettingInfo;
			if(null != infoItem) {
				if(infoItem.trackType.isLiveStream()) {
					// Skip streams whose status page already failed
					if(isDifferentFromLastHtml(infoItem.uri)) {
						mGettingInfo = infoItem;
						AudioActivityStreamInfoListener listener = new AudioActivityStreamInfoListener(this, infoItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						mGettingTrackInfo = streamInfoTask;
						streamInfoTask.execute(new String[]{infoItem.uri});
						return;
					}
					// A live stream whose URI equals mLastBad7Html, or has no URI, skips the fetch
					// and shows the info dialog with empty info at once.
					showTrackInfo(infoItem, TrackInfo.empty());
					return;
				}

				mGettingInfo = infoItem;
				AudioActivityTrackInfoCallback callback = new AudioActivityTrackInfoCallback(this, infoItem);
				if(infoItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					mGettingTrackInfo = assetInfoTask;
					try {
						String fileName = infoItem.uri;
						// The asset path is prefixed with the playlist folder when one is set:
						// folder sounds and file purr.mp3 give sounds/purr.mp3; a null or empty
						// folder uses the file name alone.
						String folder = playlist != null ? playlist.folder : null;
						String assetName = null != folder && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					}
					catch(IOException e) {
						e.printStackTrace();
						mGettingTrackInfo = null;
						mGettingInfo = null;

						if(null != mainHandler) {
							mainHandler.post(new AudioActivityTrackInfoRunnable(this, infoItem));
						}
						return;
					}
				}

				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				mGettingTrackInfo = remoteInfoTask;
				remoteInfoTask.execute(new String[]{infoItem.uri});
				return;
			}

			// Without an item to describe, only the toast runnable is posted and no task starts.
			if(null != mainHandler) {
				mainHandler.post(new AudioActivityToastRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// With sharing visible the share item is forced into the toolbar with its icon; otherwise
		// it is removed from the menu entirely.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Its reference is stored for the
		// spinner, and a spinner requested before the menu existed is started now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startRefreshSpinnerWhenActionReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry matching the current mode; any mode other than ONE_TRACK
		// and ALL_TRACKS checks the off entry.
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(null != repeatModeItem) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if(null != repeatModeMenu) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemID = R.id.repeat_mode_off;
				switch(mode) {
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
			    MenuItem item = repeatModeMenu.findItem(itemID);
				if(null != item) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that the switch does not mark handled are offered to the superclass, whose result
		// is returned.
		boolean handled = false;

		int itemID = item.getItemId();
		switch(itemID) {
			// Repeat modes change only when a playlist is loaded; passing a null message applies
			// the mode without a toast.
			case R.id.repeat_mode_off:
				if(null != playlist) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(null != playlist) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(null != playlist) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode modeOff = Playlist.ShuffleMode.SEQUENTIAL;
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode modeOn = Playlist.ShuffleMode.SHUFFLE;
				break;

			// The stop item counts as handled even with no bound service, so it never falls
			// through to the superclass.
			case R.id.stop:
                if(null != audioService) {
        	        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        	        startService(intent);
				}
				handled = true;
                break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				// The share text prefers the service's now-playing text wrapped in listening_to,
				// skipping empty text and the no_track placeholder, then appends the current
				// item's URI after a space when it is shareable. With no active service it formats
				// the playlist's current item, and if the text is still empty it shares
				// listening_to with the app name.
				String message = "";
				if(null != audioService && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if(null != nowPlayingText && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if(null != item1 && item1.hasShareableUri()) {
						if(message.length() > 0) {
							message += " ";
						}
						message += item1.uri;
					}
				}
				else if(null != playlist && playlist.getCurrentIndex() != -1) {
					message = formatTrackLabel(playlist.getCurrentItem());
				}

				if(message.length() == 0) {
					String appName = Branding.getAppName(this, defaultIconIndex);
					message = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same row.
                saveListPosition();
				expandPlaylist();
			    getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			default:
				break;
		}

		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		int itemID = item.getItemId();
    	// An item id of -1 carries no track position, so such items are handed to the superclass.
    	if(itemID == -1) {
    		return super.onContextItemSelected(item);
    	}

		int groupID = item.getGroupId();
		// Group 6 stores the item and shows dialog 3; the fetch itself starts in onPrepareDialog
		// for that dialog.
		if(groupID == 6) { // Show track info
			if(null != playlist) {
				AudioItem audioItem = playlist.getItem(itemID);
				if(null != audioItem) {
					audioItem.trackType.isLiveStream();
					mGettingInfo = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// The group id is the action and the item id is the track position, as set in
		// onCreateItemContextMenu. Groups 1 to 3 first need the write-settings permission, then
		// storage permission, and the group number travels along as the pending type and the
		// permission request code.
		switch(groupID) {
			case 1: // Ringtone
				if(ringtoneAllowed) {
					if(canWriteSettings()) {
						ensureStoragePermission(1, itemID);
					}
					else {
						requestSettingsPermission(1, itemID);
					}
					return true;
				}
				break;

			case 2: // Notification sound
				if(notificationAllowed) {
					if(canWriteSettings()) {
						ensureStoragePermission(2, itemID);
					}
					else {
						requestSettingsPermission(2, itemID);
					}
					return true;
				}
				break;

			case 3: // Alarm sound
				if(alarmAllowed) {
					if(canWriteSettings()) {
						ensureStoragePermission(3, itemID);
					}
					else {
						requestSettingsPermission(3, itemID);
					}
					return true;
				}
				break;

			case 4: // Share
				// A found item always yields a share text, with the app-name text as a fallback; a
				// missing item or playlist produces a toast and the menu item is still consumed.
				if(shareAllowed) {
		   	        Intent intent = null;
			  		if(playlist != null) {
		   		   		AudioItem audioItem = playlist.getItem(itemID);
			   	   		if(audioItem != null) {
				        	String message = formatTrackLabel(audioItem);
							if(message.length() == 0) {
								String appName = Branding.getAppName(this, defaultIconIndex);
								message = getString(R.string.listening_to, appName);
							}
	    	                intent = new Intent(Intent.ACTION_SEND);
	    	                intent.setType("text/plain");
	    	                intent.putExtra(Intent.EXTRA_TEXT, message);
				    	}
				    	else {
						    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			   	   		}
		    		}
		    		else {
				        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    	}

			   	    if(intent != null) {
	    	            startActivity(intent);
	       			    return true;
			   	    }
				}
				break;

			// Group 11 downloads a cacheable, non-live track and plays it afterwards: a PLAY
			// intent with the track index, player type, playlist id and title is wrapped in a
			// PendingIntent and handed to the cache service as the autoplay action.
			case 11: // Download, then play
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, because
						// PendingIntents whose intents differ only in extras would otherwise be
						// matched as the same one and share one set of extras.
						int playRequestCode = IdGenerator.next();
						Playlist playlistN = playlist;
						String titleN = audioItem.title;

						Intent audioIntent = new Intent(
							"com.cynelia.realcatsoundsoffline.audio.action.PLAY", null, this, AudioService.class
						);
						audioIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", itemID);
						audioIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);

						if(null != playlistN) {
							audioIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYLIST_ID", playlistN.id);
						}

						audioIntent.putExtra(
							"com.cynelia.realcatsoundsoffline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio533355_PlaylistManager.getActionPrefix()
						);
						if(null != titleN && !titleN.isEmpty()) {
							audioIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TITLE", titleN);
						}

	        			// A PendingIntent that loads Audio533355_playlist.json through the manager
	        			// travels with the play request under the PLAYLIST_LOAD_INTENT extra.
	        			Intent loadIntent = Audio533355_PlaylistManager.createLoadIntent(this, "Audio533355_playlist.json");
                        audioIntent.putExtra(
							"com.cynelia.realcatsoundsoffline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0)
						);

						PendingIntent pendingIntent = PendingIntent.getService(
							this, playRequestCode, audioIntent, 0
						);
						if(null != pendingIntent) {
							// With a bound cache service the download is requested directly;
							// otherwise the same request goes to AudioCacheService as a DOWNLOAD
							// start command with AUTOPLAY true and the play PendingIntent.
							if(null != audioCacheService) {
								audioCacheService.downloadCache(
									audioItem.uri, false, true, pendingIntent
								);
							}
							else {
								Intent cacheIntent = new Intent(
									"com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
								);
								cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
						}
						else {
							Toast.makeText(
								this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
							).show();
							return true;
						}

	  		    	    getEventName();
					    getActivityTitleForAnalytics();
	   	    			return true;
					}
				}
				// Group 11 consumes the menu item whether or not a download was started, for
				// example for a live stream.
				return true;

			case 12: // Download audio
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(itemID);
					if(audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					    // Group 12 downloads without playing, through the bound service when
					    // available and otherwise as a start command with AUTOPLAY false.
					    if(null != audioCacheService) {
							audioCacheService.downloadFile(
								audioItem.uri
							);
						}
					    else
					    {
					    	Intent cacheIntent = new Intent(
								"com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class
							);
					    	cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
						    cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
					    	startService(cacheIntent);
    	    			}

				    	return true;
					}
				}
				return true;

			case 13: // Cancel downloading
				// Cancelling a download needs the bound cache service; with no binding nothing
				// happens, but the item is still consumed.
				if(playlist != null && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(itemID);
					if(audioItem != null) {
						audioCacheService.cancelDownload(
							audioItem.uri);
				    	return true;
					}
				}
				return true;

			case 14: // Play audio
			// Groups 14 and 15 share one path that plays the track at the item's position.
			case 15:
	    		playTrack(itemID);
			    getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause audio
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current index; a command for any other row is consumed without
				// effect.
				if(audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentItem && playlist.isCurrentIndex(itemID);

	    	        if(isCurrentTrack) {
		           	    audioService.playerType = 1;
						audioService.setAutoPlay(false);
	  	       	        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	   	      	        startService(intent);
	       		        return true;
					}
				}
				return true;

			case 17: // Stop audio
				if(audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentItem && playlist.isCurrentIndex(itemID);
	    	        if(isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
	  	       	        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	   	      	        startService(intent);
					    return true;
					}
				}
				return true;

			case 18: // Stop and remove from the cache
				// For the current track, playback is reset before the stored cache progress is set
				// to 0; for other tracks only the progress is reset, and only with a bound cache
				// service. The rows are redrawn only when something changed.
				if(null != audioService && null != playlist) {
					boolean changedCacheState = false;

                    boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentItem && playlist.isCurrentIndex(itemID);

				    if(isCurrentTrack) {
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();

                        if(null != audioCacheService) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemID), 0);
                        }
						changedCacheState = true;
					}
		   	   		else {
						if(null != audioCacheService) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemID), 0);
							changedCacheState = true;
						}
				    }

                    if(changedCacheState) {
				   	   	RecyclerView.Adapter adapter = recyclerView.getAdapter();
					   	if(null != adapter) {
				    	    adapter.notifyDataSetChanged();
       		    	    	return true;
					   	}
				    }
				}
				return true;

			case 19: // Delete cached audio
				// Deleting the cached file goes through the bound service or, when unbound, a
				// DELETE start command carrying the track URI.
				if(playlist != null) {
					if(null != audioCacheService) {
						AudioItem audioItem = playlist.getItem(itemID);
						if(audioItem != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}
					}
					else {
						AudioItem audioItem = playlist.getItem(itemID);
						if(audioItem != null) {
							Intent cacheIntent = new Intent(
								"com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// Reached when a ringtone, notification, alarm or share group is disallowed or produced no
		// intent; the item is still reported as handled.
		return true;
	}

	@Override
	public void onClick(View v) {
		if(null != v) {
            int id = v.getId();
			// The play button hands the service this playlist and starts its current index, or
			// index 0 when there is no playlist.
			if(id == R.id.play) {
                if(null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 1);
					startService(intent);

		    	    getEventName();
					getActivityTitleForAnalytics();

                }
			}
			else if(id == R.id.pause) {
                if(null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if(id == R.id.stop) {
                if(null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if(id == R.id.prev) {
				// When the service is playing this playlist the skip command goes to the service;
				// otherwise only the local current index moves and the rows are redrawn to show
				// the new selection.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				}
				else {
					if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
					    }
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {
			    String message;
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			    	Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
 			        Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if(id == R.id.indicator_repeat) {
			    // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			    // toast naming the new mode.
			    Playlist.RepeatMode newRepeatMode;
				String message = null;
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
				    	newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						applyRepeatMode(newRepeatMode, message);
						break;
					case ONE_TRACK:
				    	newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						applyRepeatMode(newRepeatMode, message);
						break;
                    case ALL_TRACKS:
				    	newRepeatMode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						applyRepeatMode(newRepeatMode, message);
						break;
					default:
						break;
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides for AudioListAdapter.ContextMenuListener
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the action as its group id and the row position as its item id, which
		// onContextItemSelected splits back apart. The ringtone entry is added only when
		// isNonGsmPhone reports telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (null != item) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isNonGsmPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides for AudioListAdapter.ItemClickListener
	////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if(position < 0) {
			return;
		}

        playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////

	int defaultIconIndex = -1;
	/**
	 * Set when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * replays it through startRefreshSpinner, which clears it.
	 */
	private boolean startRefreshSpinnerWhenActionReady;
    /**
     * True for expandable playlists; decides whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int mToolbarColor;
	/**
	 * Null while the menu has no refresh item, which is what makes startRefreshSpinner defer.
	 */
	private MenuItem refreshMenuItem;

    /**
     * Replaced by the manager's playlist on load or expansion and by the service's own instance
     * when the service already holds the same playlist.
     */
    private Playlist playlist;
	private AudioCacheManager cacheObserver;

    private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the live-stream URI compared in isDifferentFromLastHtml and is kept across rotation;
	 * volatile makes its latest write visible to every thread.
	 */
	volatile String mLastBad7Html;
	/**
	 * The running info lookup, kept so dialog cancel and onDestroy can cancel it.
	 */
	BackgroundTask mGettingTrackInfo;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

    private String mStatusText;
	/**
	 * -1 means no pending auto-play of a given track; mPendingAutoPlay separately requests track
	 * 0.
	 */
	private int mAutoPlayTrack = -1;
	private boolean mPendingAutoPlay;
    private boolean retainingNonConfigurationInstance;

	AudioItem mGettingInfo;
	/**
	 * The ringtone type (1 to 3) and row position waiting on the settings screen or a permission
	 * dialog; both return to -1 when the flow ends or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int mPendingTrackIndex = -1;
	private Toast mToast = null;
    private int stopMarkerA = 0xdfffffff;
    private int stopMarkerB = 0xdfffffff;
    /**
     * audioServiceBound is set by the connection callback, bindRequested as soon as bindService is
     * called.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    /**
     * All four are true here and gate the context menu entries and their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

	private boolean playlistExpandable;

	private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private boolean timeVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int currentRotation = -1;

    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Utility functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    static private String getEventName() {
        // Lower-cases "Soundboard" and appends "_event", giving soundboard_event.
        StringBuilder sb = new StringBuilder();
		String title = "Soundboard";

        sb.append(title.toLowerCase());
        sb.append('_');
        sb.append("event");
        String eventName = sb.toString();
        return eventName;
	}

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, so title Purr with
     * artist Tabby and album Home gives "Purr (Tabby, Home)". A shareable URI is appended after a
     * space, and without a title the URI alone is used. The result is always wrapped in
     * listening_to.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String info = "";
        if(null != audioItem) {
            String title = audioItem.title;
            if(null != title && title.length() > 0) {
				String artist = audioItem.artist;
				boolean haveArtist = null != artist && artist.length() > 0;

                String album = audioItem.album;
                boolean haveAlbum = null != album && album.length() > 0;

                String year = audioItem.year;
                boolean haveYear = null != year && year.length() > 0;

                if(haveArtist || haveAlbum || haveYear) {
                    String credits = title + " (";
	                if(haveArtist) {
	                    credits += artist;
	                    if(haveAlbum) {
	                        credits += ", " + album;
	                    }
	                    if(haveYear) {
	                        credits += ", " + year;
	                    }
	                }
	                else if(haveAlbum) {
	                    credits += album;
	                    if(haveYear) {
	                        credits += ", " + year;
	                    }
	                }
	                else if(haveYear) {
	                    credits += year;
	                }
                    title = credits + ")";
                }

	            if(audioItem.hasShareableUri()) {
					info = (title.length() > 0 ? title + " " : title) + audioItem.uri;
	            }
				else {
					info = title;
				}
            }
            else if(null != audioItem.uri && audioItem.uri.length() > 0) {
				info = audioItem.uri;
			}
        }

        return getString(R.string.listening_to, info);
    }

	/**
	 * The index is set on the local playlist first so both the service and the list see the new
	 * current track. The item is read through the adapter, and nothing is sent unless the adapter
	 * has it and the service is connected.
	 */
	private void playTrack(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(position);
		}

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TRACK_INDEX", position);
			startService(intent);

			// Cleared so the next status update looks the title view up again.
			trackTitleView = null;
			// If the connection dropped, the same play intent is reused to bind again.
			if(!audioServiceBound) {
				bindRequested = true;
				int flags = BIND_AUTO_CREATE;
				bindService(intent, audioConnection, flags);
			}
		}
	}
	
    /**
     * Called with the fetch result; it clears the in-flight state and posts the dialog work to the
     * main handler, where dialog 3 is removed and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
	    mGettingTrackInfo = null;
		mGettingInfo = null;

		if(null != mainHandler) {
			mainHandler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(3);

						String trackInfoShoutcast = "";
						// Real info adds the stream title as its own paragraph under the item
						// title and builds the status block: online when status is non-zero, then
						// current and unique listeners, peak, maximum and bitrate, one per line.
						// With TrackInfo.empty() only the item title is used and the status text
						// stays empty.
						if(null != info && info != TrackInfo.empty()) {
							String lineSeparator = System.getProperty("line.separator");

							if(info.getStreamTitle().length() > 0) {
								trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
							}
							else {
								trackInfoTitle = item.title;
							}

							int status;
							if(info.status != 0) {
								status = R.string.metadata_status_online;
							}
							else {
								status = R.string.metadata_status_offline;
							}

							trackInfoShoutcast = getString(status);

							String text = getString(
								R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners
							);

							trackInfoShoutcast += lineSeparator + text;

							String text1 = getString(R.string.metadata_peak_listeners, info.peakListeners);

							trackInfoShoutcast += lineSeparator + text1;

							String text2 = getString(R.string.metadata_max_listeners, info.maxListeners);

							trackInfoShoutcast += lineSeparator + text2;

							String text3 = getString(R.string.metadata_bitrate, info.bitrate);

							trackInfoShoutcast += lineSeparator + text3;
						}
						else {
							trackInfoTitle = item.title;
						}
						Audio533355.this.trackInfoShoutcast = trackInfoShoutcast;

						// Artist, album and year are cleared every time, so onPrepareDialog hides
						// those sections; the description comes from the playlist item and the
						// scroll resets to the top.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(2);

						isDifferentFromLastHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * A null URL counts as not different, so it also skips the stream fetch in onPrepareDialog.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(mLastBad7Html);
	}

	/**
	 * The value is stored even when the view cannot be found, so onSaveInstanceState still keeps
	 * it.
	 */
	private void setStatusText(String statusText) {
		mStatusText = statusText;
		if(null == trackTitleView) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(null != trackTitleView) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String time) {
		if(null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(null != currentTimeView) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * path the service maps that name to.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

    /**
     * Stores the choice, then asks whether to open the system screen for this package's
     * write-settings permission; the answer comes back to onActivityResult under request code 50.
     * Declining or cancelling clears the stored choice.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingPermissionType = type;
		mPendingTrackIndex = position;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
				mPendingTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.cynelia.realcatsoundsoffline"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                       pendingPermissionType = -1;
					   mPendingTrackIndex = -1;
                       break;

                }
            }
        };

        showPermissionRationale(msg, clickListener, cancelListener);
    }

    private void showPermissionRationale(
        String msg,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        // One click listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                                          .setMessage(msg)
                                          .setPositiveButton(
                                              android.R.string.ok,
                                              clickListener
                                          )
                                          .setNegativeButton(android.R.string.cancel, clickListener)
                                          .setOnCancelListener(cancelListener);

        builder.create().show();
    }

	/**
	 * The choice is stored first because the request below finishes asynchronously. When storage
	 * is already granted the sound is set at once and the stored choice cleared; otherwise the
	 * type (1 to 3) is the permission request code, so onRequestPermissionsResult can map the
	 * answer back.
	 */
	private void ensureStoragePermission(int type, int position) {
		pendingPermissionType = type;
		mPendingTrackIndex = position;

		int permissionCheck = ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE
		);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			) {
				// Show an explanation to the user before requesting the permission again.
				String msg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType holds the type stored at the top, so this
								// request uses the same code as the direct request below.
								ActivityCompat.requestPermissions(
									Audio533355.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType
								);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								mPendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						mPendingTrackIndex = -1;
					}
				};

				showPermissionRationale(msg, clickListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type
				);
			}
		}
		else {
			switch(type) {
				case 1: // Ringtone
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2: // Notification sound
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3: // Alarm sound
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			mPendingTrackIndex = -1;
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is read again instead. If it is now granted,
        // the stored choice continues to the storage check, otherwise it is dropped.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && mPendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionType, mPendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
				mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults
    ) {
        // Request codes 1 to 3 set the matching sound type when the first result is granted, using
        // the stored row position. Other codes go to the superclass.
        switch(requestCode) {
            // If request is cancelled, the result arrays are empty.
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults
                );
            break;
        }

        // The stored choice is cleared after every result, granted or not.
        pendingPermissionType = -1;
		mPendingTrackIndex = -1;
    }

    /**
     * Below API level M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio533355.this);
        }

        return canWrite;
    }

	/**
	 * Requires mounted external storage, a valid index and a non-live track, and a ringtone also
	 * needs a device with telephony. The item, playlist folder and RingtoneManager type go to
	 * SetRingtoneService. Each failure shows a toast, naming the sound type where it matters.
	 */
	private void setAsSound(int position, int ringtoneType) {

		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist localPlaylist = playlist;
			if(null != localPlaylist) {

				AudioItem audioItem = null;
				if(localPlaylist.isValidIndex(position)) {
					audioItem = localPlaylist.getItem(position);
				}

				if(null != audioItem) {
					if(audioItem.trackType.isLiveStream()) {
						String type = getSoundTypeName(ringtoneType);
						String status = getString(R.string.unable_to_set_live_stream, type);
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						return;
					}

					if (!isNonGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
					intent.putExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String type = getSoundTypeName(ringtoneType);
			String status = getString(R.string.unable_to_set_no_external_storage, type);
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		}
	}

	// True unless the device has no telephony at all
	private boolean isNonGsmPhone() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager also counts as a phone, so only a reported PHONE_TYPE_NONE
		// gives false.
		if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	/**
	 * Only the three RingtoneManager types used by this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeString = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeString = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeString = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				soundTypeString = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException(
					"Invalid type: " + soundType
				);
		}

		return soundTypeString;
	}

	/**
	 * The manager is given a built playlist with this screen's id, source and modes as its current
	 * playlist, plus the four resource array ids and the file name; SAVE_AFTER_EXPANDING asks it
	 * to write the file too. PlaylistManagerReceiver stops the spinner started here on
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
			"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.action.EXPAND", null,
			this.getApplicationContext(), Audio533355_PlaylistManager.class
		);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio533355/playlist_974294_856181_533355";

		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
        
        Audio533355_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio533355_track_files
		);
		expandIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio533355_track_titles
		);
		expandIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio533355_track_descriptions
		);
		expandIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio533355_track_types
		);
		expandIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533355_playlist.json"
		);
		expandIntent.putExtra("com.cynelia.realcatsoundsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * maxDelta is passed as the maximum file age in milliseconds; PlaylistManagerReceiver adopts
	 * the playlist on PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxDelta) {
		Intent loadIntent = new Intent(
			"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.action.LOAD", null,
			this, Audio533355_PlaylistManager.class
		);
		loadIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533355_playlist.json"
		);
		loadIntent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDelta
		);
		startService(loadIntent);
	}
	
	/**
	 * The adapter is created once and later only given the new playlist, and the list scrolls to
	 * the row saved by saveListPosition, or 0. Auto-play runs here only when the service is
	 * connected; otherwise onServiceConnected handles it.
	 */
	private void refreshTrackList() {
        if(recyclerView == null)
        {
            return;
        }

		if(null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(
				new AudioListAdapter(
					Audio533355.this, Audio533355.this, Audio533355.this,
					playlist, R.layout.audio_list_row_audio533355
				)
			);
		}
		else {
    	    AudioListAdapter recyclerAdapter = (AudioListAdapter)recyclerView.getAdapter();
       	    if(null != recyclerAdapter) {
       	        recyclerAdapter.setPlaylist(playlist);
       		}
		}

       	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(null != prefs) {
       	    int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if(null != layoutManager) {
			    layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}

		if(null != playlist && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on another
			// playlist; a paused track of this playlist is left alone. The request is consumed
			// either way, so it fires at most once.
			if(mAutoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

				if(shouldAutoPlay) {
			        playTrack(mAutoPlayTrack);
				}

				mAutoPlayTrack = -1;
			}
			else {
				if(!mPendingAutoPlay) {
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean shouldAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);

				if(shouldAutoPlay) {
			        playTrack(0);
				}
			}

			mPendingAutoPlay = false;
		}
	}

	/**
	 * The mode goes to the service, the playlist and the shared preferences file that
	 * getRepeatMode reads first, committed synchronously. One Toast is reused so quick taps
	 * replace its text instead of queueing toasts.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}

		if(null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences prefs = getSharedPreferences(
			"com.cynelia.realcatsoundsoffline.SoundBoardActivity", MODE_PRIVATE
		);
        if(null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if(null != editor) {
   		        editor.putString("REPEAT_MODE", repeatMode.name());
			    editor.commit();
            }
        }

		if(null != message && message.length() > 0) {
			if(null != message && message.length() > 0) {
				if(mToast == null) {
					mToast = Toast.makeText(
						this, "", Toast.LENGTH_SHORT
					);
				}

				if(null != mToast) {
					mToast.setText(message);
					mToast.show();
				}
			}
		}
	}

	/**
	 * The stored name wins and defaults to OFF when none was saved; valueOf throws
	 * IllegalArgumentException for a name that matches no mode. The playlist, service and OFF
	 * fallbacks apply only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Try most recent user setting first.
		SharedPreferences prefs = getSharedPreferences(
			"com.cynelia.realcatsoundsoffline.SoundBoardActivity", MODE_PRIVATE
		);
		if(null != prefs) {
			String name = prefs.getString(
				"REPEAT_MODE", Playlist.RepeatMode.OFF.name()
			);
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}

		if(null == repeatMode) {
			if(null != playlist) {
				repeatMode = playlist.repeatMode;
			}
			else if(null != audioService) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Returns SEQUENTIAL; expanders and loaded playlists receive that mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if(null == shuffleMode) {
			if(null != playlist) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	// Hands a newly loaded playlist to the service, keeping the current track if it is the same list
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service holds another instance of the same playlist, the new one takes over its
		// current track: the service index is kept when it still points at the playing item,
		// otherwise the playing item is looked up in the new list by item, then by URI. Example:
		// service index 4 no longer matching the playing item, found at 6 in the new list, gives
		// index 6. A service playlist that is a different playlist leaves the service untouched.
		if(null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(null != servicePlaylist) {
				Playlist.isDebugEnabled();
				if(!servicePlaylist.isSameInstance(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(null != currentItem) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}

					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the playback state whenever the service had a playlist, including when it
				// is this very instance.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist yet, which then simply receives the
			// new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so that slot is set
	 * before the SAVE command starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.action.SAVE", null,
			this, Audio533355_PlaylistManager.class
		);
		intent.putExtra(
			"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.FILENAME", "Audio533355_playlist.json"
		);

        Audio533355_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * NO_POSITION (-1), for example on an empty list, is stored as 0 so refreshTrackList scrolls
	 * to a real row.
	 */
	private void saveListPosition() {
		if(null != layoutManager) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		   	if(null != prefs) {
		    	SharedPreferences.Editor editor = prefs.edit();
		    	if(null != editor) {
			    	editor.putInt("listIndex", firstVisiblePosition);
	  			    editor.commit();
	    		}
   			}
		}
	}

	/**
	 * The binder holds the service weakly. If the service already has a non-empty copy of this
	 * playlist, the activity adopts the service's instance so both share one current index; if the
	 * service's playlist is empty or absent, this playlist is handed over. A different non-empty
	 * playlist is left playing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            WeakReference weakReference = binder.serviceReference;
            audioService = (AudioService)weakReference.get();
            audioServiceBound = true;
			if(playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if(null != currentPlaylist && currentPlaylist.size() != 0) {
					if(playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(null != adapter) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
				    audioService.setPlaylist(playlist);
				    audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}

	    		// Pending auto-play is handled here when the service connects after
	    		// refreshTrackList ran; a specific track wins over the request for track 0, and
	    		// both are cleared.
	    		if(mAutoPlayTrack >= 0) {
		        	playTrack(mAutoPlayTrack);
		        	mAutoPlayTrack = -1;
		        	mPendingAutoPlay = false;
		        	return;
	    		}
	    		if(mPendingAutoPlay) {
		        	playTrack(0);
		        	mPendingAutoPlay = false;
	    		}
			}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference.
            audioServiceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connect the service is pointed at the shared cache file, and the cache file named
			// for this screen is merged into it and deleted.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio533355_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
		}
	};

	// Blinks the current time label
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time label between visible and invisible; the flag is
			// toggled after use, so the first run hides it.
			if(null != currentTimeView) {
				if(timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	// Updates the seek bar every second while playing
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// A position of -1 is still written to the seek bar but shown as 0:00. The runnable
			// reposts itself on the seek bar after 1,000 ms only while playing, so the loop ends
			// when playback stops or the seek bar is dropped.
			if(null != audioService) {
				if(null != seekBar) {
					int position = audioService.getCurrentPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Audio533355.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	// For PLAYLIST_LOADED, samePlaylist is decided against the old playlist before it is
	    	// replaced: false when no service is bound or the service holds a different playlist,
	    	// true when the service has none. The loaded playlist keeps the current repeat and
	    	// shuffle modes, is synced with the service, shown and saved again.
	    	String action = intent.getAction();
	    	boolean newFile = "com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
				action);
	    	if(newFile) {
	    		boolean samePlaylist = true;
	        	// && binds tighter than ||, so this reads: null service, or (service playlist
	        	// present and different).
	        	if(null == audioService || audioService.getPlaylist() != null  &&
		    	   !audioService.getPlaylist().isSamePlaylist(playlist)) {
		    		samePlaylist = false;
	        	}

	 	    	Playlist.RepeatMode savedRepeatMode = getRepeatMode();
		    	Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio533355_PlaylistManager.getCurrentPlaylist();
			 	if(null != loadedPlaylist) {
			      	playlist = loadedPlaylist;
		    		playlist.repeatMode = savedRepeatMode;
		    		playlist.shuffleMode = savedShuffleMode;

					syncPlaylistWithService(playlist);
				    refreshTrackList();
		    	    savePlaylist();

		    	    // samePlaylist is false whenever audioService is null, so this call only runs
		    	    // with a connected service.
		    	    if(samePlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 1;
		    		}
				}

	    		return;
	    	}

	    	boolean notYet = "com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
	    	// When the manager reports the file was not loaded, the playlist is expanded from the
	    	// resource arrays instead.
	    	if(notYet) {
		    	expandPlaylist();
	    		return;
	    	}

	    	boolean expand = "com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
	    	// Same steps as PLAYLIST_LOADED without the extra save, since the expansion request
	    	// already asked the manager to save; the spinner started by expandPlaylist is stopped.
	    	if(expand) {
	    		boolean samePlaylist = true;
	        	if(null == audioService || audioService.getPlaylist() != null &&
		    	   !audioService.getPlaylist().isSamePlaylist(playlist)) {
		    		samePlaylist = false;
	        	}

	    		Playlist.RepeatMode savedRepeatMode = getRepeatMode();
		    	Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

			 	Playlist loadedPlaylist = Audio533355_PlaylistManager.getCurrentPlaylist();
			 	if(null != loadedPlaylist) {
			      	playlist = loadedPlaylist;
		    		playlist.repeatMode = savedRepeatMode;
		    		playlist.shuffleMode = savedShuffleMode;

					syncPlaylistWithService(playlist);
				    refreshTrackList();

		    	    if(samePlaylist) {
						audioService.setPlaylist(playlist);
				    	audioService.playerType = 1;
		    		}
				}

		    	stopRefreshSpinner();
	    		return;
	    	}

	    	boolean saved = "com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
	    	if(saved) {
                return;
            }

	    	boolean error = "com.cynelia.realcatsoundsoffline.Audio533355.PlaylistManager.broadcast.ERROR".equals(action);
	    	// valueOf throws IllegalArgumentException for an unknown status name; only
	    	// ERROR_EXPANDING needs action, stopping the spinner.
	    	if(error) {
	    		String status = intent.getStringExtra(
					"com.cynelia.realcatsoundsoffline.PlaylistManager.extra.STATUS"
				);
				if(null != status) {
		    		PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
		    		switch(playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
	    	}
		}
	}

	/**
	 * Uses the refresh item's expandable action view as the spinner; without the item the request
	 * is remembered and replayed in onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if(null == refreshMenuItem) {
			startRefreshSpinnerWhenActionReady = true;
		}
		else {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshSpinnerWhenActionReady = false;
		}
	}

	private void stopRefreshSpinner() {
		if(null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startRefreshSpinnerWhenActionReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	boolean ringtoneSet = "com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_SET".equals(
				action);
	    	if(ringtoneSet) {
	    		return;
	    	}

	    	"com.cynelia.realcatsoundsoffline.SetRingtoneService.ERROR".equals(action);
	    }
	}

	/**
	 * False when no service or playlist is present; otherwise true only when the service's
	 * playlist matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			// Only react to events for the playlist shown here
			if(!isPlayingThisPlaylist()) {
				return;
			}

            // A state change only redraws the rows from the adapter.
            if("com.cynelia.realcatsoundsoffline.broadcast.STATE_CHANGED".equals(action)){
				intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.STATE");
            	intent.getIntExtra("com.cynelia.realcatsoundsoffline.extra.PLAYER_TYPE", 0);

            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if(null != adapter) {
		        	adapter.notifyDataSetChanged();
            	}

                return;
            }

            // Position updates move the seek bar and time label only while the seek bar is cached.
            if("com.cynelia.realcatsoundsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(null != seekBar) {
                    int p = intent.getIntExtra(
						"com.cynelia.realcatsoundsoffline.extra.SEEK_POSITION", 0
					);
                    seekBar.setProgress(p);
                    setCurrentTimeText(TimeFormatter.format(p));
                }

				return;
            }

            if("com.cynelia.realcatsoundsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            // Only ERROR broadcasts set the status text, and only when they carry a message;
            // TRACK_CHANGED arrives here with no effect.
            if(!"com.cynelia.realcatsoundsoffline.broadcast.TRACK_CHANGED".equals(action)
				&& "com.cynelia.realcatsoundsoffline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
				if(error != null) {
					setStatusText(error);
				}
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since every step reads the activity's playlist and
		 * services through it.
		 */
		Audio533355 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist taskPlaylist = activity.playlist;
			boolean changed = false;
			if(null != taskPlaylist && null != activity.audioCacheService) {
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if(null != activity.audioService) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so cancelling from onStop stops it
					// between items.
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(null != audioItem) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if(activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.saved) {
									if(!(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemSaved(uri, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState stage = cacheItem.state;
								if(autoDownload && stage == CacheItem.CacheState.QUEUED) {
									if(audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if((stage == CacheItem.CacheState.PLAYING || stage == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if(isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newStage;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										newStage = CacheItem.CacheState.STREAMING;
									}
									else {
										newStage = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if(!activity.audioService.isPaused()) {
										continue;
									}
									newStage = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(uri, newStage);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the saved and downloaded states are
					// reconciled, with the same file checks as above.
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if(null != audioItem) {
							String uri = audioItem.uri;
							if(activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.saved) {
									if(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemSaved(uri, false);
								}
								else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(cachingEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemSaved(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if(null != activity.playlist) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			// The Boolean says whether any item state changed; onPostExecute redraws the list only
			// then, and not after cancellation.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && null != activity.recyclerView) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
