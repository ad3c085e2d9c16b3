/*
 * Keeps the audio cache map currently in use, so the app can queue and cancel downloads, look up
 * cached files, delete them, and save, load or merge cache files. Work is handed to other
 * services, and their results come back as local broadcasts to four inner receivers, which update
 * the map and rebroadcast under AudioCache actions. Commands arrive as intent actions in
 * onStartCommand or as direct calls through the binder. A static registry maps each cache file
 * name to its map, so a map can be found by name. lastChangeTime, lastSaveTime and saveStartTime
 * decide whether a save is needed. The count of active downloads decides when the service leaves
 * the foreground.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inner receivers, the status listener and the public methods all read and write the same
 * instance state: cacheMap, currentFileName, pendingUrls and activeDownloads.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
// Static members
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null or empty filename is ignored. A null map removes the entry for that name, and any
	 * other map replaces it. The registry is created on the first registration, so lookups made
	 * before then find nothing.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap aCacheMap) {
		if ((filename != null) && (filename.length() > 0)) {
			if (AudioCacheService.cacheMaps == null) {
				AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (AudioCacheService.cacheMaps != null) {
				if (aCacheMap != null) {
					AudioCacheService.cacheMaps.put(filename, aCacheMap);
				} else {
					AudioCacheService.cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when no map is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		AudioCacheMap result = null;

		if ((filename != null) && (filename.length() > 0)) {
			if (AudioCacheService.cacheMaps != null) {
				result = AudioCacheService.cacheMaps.get(filename);
			}
		}

		return result;
	}


	/**
	 * Records a "notfound_" flag for the file in the private preferences named
	 * "AudioCacheService". mergeAndDeleteFile reads the same key, so a file flagged here is not
	 * requested for merging again.
	 */
	private static void markNotFound(final Context aContext, final String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			final String SP_NAME = "AudioCacheService";
			final SharedPreferences prefs = aContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

			if (prefs != null) {
				final String PREF_PREFIX_NOTFOUND = "notfound_";
				final SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);
					// apply() writes to disk in the background, but later reads through the same
					// preferences already see the flag.
					editor.apply();
				}
			}
		}
	}

