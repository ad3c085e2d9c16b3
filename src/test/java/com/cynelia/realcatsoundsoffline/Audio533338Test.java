package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class Audio533338Test extends ScreenTest
{
    @Override
    Class<? extends AndromoActivity> screen()
    {
        return Audio533338.class;
    }

    @Override
    String number()
    {
        return "533338";
    }

    @Test
    public void shareSendsWhatIsListenedTo()
    {
        open();
        select(contextMenu(1), 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Long meow", send.getStringExtra(Intent.EXTRA_TEXT));

        row(2).performClick();
        idle();
        Menu menu = new ContextMenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Double meow", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheSoundsTitleAndDescription() throws Exception
    {
        open();
        select(contextMenu(0), 6);
        for (int i = 0; i < 500 && !((Audio533338) activity).showingTrackInfo; i++)
        {
            Thread.sleep(10);
            idle();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Short meow", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short meow.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aNotificationSoundIsHandedToTheRingtoneService()
    {
        shadowOf(runner.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        Menu menu = contextMenu(2);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 2)
                activity.onContextItemSelected(menu.getItem(i));

        Intent started = shadowOf(runner.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        AudioItem item = started.getParcelableExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("sounds/s38_meow_double.wav", item.uri);
        assertEquals("", started.getStringExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, started.getIntExtra("com.cynelia.realcatsoundsoffline.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void aRemoteSoundOfTheServicesPlaylistIsDownloadedAndDeleted() throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/purr.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("RIFF".getBytes());
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/purr.wav";
        try
        {
            Playlist held = new Playlist.PlaylistExpander("Audio533338/playlist_974294_856181_533338", "held").addTracks(
                    new String[] {"sounds/s38_meow_short.wav", url}, new String[] {"Short meow", "Remote purr"}, null,
                    new String[] {"asset", "remote"}).build();
            audioService.setPlaylist(held);
            open();
            assertSame(held.getItem(1), ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1));

            select(contextMenu(1), 12);
            runner.await(() -> cacheService.isCached(url));
            File file = new File(cacheService.getCachePath(url));
            assertTrue(file.exists());

            select(contextMenu(1), 19);
            runner.await(() -> !file.exists());
            assertFalse(cacheService.isCached(url));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void leavingTheScreenStopsPlayback()
    {
        open();
        row(0).performClick();
        idle();
        assertTrue(audioService.isPlaying());

        controller.pause();
        idle();
        assertTrue(audioService.isStopped());
    }
}
