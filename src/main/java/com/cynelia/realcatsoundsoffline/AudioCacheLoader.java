/*
 * Loads a saved cache index on an IntentService worker thread and publishes the outcome as a local
 * broadcast. load parses the JSON written by AudioCacheSaver.save into a fresh AudioCacheMap, and
 * onHandleIntent turns each outcome into a result word, registers the map only on success, then
 * broadcasts that word.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a new map, registers it with AudioCacheService under FILENAME and
 * answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.cynelia.realcatsoundsoffline.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy on the main thread and read by the worker, hence volatile; a load that
     * finishes after destruction is reported as CANCELLED and the map is not registered.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /** Reads an index file; downloads that were queued or running when it was saved come back as NONE. */
    static AudioCacheMap load(Context context, String fileName) throws IOException
    {
        try
        {
            // A missing file makes openFileInput throw FileNotFoundException, which is not caught
            // here and reaches onHandleIntent as FILE_NOT_FOUND.
            JSONArray array = new JSONObject(Playlist.readAll(context.openFileInput(fileName))).getJSONArray("items");
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("path");
                item.saved = o.optBoolean("saved");
                // An unknown state name makes valueOf throw IllegalArgumentException, which fails
                // the whole load as an IOException below.
                item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING)
                    item.state = CacheItem.CacheState.NONE;
                item.progress = o.optInt("progress");
                // A missing url throws JSONException; a repeated url keeps the later entry, and
                // the LinkedHashMap keeps the file's order.
                map.items.put(o.getString("url"), item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Unreadable cache index " + fileName, e);
        }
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
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = load(this, fileName);
            if (destroyed)
                result = "CANCELLED";
            else
            {
                AudioCacheService.registerCacheMap(fileName, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, since every category on the
        // intent has to match; the action is the prefix plus the result, e.g. ending in LOADED.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "FILENAME", fileName);
        // MERGE_AND_DELETE is not used here, only copied from the request, and reads false when
        // absent.
        broadcast.putExtra(AudioCacheSaver.EXTRA_PREFIX + "MERGE_AND_DELETE",
                intent.getBooleanExtra(AudioCacheSaver.EXTRA_PREFIX + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
