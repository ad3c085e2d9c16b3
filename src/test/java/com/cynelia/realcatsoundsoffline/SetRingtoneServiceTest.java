/*
 * Tests of SetRingtoneService that call onHandleIntent directly on the test thread, then idle the
 * main looper so that its local broadcasts and toasts arrive. The setUp receiver collects every
 * RINGTONE_SET and ERROR broadcast, and each test reads the last one. Results are checked through
 * the content resolver: the bytes and MediaStore columns of the written audio row, the default URI
 * per ringtone type and the count of external audio rows.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    private static final String PREFIX = "com.cynelia.realcatsoundsoffline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // The receiver listens for both outcomes; adding the default category lets intents that
        // carry it still match the filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // Built from the Audio533338 arrays, so items 0 to 2 are the assets whose titles appear in
        // the toasts.
        playlist = new Playlist.PlaylistExpander(app).addTracks(app, R.array.Audio533338_track_files, R.array.Audio533338_track_titles,
                R.array.Audio533338_track_descriptions, R.array.Audio533338_track_types).build();
    }

    private Intent set(AudioItem item, int type)
    {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs synchronously here, and the idle that follows delivers the broadcast
        // and toast posted to the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent nothing, this throws IndexOutOfBoundsException.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream; only the n bytes read are written.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
    }

    private byte[] read(Uri uri) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri))
        {
            copy(in, out);
        }
        return out.toByteArray();
    }

    private String column(Uri uri, String name)
    {
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {name}, null, null, null))
        {
            // Null means the query matched no row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private int entries()
    {
        // All rows in external audio are counted, so 0 means the service wrote nothing.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null))
        {
            return cursor.getCount();
        }
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception
    {
        AudioItem item = playlist.getItem(0);
        Intent done = set(item, RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(item.uri))
        {
            copy(in, asset);
        }
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone's content must match the asset's bytes exactly.
        assertArrayEquals(asset.toByteArray(), read(ringtone));
        assertEquals(Environment.DIRECTORY_RINGTONES + "/", column(ringtone, MediaStore.MediaColumns.RELATIVE_PATH));
        // The display name is the last path segment of the asset path "sounds/s38_meow_short.wav".
        assertEquals("s38_meow_short.wav", column(ringtone, MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("1", column(ringtone, MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("Ringtone set to Short meow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAndAlarmSoundsGoToTheirOwnFoldersAndDefaults()
    {
        AudioItem item = playlist.getItem(1);
        assertEquals(PREFIX + "RINGTONE_SET", set(item, RingtoneManager.TYPE_NOTIFICATION).getAction());
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", set(playlist.getItem(2), RingtoneManager.TYPE_ALARM).getAction());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);

        assertNotNull(notification);
        assertNotNull(alarm);
        assertNotEquals(notification, alarm);
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", column(notification, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("1", column(notification, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(Environment.DIRECTORY_ALARMS + "/", column(alarm, MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("1", column(alarm, MediaStore.Audio.AudioColumns.IS_ALARM));
        // Setting notification and alarm sounds leaves the ringtone default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The toast is from the last call, the alarm set with item 2.
        assertEquals("Alarm sound set to Double meow", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamIsRefused()
    {
        // A STREAM track is expected to produce an ERROR broadcast with a message, no MediaStore
        // row and a failure toast.
        AudioItem stream = new AudioItem("http://127.0.0.1:1/live.mp3", "Live", "", AudioItem.TrackType.STREAM);
        Intent error = set(stream, RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "ERROR", error.getAction());
        assertNotNull(error.getStringExtra("com.cynelia.realcatsoundsoffline.extra.ERROR_MESSAGE"));
        assertEquals(0, entries());
        assertEquals("Unable to set the Ringtone", ShadowToast.getTextOfLatestToast());
    }
}
