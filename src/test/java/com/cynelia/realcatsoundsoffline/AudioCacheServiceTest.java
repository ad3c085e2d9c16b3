/*
 * Robolectric tests for the audio cache. Each test drives a created AudioCacheService against a
 * local HTTP server, then checks its local cache broadcasts, the files it writes, and
 * Robolectric's records of notifications and broadcasts. setUp starts the server and registers a
 * receiver that stores the short name of each cache broadcast in cacheBroadcasts. It then creates
 * the service and reaches the instance through the ServiceBinder that onBind returns. tearDown
 * releases any held slow response, stops the server and clears the static index registration.
 */
package com.cynelia.realcatsoundsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix for the extra keys the cache services read, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.cynelia.realcatsoundsoffline.extra.";
    /**
     * The exact body that /purr.wav serves; the cached file must equal it byte for byte.
     */
    private static final byte[] SOUND = "RIFF....WAVE remote purr".getBytes();

    private final ServiceRunner runner = new ServiceRunner();
    private final List<String> cacheBroadcasts = new ArrayList<>();
    /**
     * The /slow.wav handler counts this down once its headers are out, so a test knows the request
     * has arrived.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.wav body back until it is counted down, either by a test or in tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/purr.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            exchange.getResponseBody().write(SOUND);
            exchange.close();
        });
        server.createContext("/slow.wav", exchange -> {
            // A 4 MiB body (4 << 20 = 4,194,304 bytes) is declared before any byte is sent, so the
            // client sees a started download that cannot finish yet.
            exchange.sendResponseHeaders(200, 4 << 20);
            OutputStream body = exchange.getResponseBody();
            requested.countDown();
            try
            {
                // The body is written after release or after at most 10 seconds; any exception,
                // such as a write to a closed connection, is ignored.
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
        for (String name : new String[] {"DELETED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED"})
            filter.addAction("com.cynelia.realcatsoundsoffline.AudioCache.broadcast." + name);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(runner.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps only the text after the last dot, so an action ending in
                // ".broadcast.SAVED" is stored as SAVED and tests can count by that short name.
                cacheBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The ServiceBinder's weak reference gives the service instance that the tests then call
        // directly.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
        service.setCurrentFile("audio_cache.dat");
    }

    @After
    public void tearDown()
    {
        // Releasing first lets a blocked /slow.wav handler finish before the server stops.
        release.countDown();
        server.stop(0);
        runner.destroyAll();
        controller.destroy();
        // The cache map registry is static and outlives the service, so clearing it keeps one
        // test's index from reaching the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean downloadNotificationShown()
    {
        NotificationManager manager = (NotificationManager) runner.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    private void downloadAndSave(String url)
    {
        assertTrue(service.downloadFile(url));
        // Waits for both the cache entry and the saved index file, so callers can rely on either.
        runner.await(() -> service.isCached(url) && runner.app.getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void aDownloadLandsInTheCacheAndTheIndexIsSaved() throws Exception
    {
        String url = url("/purr.wav");
        downloadAndSave(url);

        // The cached file must sit in filesDir/audio_cache and hold the served bytes unchanged.
        File file = new File(service.getCachePath(url));
        assertEquals(new File(runner.app.getFilesDir(), "audio_cache").getAbsolutePath(), file.getParent());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);
        // Reads the index file back from disk, apart from the service's in-memory map.
        assertTrue(AudioCacheLoader.load(runner.app, "audio_cache.dat").isCached(url));
        assertFalse(downloadNotificationShown());

        // A change made while a save runs still counts as unsaved once that save is confirmed.
        runner.await(() -> cacheBroadcasts.contains("SAVED"));
        Intent save = new Intent("com.cynelia.realcatsoundsoffline.AudioCache.action.SAVE_CACHE");
        service.onStartCommand(save, 0, 1);
        // The short sleep lets the second save start before the state change is made.
        Thread.sleep(5);
        service.cacheMap.setState(url, CacheItem.CacheState.READY);
        runner.await(() -> Collections.frequency(cacheBroadcasts, "SAVED") == 2);
        // With ONLY_IF_CHANGED, a third SAVED appears only if the READY change still counts as
        // unsaved.
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        runner.await(() -> Collections.frequency(cacheBroadcasts, "SAVED") == 3);
    }

    @Test
    public void playAfterDownloadSendsItsIntentOnceDownloadedAndAgainWhenCached()
    {
        String url = url("/purr.wav");
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.downloadCache(url, false, true, autoplay));
        runner.await(() -> autoplays() == 1);

        // For a URL that is already cached, the intent has gone out by the time the call returns,
        // so the count is checked at once, while ALREADY_IN_CACHE arrives later.
        assertTrue(service.downloadCache(url, false, true, autoplay));
        assertEquals(2, autoplays());
        runner.await(() -> cacheBroadcasts.contains("ALREADY_IN_CACHE"));
        assertFalse(downloadNotificationShown());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private long autoplays()
    {
        // Counts the intents with the test action among all broadcasts Robolectric recorded for
        // the app.
        return shadowOf(runner.app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count();
    }

    @Test
    public void aCancelledDownloadIsMarkedCancelledAndLeavesNoFile()
    {
        String url = url("/slow.wav");
        assertTrue(service.downloadFile(url));
        // The cancel comes only once the server holds the request and the item is DOWNLOADING, so
        // it hits a running transfer.
        runner.await(() -> requested.getCount() == 0 && service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        runner.runStarted();
        // Releasing the body after the cancel lets the transfer end; the item must still finish as
        // CANCELLED.
        release.countDown();
        runner.await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);

        String path = service.getCachePath(url);
        // Neither the final file nor its ".part" file may remain.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deletingACachedSoundRemovesItsFile()
    {
        String url = url("/purr.wav");
        downloadAndSave(url);
        String path = service.getCachePath(url);

        // deleteCache returns true at once; the DELETED broadcast and the removal of the file
        // follow afterwards.
        assertTrue(service.deleteCache(url));
        runner.await(() -> cacheBroadcasts.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));

        // A delete that ends after the service is gone is still reported.
        downloadAndSave(url);
        assertTrue(service.deleteCache(url));
        controller.destroy();
        runner.await(() -> Collections.frequency(cacheBroadcasts, "DELETED") == 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void aScreensIndexIsMergedIntoTheCurrentOneAndDeleted() throws Exception
    {
        // A screen's own index, built in memory with one saved entry; the port 1 URL serves only
        // as a key here.
        AudioCacheMap screen = new AudioCacheMap(null);
        screen.setPath("http://127.0.0.1:1/meow.wav", "/somewhere/meow.wav");
        screen.setSaved("http://127.0.0.1:1/meow.wav", true);
        AudioCacheSaver.save(runner.app, "Audio533338_cache.dat", screen);

        // The merge is judged done when the screen's file disappears; by then LOADED must have
        // been sent and the entry must be in the current map.
        service.mergeAndDeleteFile("Audio533338_cache.dat");
        runner.await(() -> !runner.app.getFileStreamPath("Audio533338_cache.dat").exists());

        assertTrue(cacheBroadcasts.contains("LOADED"));
        assertTrue(service.isCached("http://127.0.0.1:1/meow.wav"));
        assertEquals("/somewhere/meow.wav", service.getCachePath("http://127.0.0.1:1/meow.wav"));
    }

    @Test
    public void anIndexWrittenByTheSaverIsReadBackByTheLoaderWithoutPendingDownloads()
    {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("http://a/1.wav", "/c/1.wav");
        map.setSaved("http://a/1.wav", true);
        map.setState("http://a/1.wav", CacheItem.CacheState.DOWNLOADED);
        map.setProgress("http://a/1.wav", 100);
        // Entries 2 and 3 are still queued or downloading when the map is saved.
        map.setState("http://a/2.wav", CacheItem.CacheState.QUEUED);
        map.setState("http://a/3.wav", CacheItem.CacheState.DOWNLOADING);
        AudioCacheService.registerCacheMap("test_cache.dat", map);
        Intent save = new Intent(runner.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "test_cache.dat");
        // The saver runs here as a service and finds the registered map by its file name.
        ContextCompat.startForegroundService(runner.app, save);
        runner.await(() -> runner.app.getFileStreamPath("test_cache.dat").exists());

        // Unregistering first means a non-null map can later come only from the loader.
        AudioCacheService.registerCacheMap("test_cache.dat", null);
        runner.app.startService(new Intent(runner.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "test_cache.dat"));
        runner.await(() -> AudioCacheService.getCacheMap("test_cache.dat") != null);

        AudioCacheMap read = AudioCacheService.getCacheMap("test_cache.dat");
        CacheItem first = read.getItem("http://a/1.wav");
        assertTrue(first.saved);
        assertEquals("/c/1.wav", first.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.state);
        assertEquals(100, first.progress);
        // Pending states are not restored: both come back as NONE, while entry 3 is still present
        // in the map.
        assertEquals(CacheItem.CacheState.NONE, read.getState("http://a/2.wav"));
        assertEquals(CacheItem.CacheState.NONE, read.getState("http://a/3.wav"));
        assertTrue(read.contains("http://a/3.wav"));
        assertNull(AudioCacheService.getCacheMap("missing.dat"));
    }
}
