/*
 * Persists cache maps for the loader to read back. save serializes a map to the JSON layout
 * AudioCacheLoader.load expects and replaces the index file with one rename; onHandleIntent
 * fetches the map registered in AudioCacheService for the requested FILENAME, writes it unless the
 * service is being destroyed, and broadcasts the outcome with FILENAME.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that index file, and
 * answers SAVED, ERROR or CANCELLED. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Extra-key prefix that AudioCacheLoader and AudioCacheUpdater also use, so requests and
     * answers share key names such as EXTRA_PREFIX + "FILENAME".
     */
    static final String EXTRA_PREFIX = "com.cynelia.realcatsoundsoffline.extra.";
    private static final String BROADCAST_PREFIX = "com.cynelia.realcatsoundsoffline.AudioCacheSaver.broadcast.";

    private volatile boolean destroyed;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater show while they write. */
    static Notification cacheNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /** Writes the map as one JSON object to a temp file, then renames it over the index file. */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            // The JSON array is built while holding the map's lock, so the snapshot is consistent
            // with concurrent setters; the file is written after the lock is released.
            synchronized (map)
            {
                for (Map.Entry<String, CacheItem> e : map.items.entrySet())
                    array.put(new JSONObject().put("url", e.getKey()).put("path", e.getValue().fileName)
                            .put("saved", e.getValue().saved).put("state", e.getValue().state.name())
                            .put("progress", e.getValue().progress));
            }
            File file = context.getFileStreamPath(fileName);
            // Writing to name.tmp and renaming it over the index means a failed write leaves the
            // previous index file untouched.
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temp))
            {
                // Layout: {"version":1,"items":[{url, path, saved, state, progress}, ...]}; load
                // reads items and ignores version.
                out.write(new JSONObject().put("version", 1).put("items", array).toString().getBytes("UTF-8"));
            }
            if (!temp.renameTo(file))
                throw new IOException("Unable to write " + file);
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Goes foreground on every start command, before super queues the intent for the worker;
        // the updater uses the same notification id.
        startForeground(R.id.audio_cache_notification, cacheNotification(this));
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
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // A FILENAME with no registered map gives ERROR, and nothing is written.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        // Destruction is checked once, before writing; a save already under way runs to
        // completion.
        if (destroyed)
            result = "CANCELLED";
        else if (map != null)
        {
            try
            {
                save(this, fileName, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
