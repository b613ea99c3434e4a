/*
 * Robolectric tests for AudioCacheService, which downloads URLs into files under audio_cache and
 * tracks a status per URL. Here the test takes the host's part. start() builds the service and
 * registers it by class name. run() repeatedly drains started-service intents, hands those for app
 * classes to onStartCommand and idles the main looper until a condition holds. A JDK HttpServer on
 * a free port serves an audio body and an HTML body, and in one test a stalled body. tearDown
 * destroys every built service and stops the server.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The save-cache and load-cache intents use this prefix for both their action and their
     * FILENAME extra.
     */
    private static final String EXAMPLE_PREFIX = "com.example.lagubataknabasatriooffline.";
    private static final String APP_PREFIX = "com.mivevo.lagubataknabasatriooffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so an intent started for AudioCacheService reaches the instance start()
     * built instead of a new one.
     */
    private final Map<String, Service> running = new HashMap<>();
    /**
     * Started intents whose component is not an app class, such as the autoplay target. They are
     * kept for assertions, not delivered.
     */
    private final List<Intent> others = new ArrayList<>();
    /**
     * Every service built by start() or run(), so that tearDown can destroy each one.
     */
    private final List<Service> created = new ArrayList<>();
    private HttpServer server;
    /**
     * Grows by one per delivered intent, as the system numbers starts.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 20000 zero bytes with an audio type. The first test expects a cached file of exactly
        // that length.
        server.createContext("/song.mp3", ex -> respond(ex, "audio/mpeg", new byte[20000]));
        // An HTML type under a .mp3 path. The test expects the download to end in ERROR with no
        // file kept.
        server.createContext("/page.mp3", ex -> respond(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.start();
    }

    /** LocalBroadcastManager outlives a test, so the services unregister their receivers here. */
    @After
    public void tearDown() {
        for (Service service : created) {
            // Called directly because the services were built by hand and no controller destroys
            // them.
            service.onDestroy();
        }
        server.stop(0);
    }

    private static void respond(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A fixed length, so the client reads exactly body.length bytes.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService start() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        running.put(AudioCacheService.class.getName(), service);
        created.add(service);
        return service;
    }

    /** The host's part: delivers recorded startService intents and idles the main looper until done. */
    private void run(Callable<Boolean> done) throws Exception {
        // The condition is checked first, so nothing is delivered when it already holds. Each pass
        // asserts the 10 s deadline, drains started intents, idles the main looper and sleeps 10
        // ms so that download threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // Components outside the app, such as test.Player, cannot be built here.
                if (!name.startsWith(APP_PREFIX)) {
                    others.add(intent);
                    continue;
                }
                // A service not built by start() is created on its first intent and reused for
                // later ones.
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
                    created.add(running.get(name));
                }
                running.get(name).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent request(String action, String url) {
        // The action is the app prefix, then AudioCache.action., then the verb, such as DOWNLOAD
        // or DELETE. The URL goes in the FROM_URI extra.
        return new Intent(APP_PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(APP_PREFIX + "extra.FROM_URI", url);
    }

    @Test
    public void downloadIntentCachesTheFileAndFiresAutoplay() throws Exception {
        AudioCacheService service = start();
        String u = url("/song.mp3");
        // Targets a class outside the app, so when the service fires it after the download, run()
        // records it in others, and that ends the wait.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent("test.PLAY").setClassName(app, "test.Player"), 0);
        app.startService(request("DOWNLOAD", u).putExtra(APP_PREFIX + "extra.AUTOPLAY", true)
                .putExtra(APP_PREFIX + "extra.AUTOPLAY_INTENT", play));
        run(() -> !others.isEmpty());

        CacheItem item = service.getItem(u);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.keepOffline);
        // Expected location: audio_cache under the files directory, named after the URL's last
        // path segment.
        assertEquals(new File(app.getFilesDir(), "audio_cache/song.mp3").getPath(), item.filePath);
        assertEquals(20000, new File(item.filePath).length());
        assertEquals("test.PLAY", others.get(0).getAction());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService service = start();
        String u = url("/song.mp3");
        assertTrue(service.downloadFile(u));
        run(() -> service.getItem(u).status == CacheItem.Status.DOWNLOADED);
        File file = new File(service.getFilePath(u));
        assertTrue(file.exists());
        assertTrue(service.downloadFile(u));  // already in cache: no new download, no notification
        assertTrue(shadowOf(service).isForegroundStopped());

        app.startService(request("DELETE", u));
        // DELETE is expected to clear keepOffline, delete the file and set the status back to
        // READY.
        run(() -> !service.getItem(u).keepOffline);
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(u).status);
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        AudioCacheService service = start();
        String u = url("/page.mp3");
        service.downloadFile(u);
        run(() -> service.getItem(u).status == CacheItem.Status.ERROR);
        assertFalse(new File(service.getFilePath(u)).exists());
        // The directory must exist yet be empty, so no partial file is left behind.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends 1000 of the 20000 announced bytes, flushes, then blocks until released or for at
        // most 10 s, so the download sits in DOWNLOADING while it is cancelled.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 20000);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            ex.getResponseBody().write(new byte[19000]);
            ex.close();
        });
        AudioCacheService service = start();
        String u = url("/slow.mp3");
        service.downloadFile(u);
        run(() -> service.getItem(u).status == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(u);
        // Delivers every intent the cancel started while the stream is still stalled.
        run(() -> shadowOf(app).peekNextStartedService() == null);
        // Once released, the worker can read again, and the test expects it to end in CANCELLED
        // with the directory empty.
        release.countDown();
        run(() -> service.getItem(u).status == CacheItem.Status.CANCELLED);
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        AudioCacheService first = start();
        first.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        first.setDownloadFlag("http://a/1.mp3", true);
        app.startService(new Intent(EXAMPLE_PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXAMPLE_PREFIX + "extra.FILENAME", "saved.dat"));
        // Waits until the service has written the file.
        run(() -> app.getFileStreamPath("saved.dat").exists());
        // Drops the in-memory map for that name, so the second service has to read it from disk.
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService second = start();
        app.startService(new Intent(EXAMPLE_PREFIX + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXAMPLE_PREFIX + "extra.FILENAME", "saved.dat"));
        // Loading is done once a map is registered under that name again.
        run(() -> AudioCacheService.getCacheMap("saved.dat") != null);
        // After the switch, the second service's getItem answers from the loaded map.
        second.switchFile("saved.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("http://a/1.mp3").status);
        assertTrue(second.getItem("http://a/1.mp3").keepOffline);
    }

    @Test
    public void mergeAndDeleteFoldsInAnotherCacheFile() throws Exception {
        // A map written straight to a file, with no service involved, stands for an earlier saved
        // cache.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("http://a/old.mp3", CacheItem.Status.DOWNLOADED);
        other.setPath("http://a/old.mp3", "/data/old.mp3");
        other.write(app.getFileStreamPath("other.dat"));

        AudioCacheService service = start();
        service.switchFile("main.dat");
        service.setStatus("http://a/new.mp3", CacheItem.Status.QUEUED);
        // The merge runs asynchronously, and the deleted source file marks its end.
        service.mergeAndDelete("other.dat");
        run(() -> !app.getFileStreamPath("other.dat").exists());

        assertEquals("/data/old.mp3", service.getFilePath("http://a/old.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("http://a/old.mp3").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://a/new.mp3").status);
        // The merged file's name is no longer registered, and its entry now sits in the main.dat
        // map, next to the QUEUED entry that was already there.
        assertEquals(null, AudioCacheService.getCacheMap("other.dat"));
        assertTrue(AudioCacheService.getCacheMap("main.dat").isCached("http://a/old.mp3"));
    }
}
