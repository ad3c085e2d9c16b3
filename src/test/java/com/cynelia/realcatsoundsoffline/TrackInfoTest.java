/*
 * Checks the three background lookup tasks against local HTTP servers and Robolectric's shadow
 * metadata retriever. Each check clears the shared results list, starts a task, and lets run wait
 * for its callbacks. The listener and the callback only append what they receive, so the
 * assertions read the arrival order and count. StreamInfoTask reports through its two-method
 * listener, while AssetInfoTask and RemoteInfoTask deliver through MetadataCallback.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Holds TrackInfo, TrackMetadata, null or "url code" strings in arrival order; it is cleared
     * before every task because one test runs several.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
    {
        @Override
        public void onTrackInfo(TrackInfo info)
        {
            results.add(info);
        }

        @Override
        public void onError(String url, int errorCode)
        {
            results.add(url + " " + errorCode);
        }
    };

    private final MetadataCallback callback = new MetadataCallback()
    {
        @Override
        public void onMetadata(TrackMetadata metadata)
        {
            results.add(metadata);
        }
    };

    /**
     * Waits for the background work, then idles the main looper up to 500 times, 10 ms apart
     * (about five seconds), since results posted back to the main thread arrive only when it runs;
     * the loop stops once enough results are in.
     */
    private void run(AsyncTask<?, ?, ?> started, int expected) throws Exception
    {
        started.get();
        for (int i = 0; i < 500 && results.size() < expected; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An exact count, so a missing callback, or an extra one delivered by now, fails here.
        assertEquals(expected, results.size());
    }

    private static HttpServer serve(int status, String body) throws Exception
    {
        // Port 0 lets the system pick a free port, which stream reads back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html answers while the task is handed a /stream URL, so these checks expect the
        // task to request that page from the stream's host.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String stream(HttpServer server)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void aStatusPageGivesTheStreamsInfo() throws Exception
    {
        // Six comma-separated numbers, then a title whose own commas must survive, as the last
        // assertion checks.
        HttpServer server = serve(200, "<html><body>12,1,40,100,30,128,Purr Radio, live, all night</body></html>");
        try
        {
            results.clear();
        run(new StreamInfoTask(listener).execute(stream(server)), 1);
        }
        finally
        {
            server.stop(0);
        }
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Purr Radio, live, all night", info.getStreamTitle());
    }

    @Test
    public void failedLookupsReportTheirCodeThenTheEmptyInfo() throws Exception
    {
        HttpServer page = serve(200, "<html><body>Welcome</body></html>");
        HttpServer missing = serve(404, "not found");
        try
        {
            results.clear();
        // A failure is expected to give two callbacks: the error string, then the shared
        // TrackInfo.empty() instance, compared by identity.
        run(new StreamInfoTask(listener).execute(stream(page)), 2);
            assertEquals(stream(page) + " -1", results.get(0));
            assertSame(TrackInfo.empty(), results.get(1));
            results.clear();
        run(new StreamInfoTask(listener).execute(stream(missing)), 2);
            assertEquals(stream(missing) + " -3", results.get(0));
            assertSame(TrackInfo.empty(), results.get(1));
        }
        finally
        {
            page.stop(0);
            missing.stop(0);
        }
        results.clear();
        // The test expects port 1 to refuse the connection, giving code -2.
        run(new StreamInfoTask(listener).execute("http://127.0.0.1:1/stream"), 2);
        assertEquals("http://127.0.0.1:1/stream -2", results.get(0));
        assertSame(TrackInfo.empty(), results.get(1));
    }

    @Test
    public void fileTagsComeFromAssetsAndRemoteFilesAndUnreadableOnesGiveNull() throws Exception
    {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("sounds/s38_meow_short.wav");
        // The shadow matches metadata by data source, so this key uses the same descriptor, offset
        // and length the task will set.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tom");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Meows");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        results.clear();
        run(new AssetInfoTask(callback).execute(asset), 1);
        TrackMetadata tags = (TrackMetadata) results.get(0);
        assertEquals("Tom", tags.artist);
        assertEquals("Meows", tags.album);
        assertEquals("2019", tags.year);

        String url = "http://127.0.0.1:1/purr.mp3";
        DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Felix");
        // Only a date is set; the task is expected to take year 2021 from it and to give an empty
        // album.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "20210304T000000.000Z");
        results.clear();
        run(new RemoteInfoTask(callback).execute(url), 1);
        tags = (TrackMetadata) results.get(0);
        assertEquals("Felix", tags.artist);
        assertEquals("", tags.album);
        assertEquals("2021", tags.year);

        String broken = "http://127.0.0.1:1/broken.mp3";
        // Setting this source throws, so the task should deliver null instead of tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        results.clear();
        run(new RemoteInfoTask(callback).execute(broken), 1);
        assertNull(results.get(0));
        // The failure gives exactly one null callback.
        assertTrue(results.size() == 1);
    }
}
