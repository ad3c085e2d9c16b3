/*
 * Marks one URL as downloaded in a cache index and persists it. It prefers the map
 * AudioCacheService has registered for the file, so that in-memory map sees the change too;
 * otherwise it loads the file, or starts empty when the file does not exist, and then writes
 * through AudioCacheSaver.save.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index file other than the current one: sets KEY's path,
 * saved and DOWNLOADED, writes the file, and answers SAVED, ERROR or CANCELLED. Started in the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.cynelia.realcatsoundsoffline.AudioCacheUpdater.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        // Any other action skips the work and broadcasts ERROR.
        if ("com.cynelia.realcatsoundsoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            try
            {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.load(this, fileName);
                    }
                    catch (FileNotFoundException e)
                    {
                        // This fresh map, like a loaded one, is not registered with
                        // AudioCacheService; only the written file keeps it.
                        map = new AudioCacheMap(null);
                    }
                }
                // Path and saved flag are set before the state, so a statusListener told of
                // DOWNLOADED already sees them; setPath may delete a different file recorded for
                // the key.
                map.setPath(key, path);
                map.setSaved(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // When destroyed, the map has already been changed in memory, but the file is not
                // written.
                if (destroyed)
                    result = "CANCELLED";
                else
                {
                    AudioCacheSaver.save(this, fileName, map);
                    result = "SAVED";
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // KEY, PATH and the autoplay extras are echoed whatever the result, with AUTOPLAY false
        // and AUTOPLAY_INTENT null when absent.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "KEY", key);
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "PATH", path);
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(AudioCacheSaver.EXTRA_PREFIX + "AUTOPLAY", false));
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(AudioCacheSaver.EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
