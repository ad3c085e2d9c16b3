/*
 * Runs the FileDownloader service under Robolectric against a local JDK HttpServer and checks the
 * local broadcasts it sends and the files it leaves. setUp starts the server on a free port with
 * three paths: a small WAV body, an HTML page, and a slow 4 MiB body that signals requested and
 * then waits on release. It also records every DOWNLOADED, ERROR and CANCELLED broadcast.
 * Downloads finish after startCommand returns, so awaitBroadcast keeps idling the main looper and
 * sleeping until enough broadcasts arrive or ten seconds pass. tearDown frees the slow handler
 * before stopping the server.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
    private static final String PREFIX = "com.cynelia.realcatsoundsoffline.";
    /**
     * Body of /sound.wav; a finished download must hold exactly these bytes.
     */
    private static final byte[] SOUND = "RIFF....WAVEfmt a small sound".getBytes();

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down once the slow handler has sent its headers, which tells the cancel test the
     * download is in progress.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds back the slow body; the test or tearDown counts it down, and the handler gives up
     * after 10 s anyway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<FileDownloader> controller;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; url() reads the chosen one back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        // Served as text/html, the type every download lists as unacceptable, so this answer must
        // end in an error.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<p/>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            // Declares 4 << 20 = 4,194,304 bytes but writes none until release, so the client
            // stays mid-transfer while the test cancels.
            exchange.sendResponseHeaders(200, 4 << 20);
            OutputStream body = exchange.getResponseBody();
            requested.countDown();
            try
            {
                // Exceptions are swallowed because the client may already have closed the
                // connection after a cancel.
                release.await(10, TimeUnit.SECONDS);
                body.write(new byte[4 << 20]);
            }
            catch (Exception ignored)
            {
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : Arrays.asList("DOWNLOADED", "ERROR", "CANCELLED"))
            filter.addAction(PREFIX + "FileDownloader.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        release.countDown();
        server.stop(0);
        if (controller != null)
            controller.destroy();
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File target(String name)
    {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    private void download(String path, File to)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", url(path));
        intent.putExtra(PREFIX + "extra.TO_PATH", to.getPath());
        // Marks text/html as unacceptable for every download this helper starts.
        intent.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        start(intent);
    }

    private void start(Intent intent)
    {
        // The first intent builds and creates the service; later intents reuse it, so one instance
        // sees all downloads and cancels of a test.
        if (controller == null)
            controller = Robolectric.buildService(FileDownloader.class, intent).create();
        // The startId is one more than the broadcasts so far: 1 for the first download, 2 for one
        // started after the first result.
        controller.withIntent(intent).startCommand(0, broadcasts.size() + 1);
    }

    private Intent awaitBroadcast(int count) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        // Polls every 10 ms until count broadcasts exist or the 10 s deadline passes; idling the
        // main looper delivers any pending local broadcasts.
        while (broadcasts.size() < count && System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with "no broadcast" on timeout; otherwise returns the count-th broadcast, counting
        // from 1.
        assertTrue("no broadcast", broadcasts.size() >= count);
        return broadcasts.get(count - 1);
    }

    private static String kind(Intent intent)
    {
        // Strips the action prefix, so ".../FileDownloader.broadcast.ERROR" gives "ERROR".
        return intent.getAction().substring((PREFIX + "FileDownloader.broadcast.").length());
    }

    @Test
    public void downloadsTheServedFileToItsPath() throws Exception
    {
        File to = target("sound.wav");
        download("/sound.wav", to);

        Intent done = awaitBroadcast(1);
        assertEquals("DOWNLOADED", kind(done));
        // The DOWNLOADED broadcast reports the absolute target path.
        assertEquals(to.getAbsolutePath(), done.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(SOUND, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void missingAndUnacceptableAnswersEndInErrorWithoutFile() throws Exception
    {
        File missing = target("missing.wav");
        // No context serves /missing.wav, so the server answers 404.
        download("/missing.wav", missing);
        Intent first = awaitBroadcast(1);
        File page = target("page.wav");
        download("/page.html", page);
        Intent second = awaitBroadcast(2);

        for (Intent error : Arrays.asList(first, second))
        {
            assertEquals("ERROR", kind(error));
            assertNotNull(error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        }
        // The error message for the HTML page names the rejected type.
        assertTrue(second.getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        // A failed download leaves neither the target nor its ".part" file behind.
        assertFalse(missing.exists() || new File(missing + ".part").exists());
        assertFalse(page.exists() || new File(page + ".part").exists());
    }

    @Test
    public void cancelEndsTheRunningDownloadOnceAndTheNextOneRuns() throws Exception
    {
        File slow = target("slow.wav");
        download("/slow.wav", slow);
        // Waits until the server holds the slow request so the cancel reaches a running download.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The cancel names the URL of the running download.
        cancel.putExtra(PREFIX + "extra.FROM_URI", url("/slow.wav"));
        start(cancel);
        // Lets the slow body flow after the cancel was queued; the download must still end as
        // CANCELLED.
        release.countDown();
        assertEquals("CANCELLED", kind(awaitBroadcast(1)));
        // A cancel with no extras at all cancels whatever runs; here nothing does.
        start(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class));

        File next = target("next.wav");
        download("/sound.wav", next);
        assertEquals("DOWNLOADED", kind(awaitBroadcast(2)));
        // Exactly two broadcasts: the second cancel found nothing running and sent none.
        assertEquals(2, broadcasts.size());
        // The cancelled download leaves no target and no ".part" file, while the next one
        // completes.
        assertFalse(slow.exists() || new File(slow + ".part").exists());
        assertTrue(next.exists());
    }
}
