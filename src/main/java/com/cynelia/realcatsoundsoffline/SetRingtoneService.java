/*
 * Handles one request per intent on IntentService's worker thread. It reads the sound, folder and
 * ringtone type from the extras, opens the sound's bytes, writes them into the public folder for
 * that type through the media store, and sets the resulting entry as the system default. open
 * supplies the stream and enter consumes it inside one try-with-resources block, so the stream is
 * closed once the copy ends or fails. Each request ends in one local broadcast, RINGTONE_SET or
 * ERROR, plus a toast posted to the main thread.
 */
package com.cynelia.realcatsoundsoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a sound into the public Ringtones, Notifications or Alarms folder, enters it in the
 * media store and makes it the system default of that type.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and result actions are built from this prefix plus a short name, such as PREFIX +
     * "RINGTONE_TYPE", so a caller must use the same strings.
     */
    private static final String PREFIX = "com.cynelia.realcatsoundsoffline.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as TYPE_RINGTONE, and any value other than notification or
        // alarm also takes the ringtone label; the directory choice below follows the same
        // mapping.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        Intent result;
        try
        {
            // A missing item and a live stream are refused before anything is opened, and the
            // IOException's message ends up in the ERROR broadcast.
            if (item == null || item.trackType.isLiveStream())
                throw new IOException("No file to copy");
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            Uri entry;
            try (InputStream in = open(item, folder))
            {
                entry = enter(item, directory, type, in);
            }
            // Reached only after the copy has finished and the stream is closed, so the default is
            // set to a fully written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
            toast(getString(R.string.ringtone_set, typeName, item.title));
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, so a failing media store or settings call still
            // ends in an ERROR broadcast.
            e.printStackTrace();
            String message = getString(R.string.unable_to_set_ringtone, typeName);
            // The detail is appended only when the exception has a message; a live stream gives
            // message + ": No file to copy", while the toast shows the short text alone.
            result = new Intent(PREFIX + "ERROR").putExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE",
                    e.getMessage() == null ? message : message + ": " + e.getMessage());
            toast(message);
        }
        // Both result intents carry CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category or the broadcast will not match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset comes from assets/folder, a remote file from the cache when it holds it, else from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // With folder "sounds" and uri "purr.mp3" the asset path is "sounds/purr.mp3"; a null or
        // empty folder opens "purr.mp3" directly.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // A null map, a URL the index does not list, or a listed file that is gone from disk all
        // fall through to a download.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists())
            return new FileInputStream(cache.getPath(item.uri));
        // Every download uses this one fixed name in the app cache, so each request overwrites the
        // previous file.
        File fetched = new File(getCacheDir(), "ringtone.part");
        // Progress and total size are not tracked here; getBufferSize and onProgress return fixed
        // values.
        FileFetcher.fetch(item.uri, fetched, "audio/*", Collections.singletonList("text/html"), new FileFetcher.DownloadCallback()
        {
            @Override
            public int getBufferSize()
            {
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean onProgress(long downloadedBytes)
            {
                return false;
            }

            @Override
            public void setTotalBytes(long totalBytes)
            {
            }
        });
        // The stream is opened before the file is deleted, so its data stays readable through the
        // open stream while the name is removed at once.
        InputStream in = new FileInputStream(fetched);
        fetched.delete();
        return in;
    }

    /**
     * Writes the sound into the public folder under the uri's last segment and inserts it in the
     * media store, or updates its entry, flagged for the type. From Android 10 the media store
     * places the file itself; before, the file is written and entered by its path.
     */
    private Uri enter(AudioItem item, String directory, int type, InputStream in) throws IOException
    {
        // The name is the uri's last segment, so a remote URL ending in "/meow.wav" and an asset
        // uri "meow.wav" both map to "meow.wav" and share one entry.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For a known type exactly one of the three flags is true; any other type sets all three
        // to false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection;
        String[] args;
        OutputStream out = null;
        // From Android 10 the same "Ringtones/"-style relative path is stored and searched for, so
        // a repeated request finds the row it made earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            args = new String[] {name, directory + "/"};
        }
        else
        {
            // Before Android 10 the folder is created if missing, and the output stream is opened
            // on the file path so the copy below writes there instead of through the resolver.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            out = new FileOutputStream(file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            args = new String[] {file.getAbsolutePath()};
        }
        Uri entry = null;
        // An existing row is looked up first so a repeated request updates it instead of inserting
        // a duplicate; a null cursor or an empty result leads to an insert.
        try (Cursor cursor = resolver.query(table, new String[] {MediaStore.MediaColumns._ID}, selection, args, null))
        {
            if (cursor != null && cursor.moveToFirst())
                entry = ContentUris.withAppendedId(table, cursor.getLong(0));
        }
        if (entry == null)
            entry = resolver.insert(table, values);
        else
            resolver.update(entry, values, null, null);
        // insert can return null; then nothing is written and the error path runs.
        if (entry == null)
            throw new IOException("Unable to enter " + name + " in the media store");
        // Mode "wt" truncates while writing, so a shorter sound fully replaces a longer earlier
        // one; either output stream is closed by this block.
        try (OutputStream output = out != null ? out : resolver.openOutputStream(entry, "wt"))
        {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; )
                output.write(buffer, 0, count);
        }
        return entry;
    }

    private void toast(final String text)
    {
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