// Variables
	private long lastChangeTime;
	/**
	 * Both times come from System.currentTimeMillis(). A change later than the start of the last
	 * confirmed save means there are unsaved changes.
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight started; a confirmed save covers the changes made before it.
	 */
	private long saveStartTime;
	/**
	 * Name of the cache file whose map is in use. An empty value means no file has been selected,
	 * and setCurrentFile then merges instead of saving.
	 */
	private String currentFileName = "";
	/**
	 * Name of the save now in flight, or empty when there is none. startSaver skips a repeat save
	 * of the same name until the saver reports back.
	 */
	private String savedFileName;
	/**
	 * Name of the load now in flight. loadCache refuses to start a second load of the same name,
	 * and loader results for any other name are ignored.
	 */
	private String loadingFileName;
	/**
	 * When non-empty, this file is loaded as soon as the save in flight ends, whether the save
	 * succeeded, was cancelled or failed.
	 */
	private String queuedFileName = "";

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of downloads started by this service that have not yet ended. The service stays in
	 * the foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * URLs of downloads in flight. The set is null rather than empty once its last URL is removed.
	 */
	private Set<String> pendingUrls;
	/**
	 * Optional second receiver of each status change, called after the STATUS_CHANGE broadcast
	 * when it is non-null.
	 */
	private CacheStatusListener clientListener;

	/**
	 * Saves the current map under currentFileName only when a status change is newer than the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Does nothing for an empty name, a null map, or a name whose save is already in flight. The
	 * map is registered first because the saver intent carries only the name. saveStartTime is
	 * taken before the start: with a change at 100, a save started at 200 and another change at
	 * 250, the later SAVED sets lastSaveTime to 200, and 250 > 200 still counts as unsaved.
	 */
	private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
			if (!fileName.equals(savedFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap(fileName, cacheMap);
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", fileName);
				savedFileName = fileName;
				saveStartTime = System.currentTimeMillis();
				// ContextCompat starts it as a foreground service from Android O onward and as a
				// plain service before that.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Always saves the map now in use, whatever name is passed. setCurrentFile relies on this to
	 * write the old map under the old name before switching.
	 */
	private void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	final void loadCache(final String fileName) {
		// A repeat request for a load already in flight is dropped. The loader's LOADED broadcast,
		// and not this call, delivers the content.
		if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName))) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			// A direct load of the queued file satisfies the queue, so the queue is cleared and
			// the file is not loaded twice after a save.
			if ((fileName.equals(queuedFileName))) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * With no map registered under the name, an empty map is created, registered and used at once,
	 * and a load is started to fill it. With a registered map, the service's callbacks are rebound
	 * to that map. When preserve is set, the entries of the map in use are merged into it. In both
	 * cases currentFileName is updated last.
	 */
	private void selectCache(final String fileName, final boolean preserve) {
		AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			loadCache(fileName);
		} else {
			newCacheMap.deleteCallback = cacheListener;
			newCacheMap.statusListener = statusListener;
			if (preserve && (cacheMap != null) && (newCacheMap != cacheMap)) {
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Tells clients that a cache file's content is now in use, through the local broadcast manager
	 * only.
	 */
	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so clients learn only that some operation
	 * failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries the failing item under FILE and a readable message.
	 */
	final void broadcastFileError(final String filename, final String error) {
		final Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The first argument is the source address, sent as FROM_URI. The second is the local file,
	 * sent as TO_PATH.
	 */
	final void broadcastDownloaded(final String fileName, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fileName);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same extras as broadcastDownloaded, so clients can match a deletion to the download
	 * it undoes.
	 */
	final void broadcastDeleted(final String fileName, final String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", fileName);
		intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	//  onUnbind
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind instead of onBind when clients bind again
		// later.
		return true;
	}

	//  onTaskRemoved
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Strictly greater: a change stamped in the same millisecond as the save's start counts as
	 * saved.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	//  onStartCommand
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Needs a non-null intent with a non-null action, because the action is compared with
		// equals directly.
		final String action = intent.getAction();

		// START only makes sure the service exists; onCreate has already set it up by the time
		// this runs.
		if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.START")) {
		} else {
			if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
				// A SAVE_CACHE without a file name falls back to the current file. If there is no
				// current file either, startSaver drops the empty name.
				if (((fileName == null) || (fileName.length() == 0))
					&& (currentFileName != null) && (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
				final boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set and nothing changed since the last confirmed save, no
				// save is started.
				if (onlyIfChanged && !isChangedSinceSave()) {
				} else {
					saveCache(fileName);
				}
			} else {
				if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.LOAD_CACHE")) {
					String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
					// Same fallback to the current file as SAVE_CACHE.
					if (((fileName == null) || (fileName.length() == 0))
						&& (currentFileName != null) && (currentFileName.length() > 0)) {
						fileName = currentFileName;
					}
					loadCache(fileName);
				} else {
					if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.SET_ITEM")) {
					} else {
						if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.DOWNLOAD")) {
							String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
							boolean overwrite = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.OVERWRITE", false);
							boolean autoplay = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
							// The pending intent is passed along unchanged. It is fired once the
							// file is ready, or at once if the file is already cached.
							PendingIntent autoplayPending = intent.getParcelableExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT");
							downloadCache(address, overwrite, autoplay, autoplayPending);
						} else {
							if (action.equals("com.cynelia.realcatsoundsoffline.AudioCache.action.DELETE")) {
								String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
								deleteCache(address);
							}
						}
					}
				}
			}
		}

		// Android will not recreate the service after killing it, so intents that were not
		// delivered are lost.
		return START_NOT_STICKY;
	}

	//  onDestroy
	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so late results cannot change state that is being
		// torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the in-flight save name here lets the saveIfChanged below start even if a
			// save of the same file was still running.
			savedFileName = "";
		}

		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save uses the map before it is dropped, so this call must stay ahead of the
		// line that clears cacheMap.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry after the service dies, so its callbacks are
			// detached from this instance.
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	//  onCreate
	LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// The base directory is set before any map is created or used below.
		AudioCacheMap.setBaseDirectory(getFilesDir());

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android O and later, notifications need a channel. This channel is low importance,
		// with no lights, vibration or badge, and it is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Makes sure the service works on a real map of its own and not the shared EMPTY instance.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(cacheListener);
		}
		// statusListener is declared after cacheMap, so the map built by the field initializer has
		// no status listener until this line runs.
		cacheMap.statusListener = statusListener;

		// Each receiver listens only on the local broadcast manager, for its helper's result
		// actions in the default category.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// An empty savedFileName means no save is in flight, so the first startSaver is
				// not blocked.
				savedFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Likewise, no load is in flight once the loader receiver is in place.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}



	//  onBind
	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new binder that holds this service, so clients can call its public
		// methods directly.
		return new ServiceBinder<>(this);
	}


	//  onLowMemory
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Handles results only for the save in flight; results for any other name are ignored. Any
	 * outcome clears savedFileName and starts a queued load, if there is one, so a save cannot
	 * block later saves or loads.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
				if ((fileName != null) && (fileName.equals(savedFileName))) {
					// lastSaveTime advances only on a confirmed save of the in-flight file, to the
					// time it started, so changes made while it ran still count. After CANCELLED
					// or ERROR the map still counts as changed, and the next saveIfChanged tries
					// again.
					lastSaveTime = saveStartTime;
					// Relays the confirmed save to clients under the AudioCache action, keeping
					// the file name.
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savedFileName = "";
					if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			} else {
				if ("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
					final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
					if ((fileName != null) && (fileName.equals(savedFileName))) {
						// A cancelled save leaves lastSaveTime as it was, so the changes still
						// count as unsaved.
						broadcastCancelled(fileName);
						savedFileName = "";
						if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
							loadCache(queuedFileName);
							queuedFileName = "";
						}
					}
				} else {
					if ("com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
						final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
						if ((fileName != null) && (fileName.equals(savedFileName))) {
							// A failed save is reported without its file name.
							broadcastError();
							savedFileName = "";
							if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
								loadCache(queuedFileName);
								queuedFileName = "";
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of load. In a plain load, a file's saved map replaces the map in use. In a
	 * merge-and-delete load, another file's entries are folded into the current file and the other
	 * file is removed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
				if ((fileName != null) && (fileName.length() > 0)) {
					// Merging applies only to a file other than the current one, and only when a
					// map is registered under its name. Example with current "a" and merged "b":
					// a's entries are merged into b's map, that map becomes the one in use, it is
					// registered as "a", and file "b" is deleted, flagged as not found and removed
					// from the registry. currentFileName stays "a".
					final boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean handled = false;

						if ((fileName != null) && (fileName.length() > 0)) {
							if (!fileName.equals(currentFileName)) {
								AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
								if (newCache != null) {
									newCache.deleteCallback = cacheListener;
									newCache.statusListener = statusListener;
									if ((newCache != cacheMap) && (cacheMap != null)) {
										newCache.mergeFrom(cacheMap);
									}
									cacheMap = newCache;
									// The merged map must be reachable under the current name,
									// because later saves and lookups use currentFileName.
									AudioCacheService.registerCacheMap(currentFileName, cacheMap);

									// The merged cache file is no longer needed
									File file = getFileStreamPath(fileName);
									String filePath = file.getAbsolutePath();
									if (file.exists()) {
										// The listener ignores the result. Whether or not the
										// delete succeeds, the file is flagged below so it is not
										// merged again.
										FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
											@Override
											public void onDelete(boolean success) {
											}
										});
										deleteTask.execute(filePath);
									}
									AudioCacheService.markNotFound(AudioCacheService.this, fileName);
									if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.cacheMaps != null)) {
										AudioCacheService.cacheMaps.remove(fileName);
									}
									handled = true;
								}
							}
						}

						if (handled) {
							// The merged map now differs from what was saved for the current file,
							// so marking a change lets the next saveIfChanged write it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load that finishes after the user has switched to another file is not
						// applied.
						if (fileName.equals(currentFileName)) {
							// Takes the map registered under the name. If it differs from the map
							// in use, the entries gathered in memory while loading are merged into
							// it.
							selectCache(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							// Stamping a change makes the merged result count as unsaved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);

							loadingFileName = "";
						}
					}

				}
			} else {
				if ("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
					final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
					if ((fileName != null) && (fileName.equals(loadingFileName))) {
						broadcastCancelled(fileName);
						loadingFileName = "";
					}
				} else {
					if ("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
						final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
						final boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.MERGE_AND_DELETE", false);
						// In a merge, a missing file is only flagged, so later mergeAndDeleteFile
						// calls skip it. No error reaches clients.
						if (mergeAndDelete) {
							markNotFound(AudioCacheService.this, fileName);
						} else {
							if ((fileName != null) && (fileName.equals(loadingFileName))) {
								broadcastError();
								loadingFileName = "";
							}
						}
					} else {
						if ("com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
							final String fileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME");
							final boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.MERGE_AND_DELETE", false);
							// Loader errors during a merge are silent, and merge loads never set
							// loadingFileName.
							if (!(mergeAndDelete) && (fileName != null) && (fileName.equals(loadingFileName))) {
								broadcastError();
								loadingFileName = "";
							}
						}
					}
				}
			}
		}
	}
	// FileDownloaderReceiver Class
	public class FileDownloaderReceiver extends BroadcastReceiver {
		//  onReceive
		@Override
		public void onReceive(Context context, Intent intent) {
			// The AUDIO_CACHE_FILENAME extra names the cache file the download was started for.
			// When it is the current file, the event is applied to the map in use. When it is not,
			// the event is applied only if the current map still has an entry for the address.
			final String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.AUDIO_CACHE_FILENAME");
			boolean current = ((audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName)));
			if ("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
				// Each DOWNLOADING event adds the address to pendingUrls. The set ignores
				// duplicates, so an address already queued by downloadCache is stored once.
				if ((address != null) && (address.length() > 0) && ((current) || cacheMap.contains(address))) {
					String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH");

					cacheMap.setState(address, CacheItem.CacheState.DOWNLOADING);
					queueUrl(address);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", address);
					downloadingIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
				if ((address != null) && (address.length() > 0)) {
					// Read before the address is removed from pendingUrls below, so the counter
					// update further down still sees it.
					boolean isQueued = (current) || isQueued(address);
					if ((current) || cacheMap.contains(address)) {
						String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH");

						cacheMap.setSaved(address, true);
						cacheMap.setState(address, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
						// Autoplay fires only after the file has been recorded as saved and
						// downloaded. A pending intent that has been cancelled is skipped.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						if ((current) || isQueued) {
							if (pendingUrls != null) {
								pendingUrls.remove(address);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
						}
						broadcastDownloaded(address, filePath);

						// Example: two downloads raise the count to 2. The first DOWNLOADED drops
						// it to 1 and the notification stays. The second drops it to 0, the map is
						// saved if it changed, and stopForeground(true) removes the notification.
						// The clamp stops the count going below zero for ends with no matching
						// start.
						if ((current) || isQueued) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
					// For a download that belongs to another cache file, a request is sent to
					// AudioCacheUpdater with the downloader's extras plus KEY and PATH. It is
					// skipped if the file name, address or path is empty. This can run after the
					// block above when the current map also has the address.
					if (!current) {
						// The download belongs to another cache file, let the updater record it there
						String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH");
						if ((audioCacheFileName == null) || (audioCacheFileName.isEmpty())
							|| (address == null) || (address.isEmpty())
							|| (filePath == null) || (filePath.isEmpty())) {
						} else {
							Intent updaterIntent = new Intent("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.KEY", address);
							updaterIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else {
				// Shows only the last part of TO_PATH, split on '/' or else '\'. For example,
				// "/data/cache/meow.mp3" is shown as "meow.mp3".
				if ("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
					if ((address != null) && (address.length() > 0) && ((current) || cacheMap.contains(address))) {
						long progressBytes = intent.getLongExtra("com.cynelia.realcatsoundsoffline.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.cynelia.realcatsoundsoffline.extra.TOTAL_BYTES", 0L);
						String name = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH");
						if (name == null) {
							name = "";
						} else {
							int index = name.lastIndexOf('/');
							if (index < 0) {
								index = name.lastIndexOf('\\');
							}
							if (index >= 0) {
								name = name.substring(index + 1);
							}
						}

						// The shared builder and the notification id match the ones given to
						// startForeground, so this updates the foreground notification in place.
						Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				} else {
					// A cancelled download does the same pending and counter bookkeeping as a
					// finished one, but sends no broadcast of its own.
					if ("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
						if ((address != null) && (address.length() > 0) && ((current) || cacheMap.contains(address))) {
							cacheMap.setState(address, CacheItem.CacheState.CANCELLED);
							if ((current) || isQueued(address)) {
								if (pendingUrls != null) {
									pendingUrls.remove(address);
									if (pendingUrls.isEmpty()) {
										pendingUrls = null;
									}
								}
								activeDownloads--;
								if (activeDownloads <= 0) {
									activeDownloads = 0;

									saveIfChanged();

									stopForeground(true);
								}
							}
						}
					} else {
						if ("com.cynelia.realcatsoundsoffline.FileDownloader.broadcast.ERROR".equals(action)) {
							String address = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI");
							if ((address != null) && (address.length() > 0) && ((current) || cacheMap.contains(address))) {
								cacheMap.setState(address, CacheItem.CacheState.ERROR);
								String message = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE");
								if ((message == null) || (message.length() == 0)) {
									// Without a message from the downloader, a bare error is sent.
									// With one, the message is relayed together with the failing
									// address.
									broadcastError();
								} else {
									Intent errorIntent = new Intent();
									errorIntent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.ERROR");
									errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									errorIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE", message);
									errorIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILE", address);
									localBroadcastManager.sendBroadcast(errorIntent);
								}

								if ((current) || isQueued(address)) {
									if (pendingUrls != null) {
										pendingUrls.remove(address);
										if (pendingUrls.isEmpty()) {
											pendingUrls = null;
										}
									}
									activeDownloads--;
									if (activeDownloads <= 0) {
										activeDownloads = 0;

										saveIfChanged();

										stopForeground(true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the results of AudioCacheUpdater, which records downloads belonging to cache files
	 * other than the current one. Only URLs still in pendingUrls change the counter. SAVED is
	 * relayed to clients either way.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String url = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.KEY");
				if ((url != null) && (url.length() > 0)) {
					String filePath = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					if (isQueued(url)) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						// The pending entry is removed before DOWNLOADED is sent, so clients that
						// call isQueued on receiving it see false.
						broadcastDownloaded(url, filePath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(url, filePath);
					}
				}
			} else {
				if ("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					String url = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.KEY");
					// Unlike SAVED, a cancel or error for a URL that is not pending is ignored.
					if ((url != null) && (url.length() > 0) && (isQueued(url))) {
						if (pendingUrls != null) {
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				} else {
					if ("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
						String url = intent.getStringExtra("com.cynelia.realcatsoundsoffline.extra.KEY");
						if ((url != null) && (url.length() > 0) && isQueued(url)) {
							if (pendingUrls != null) {
								pendingUrls.remove(url);
								if (pendingUrls.isEmpty()) {
									pendingUrls = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the set on first use. Adding an address already present has no effect.
	 */
	private void queueUrl(final String url) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

// Private
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

// Class methods
	final boolean isQueued(final String url) {
		return (pendingUrls != null) && (url != null) && (pendingUrls.contains(url));
	}

	/**
	 * A plain request: no overwrite and no autoplay.
	 */
	public final boolean downloadFile(final String url) {
		return downloadCache(url, false, false, null);
	}


	/**
	 * Only entries that are QUEUED or DOWNLOADING can be cancelled. The request is tagged with the
	 * current file name, and the outcome comes back as the downloader's CANCELLED broadcast, which
	 * is handled above.
	 */
	public final void cancelDownload(final String url) {
		if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
			CacheItem.CacheState state = cacheMap.getState(url);
			if ((state == CacheItem.CacheState.QUEUED)|| (state == CacheItem.CacheState.DOWNLOADING)) {
				Intent intent = new Intent("com.cynelia.realcatsoundsoffline.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", url);
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Needs a non-null name, and an empty one is ignored. The same name does nothing. With a
	 * current file, its map is registered and saved under the old name, then the new file is
	 * selected without merging. With no current file yet, the new file is selected with preserve
	 * set, so entries gathered before any selection are kept.
	 */
	public final void setCurrentFile(final String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					// Ignore
					return;
				} else {
					// Save old cache to service, then load new cache from service
					if ((currentFileName != null) && (currentFileName.length() > 0)) {
						AudioCacheService.registerCacheMap(currentFileName, cacheMap);
						saveCache(currentFileName);
					} else {
						selectCache(fileName, true);
						return;
					}
				}
			}
			selectCache(fileName, false);
		}
	}

	/**
	 * The accessors below fall back to false, CacheItem.empty() or "" when there is no map, as
	 * after onDestroy.
	 */
	public final boolean containsItem(final String key) {
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}

	public final CacheItem getCacheItem(final String key) {
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	public final boolean isCached(final String key) {
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}

	public final void setItemSaved(final String key, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(key, saved);
		}
	}

	public final void setItemProgress(final String key, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemState(final String key, final CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	public final String getCachePath(final String key) {
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}

	/**
	 * Needs a non-null name. Files flagged as not found and the current file are skipped.
	 * Otherwise the loader is started in merge mode, and AudioCacheLoaderReceiver completes the
	 * merge when LOADED arrives.
	 */
	public final void mergeAndDeleteFile(final String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				final String SP_NAME = "AudioCacheService";
				final SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
				if (prefs != null) {
					final String PREF_PREFIX_NOTFOUND = "notfound_";
					notFound = prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
				}
			}

			if (!notFound && (!filename.equals(currentFileName))) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILENAME", filename);
				intent.putExtra("com.cynelia.realcatsoundsoffline.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}

	}

	/**
	 * Declared before cacheMap, because field initializers run in source order and cacheMap's
	 * initializer passes this callback in.
	 */
	private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {

		@Override
		public void onDelete(final String url, final String filename, final boolean isDeleted) {
			if (isDeleted) {
				broadcastDeleted(url, filename);
			} else {
				// A failed delete is reported through broadcastFileError, with the file name in
				// its message.
				broadcastFileError(url, getString(R.string.unable_to_delete_file, filename));
			}
		}

	};

	/**
	 * Replaced in onCreate if it is null or EMPTY, and later swapped by selectCache and merge
	 * loads. Other code reads it only through this field.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

	/**
	 * Each status change stamps lastChangeTime, which makes isChangedSinceSave true, so it is this
	 * listener that causes later saves. The change is also broadcast with the state's name.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {

		@Override
		public void onStatusChanged(final String key, final CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.cynelia.realcatsoundsoffline.extra.STATUS", state.name());
			intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (clientListener != null) {
				clientListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Returns true when caching is enabled and the entry is cached, even if its path is empty or
	 * the file is still being deleted. True means the request was accepted, not that the delete
	 * finished. If the file is already gone, the entry is reset to not saved and READY at once.
	 */
	public final boolean deleteCache(final String address) {
		boolean result = false;
		final AudioCacheMap cacheMap = this.cacheMap;
		if ((cacheMap != null) && (address != null) && (address.length() > 0)) {
			if (CacheSettings.isEnabled()) {
				if (cacheMap.isCached(address)) {
					final String path = cacheMap.getPath(address);
					if (path != null && path.length() > 0) {
						File cacheFile = new File(path);
						if (cacheFile.exists()) {
							FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
								@Override
								public void onDelete(final boolean success) {
									if (success) {
										// After onDestroy there is no map left to update.
										if (AudioCacheService.this.cacheMap != null) {
											// The callback runs later, so it reads the service's
											// map at that time and not the local copy taken on
											// entry.
											AudioCacheService.this.cacheMap.setSaved(address, false);
											AudioCacheService.this.cacheMap.setState(address, CacheItem.CacheState.READY);
										}
										broadcastDeleted(address, path);
									} else {
										broadcastFileError(address, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							deleteTask.execute(path);
						} else {
							cacheMap.setSaved(address, false);
							cacheMap.setState(address, CacheItem.CacheState.READY);
						}
					}
					result = true;
				}
			}
		}

		return result;
	}


	/**
	 * Returns true when the address is already pending, already cached, or newly queued. It
	 * returns false when caching is disabled or the address is empty. A cached entry whose file no
	 * longer exists falls through and is downloaded again.
	 */
	public final boolean downloadCache(final String address, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		final AudioCacheMap cacheMap = this.cacheMap;

		if (isQueued(address)) {
			result = true;
		} else {
			if ((cacheMap != null) && (address != null) && (address.length() > 0)) {
				result = false;

				// With overwrite off, an existing cached file is reused: the entry goes to READY,
				// clients hear ALREADY_IN_CACHE, and autoplay fires at once.
				if (!overwrite && cacheMap.isCached(address)) {
					String path = cacheMap.getPath(address);

					if (new File(path).exists()) {
						cacheMap.setState(address, CacheItem.CacheState.READY);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", address);
						broadcastIntent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						if (autoplay && (autoplayIntent != null)) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}

						return true;
					}
				}

				if (CacheSettings.isEnabled()) {

					// QUEUED is set before the request starts, so cancelDownload can act even
					// before the downloader reports DOWNLOADING.
					cacheMap.setState(address, CacheItem.CacheState.QUEUED);

					File cacheFolder = new File(cacheMap.getDirectory());
					// Creates the cache folder if it is missing. The result is not checked.
					cacheFolder.mkdirs();

					// A path is created and stored for the entry, and the request then reads it
					// back from the map for TO_PATH.
					String path = cacheMap.createPath(address);
					cacheMap.setPath(address, path);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.FROM_URI", address);
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TO_PATH", cacheMap.getPath(address));
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY", autoplay);
					// Tags the request with the current file name, so results can be sent to the
					// updater if the user switches files before it finishes.
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.cynelia.realcatsoundsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader always gets OVERWRITE as false, whatever the caller asked
					// for. Overwrite here only skips the cached-file check above.
					intent.putExtra("com.cynelia.realcatsoundsoffline.extra.OVERWRITE", false);

					// Tells the downloader to refuse responses typed text/html.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.cynelia.realcatsoundsoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					final Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();

					// The count is raised before the downloader starts, so an early end event
					// cannot drop it to zero and leave the foreground too soon.
					activeDownloads++;

					// Calling startForeground again for each download only updates the same
					// notification id.
					startForeground(R.id.audio_download_notification, notification);

					startService(intent);

					// The URL is added to pendingUrls last. A repeat call for the same URL then
					// returns true at the top without starting a second download.
					queueUrl(address);

					result = true;
				}
			} else {
				result = false;
			}
		}

		return result;
	}



}
