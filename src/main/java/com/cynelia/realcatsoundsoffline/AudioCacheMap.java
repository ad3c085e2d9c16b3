/*
 * Holds one CacheItem per URL, guarded by the map's own lock: every read and write of entries is
 * synchronized, reads of unknown URLs fall back to CacheItem.empty() without adding an entry, and
 * writes create the entry first. setState reports real changes to statusListener, setPath deletes
 * a replaced file and reports it to deleteCallback, and mergeFrom combines two maps.
 */
package com.cynelia.realcatsoundsoffline;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache entries keyed by the URL of a remote file; the saver and updater read it on their workers. */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDelete(String url, String fileName, boolean isDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so one base directory serves every map; until setBaseDirectory runs it is null, and
     * File(null, child) then yields a path relative to the working directory.
     */
    private static File baseDirectory;

    public CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * Insertion-ordered, so AudioCacheSaver writes entries in the order they were first added;
     * touch it only while holding this map's lock.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    static void setBaseDirectory(File dir)
    {
        baseDirectory = dir;
    }

    public String getDirectory()
    {
        return new File(baseDirectory, "audio_cache").getAbsolutePath();
    }

    public String createPath(String url)
    {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = segment == null ? "" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        // Example: a last segment "cat meow.mp3" becomes "cat_meow.mp3", prefixed by the unsigned
        // hex of url.hashCode(), so two URLs ending in the same name get different files unless
        // their hashes collide.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getAbsolutePath();
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods that already hold the
     * lock.
     */
    private CacheItem entry(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
            items.put(url, item = new CacheItem());
        return item;
    }

    public synchronized CacheItem.CacheState getState(String url)
    {
        return getItem(url).state;
    }

    public synchronized void setState(String url, CacheItem.CacheState state)
    {
        CacheItem item = entry(url);
        // Setting the same state again neither writes nor notifies; the listener runs while this
        // map's lock is held.
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(url, state);
        }
    }

    public synchronized boolean isCached(String url)
    {
        return getItem(url).saved;
    }

    public synchronized void setSaved(String url, boolean saved)
    {
        entry(url).saved = saved;
    }

    public synchronized void setProgress(String url, int progress)
    {
        entry(url).progress = progress;
    }

    public synchronized String getPath(String url)
    {
        return getItem(url).fileName;
    }

    /** A different path replaces the old file, which is deleted and reported. */
    public synchronized void setPath(String url, String path)
    {
        CacheItem item = entry(url);
        File old = new File(item.fileName);
        // Example: old "/c/a.mp3" and new "/c/b.mp3" deletes a.mp3 if it exists; the same path, an
        // empty old path or a missing file deletes nothing and skips the callback.
        if (!item.fileName.isEmpty() && !item.fileName.equals(path) && old.exists())
        {
            boolean deleted = old.delete();
            if (deleteCallback != null)
                deleteCallback.onDelete(url, item.fileName, deleted);
        }
        item.fileName = path;
    }

    /** For a URL in both maps, a saved entry here wins over an unsaved one of other; else other's wins. */
    public synchronized void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> others;
        // Copies other's entries under other's lock, then merges from the copy; afterwards the
        // copied CacheItem objects are shared by both maps.
        synchronized (other)
        {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : others.entrySet())
        {
            CacheItem mine = items.get(e.getKey());
            // URLs found only in other are added; URLs found only here are left as they are.
            if (mine == null || !mine.saved || e.getValue().saved)
                items.put(e.getKey(), e.getValue());
        }
    }
}
