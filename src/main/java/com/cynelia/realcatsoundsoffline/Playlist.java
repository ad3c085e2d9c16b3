/*
 * Holds an ordered list of AudioItems and a current index that starts at -1 and moves by previous
 * and next under the repeat mode. PlaylistExpander builds one from parallel resource arrays. It
 * fetches each playlist-URL track over HTTP on the calling thread and splices in its M3U or PLS
 * entries. PlaylistLoader saves a JSON snapshot through a temporary file and a rename, and reads
 * it back with open then readPlaylist. Volatile flags in both helpers let another thread cancel
 * work or poll its progress.
 */
package com.cynelia.realcatsoundsoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sounds of a screen, in array order, with the current index and the play modes. Built by a
 * {@link PlaylistExpander}, stored and read back by a {@link PlaylistLoader}.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /**
     * MANUAL wraps past the last item to 0; COMPLETED ends with -1 there unless repeat is
     * ALL_TRACKS.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    /** Asset folder that file entries are relative to. */
    public String folder = "";
    public PlaylistSource source;
    /** The screen class that the playback notification opens. */
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** 0 stopped, 1 playing, 2 paused, as AudioService reports it. */
    public int playbackState;
    /**
     * The expander copies these, but the loader neither saves nor restores them.
     */
    public int trackIndex, trackPosition, order;
    public long seed;
    public String description, artist, genre, artwork, author, category, language, imageUrl, version, location, type, settings;

    /**
     * The list handed to the constructor is kept as is, so later changes to that list show here.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current item; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items)
    {
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Out-of-range values are ignored, leaving the current index unchanged.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        // With no current item, only -1 matches.
        return index == currentIndex;
    }

    public void previous()
    {
        if (items.isEmpty())
            return;
        // Examples with 3 items: 2 goes to 1; 0 goes to 2 under ALL_TRACKS and stays 0 otherwise;
        // -1 goes to 0.
        if (currentIndex > 0)
            currentIndex--;
        else if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS)
            currentIndex = items.size() - 1;
        else
            currentIndex = 0;
    }

    public void next(AdvanceReason reason)
    {
        if (items.isEmpty())
            return;
        // Examples with 3 items: -1 goes to 0 and 1 goes to 2; 2 goes to 0 for ALL_TRACKS or a
        // manual step, else to -1.
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL ? 0 : -1;
    }

    public String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item)
    {
        // Returns the first item that isSameTrack matches.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    /** True when a track type names a playlist URL, which a manager has to expand first. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
    {
        // Only the types array is scanned; entries are trimmed and compared to PLAYLIST ignoring
        // case.
        for (String type : context.getResources().getStringArray(typesArrayId))
            if (AudioItem.TrackType.PLAYLIST.name().equalsIgnoreCase(type.trim()))
                return true;
        return false;
    }

    public static boolean isDebugEnabled()
    {
        return false;
    }

    /** Builds a Playlist from the track arrays; playlist URLs are fetched and replaced by their entries. */
    public static class PlaylistExpander
    {
        public String id;
        public String name;
        public PlaylistSource source;
        public String ownerClassName;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public int trackIndex, trackPosition, order;
        public long seed;
        public String description, artist, genre, artwork, author, category, language, imageUrl, version, location, type, settings;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled, pending = true, running;

        /**
         * Nothing is read from the context; id and name stay null until set.
         */
        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The files array sets the count; shorter titles, descriptions or types arrays give ""
            // for the missing entries.
            for (int i = 0; i < files.length; i++)
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.fromWord(entry(types, i), files[i])));
            return this;
        }

        private static String entry(String[] array, int index)
        {
            return array != null && index < array.length ? array[index] : "";
        }

        /** May block on playlist URLs; returns null when cancelled or when a playlist can't be fetched. */
        public Playlist build()
        {
            // Leaves the pending state for good; running is cleared again in the finally block,
            // whichever way build ends.
            pending = false;
            running = true;
            try
            {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem track : tracks)
                {
                    // Cancellation is checked between tracks, so a fetch already in progress runs
                    // to its end first.
                    if (cancelled)
                        return null;
                    // A playlist-URL track is replaced by its fetched entries in the same
                    // position; example: files A, list, B where the list holds X and Y give A, X,
                    // Y, B.
                    if (track.trackType == AudioItem.TrackType.PLAYLIST)
                        items.addAll(fetchEntries(track));
                    else
                        items.add(track);
                }
                if (cancelled)
                    return null;
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.name = name;
                playlist.source = source;
                playlist.ownerClassName = ownerClassName;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.trackIndex = trackIndex;
                playlist.trackPosition = trackPosition;
                playlist.order = order;
                playlist.seed = seed;
                playlist.description = description;
                playlist.artist = artist;
                playlist.genre = genre;
                playlist.artwork = artwork;
                playlist.author = author;
                playlist.category = category;
                playlist.language = language;
                playlist.imageUrl = imageUrl;
                playlist.version = version;
                playlist.location = location;
                playlist.type = type;
                playlist.settings = settings;
                return playlist;
            }
            catch (IOException e)
            {
                // One failed fetch discards the whole playlist, and null is returned.
                e.printStackTrace();
                return null;
            }
            finally
            {
                running = false;
            }
        }

        /** The entries of an M3U or PLS list, as stream items. */
        private static List<AudioItem> fetchEntries(AudioItem list) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String body;
            try
            {
                // Status 400 and above throws, which makes build return null.
                if (connection.getResponseCode() >= 400)
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + list.uri);
                body = readAll(connection.getInputStream());
            }
            finally
            {
                connection.disconnect();
            }
            List<AudioItem> entries = new ArrayList<>();
            List<String> titles = new ArrayList<>(); // for PLS, each file's number N
            Map<String, String> plsTitles = new HashMap<>();
            // PLS is recognised by a body that starts with "[playlist]" in any case; anything else
            // is read as M3U.
            boolean pls = body.trim().toLowerCase().startsWith("[playlist]");
            String title = null;
            BufferedReader reader = new BufferedReader(new StringReader(body));
            for (String line; (line = reader.readLine()) != null; )
            {
                line = line.trim();
                if (pls)
                {
                    int eq = line.indexOf('=');
                    String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase();
                    if (key.startsWith("file"))
                    {
                        // The title is left null here and filled in after all lines are read,
                        // because PLS titles may follow their files.
                        entries.add(new AudioItem(line.substring(eq + 1).trim(), null, list.description, AudioItem.TrackType.STREAM));
                        titles.add(key.substring(4));
                    }
                    else if (key.startsWith("title"))
                        plsTitles.put(key.substring(5), line.substring(eq + 1).trim());
                }
                else if (line.toUpperCase().startsWith("#EXTINF:"))
                    title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                else if (!line.isEmpty() && !line.startsWith("#"))
                {
                    entries.add(new AudioItem(line, null, list.description, AudioItem.TrackType.STREAM));
                    titles.add(title);
                    title = null;
                }
            }
            for (int i = 0; i < entries.size(); i++)
            {
                String entryTitle = pls ? plsTitles.get(titles.get(i)) : titles.get(i);
                // A missing or empty entry title falls back to the title of the list track.
                entries.get(i).title = entryTitle == null || entryTitle.isEmpty() ? list.title : entryTitle;
            }
            return entries;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            return pending;
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    /**
     * Reads to the end, decodes the bytes as UTF-8 and closes the stream even when reading fails.
     */
    static String readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /** Reads and writes a playlist snapshot, one JSON object in a file of the app's files dir. */
    public static class PlaylistLoader
    {
        public enum LoadCancelState { NONE, CANCELLED }

        /** Save time of the snapshot in epoch ms. */
        public long timestamp;
        /**
         * Nothing in the loader sets this; another thread sets CANCELLED and the loader checks it
         * between steps.
         */
        public volatile LoadCancelState state = LoadCancelState.NONE;

        private final Playlist playlist;
        private JSONObject content;
        private volatile boolean failed, pending, running;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Invalid JSON, or a snapshot without a "timestamp", only sets failed and returns
         * normally; an I/O error reading the file propagates. Cancellation after the read leaves
         * content null.
         */
        public void open(Context context, String fileName) throws IOException
        {
            pending = true;
            try
            {
                String text = readAll(context.openFileInput(fileName));
                if (isCancelled())
                    return;
                content = new JSONObject(text);
                timestamp = content.getLong("timestamp");
            }
            catch (JSONException e)
            {
                failed = true;
            }
            finally
            {
                pending = false;
            }
        }

        public Playlist readPlaylist(Context context) throws IOException
        {
            // Returns null when open failed, was never called, or the load was cancelled.
            if (content == null || isCancelled())
                return null;
            pending = true;
            try
            {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = content.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    // optString gives "" for absent keys, so missing item fields become empty
                    // strings.
                    String uri = o.optString("uri");
                    AudioItem item = new AudioItem(uri, o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.fromWord(o.optString("type"), uri));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = content.optString("id", null);
                result.name = content.optString("name", null);
                result.folder = content.optString("folder");
                // An unknown source, repeat or shuffle name throws IllegalArgumentException, which
                // is reported as an IOException.
                result.source = content.has("source") ? PlaylistSource.valueOf(content.getString("source")) : null;
                result.ownerClassName = content.optString("ownerClassName", null);
                result.repeatMode = RepeatMode.valueOf(content.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(content.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // A saved index outside the item range is ignored, leaving no current item.
                result.setCurrentIndex(content.optInt("currentIndex", -1));
                return isCancelled() ? null : result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                failed = true;
                throw new IOException("Unreadable playlist: " + e.getMessage(), e);
            }
            finally
            {
                pending = false;
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            running = true;
            try
            {
                JSONArray array = new JSONArray();
                // Needs the loader to have been built with a playlist.
                for (AudioItem item : playlist.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name().toLowerCase())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                timestamp = System.currentTimeMillis();
                // Putting a null value leaves the key out, so a null id or name reads back as null
                // through optString with a null default.
                JSONObject json = new JSONObject().put("version", 1).put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("source", playlist.source == null ? null : playlist.source.name())
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array);
                File file = new File(context.getFilesDir(), fileName);
                // The snapshot is written to a temporary file first, so the previous snapshot
                // stays whole until the rename replaces it.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp))
                {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                if (!temp.renameTo(file))
                    throw new IOException("Unable to write " + file);
            }
            catch (JSONException e)
            {
                // JSON errors are reported as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
            finally
            {
                running = false;
            }
        }

        public boolean isCancelled()
        {
            return state == LoadCancelState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return failed;
        }

        public boolean isPending()
        {
            return pending;
        }

        public boolean isRunning()
        {
            return running;
        }
    }
}
