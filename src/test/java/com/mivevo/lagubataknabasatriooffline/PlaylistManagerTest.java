/*
 * Drives each playlist manager service through its intents and checks three things: the broadcasts
 * it sends, the status it stores in shared preferences, and the playlist it leaves as current. The
 * parameterized runner builds one instance per screen from four values: the action prefix, a
 * manager subclass whose resources serve the static track arrays, and that manager's
 * current-playlist setter and getter. Each test starts the service with start, which builds the
 * intent and passes it to onStartCommand. It then calls finish to drain the worker looper, so the
 * broadcasts reach the receiver registered in setUp. A local HTTP server supplies a feed and a
 * stalling endpoint for the EXPAND and CANCEL cases.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** LOAD, SAVE, EXPAND and CANCEL through the intents of each playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one key prefix for both managers, unlike actions and broadcasts, which use
     * the per-screen prefix; e.g. the FILENAME extra is stored under EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mivevo.lagubataknabasatriooffline.PlaylistManager.extra.";
    /**
     * Holds three items: an audio enclosure with a type, an image enclosure, and an audio
     * enclosure with no type. expandsFeedsAndSaves expects only the two audio items to join the
     * playlist.
     */
    private static final String FEED = "<rss><channel><title>Channel</title><item><title>Episode 1</title>"
            + "<description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/>"
            + "</item><item><title>Cover</title><enclosure url=\"http://127.0.0.1/c.jpg\" type=\"image/jpeg\"/>"
            + "</item><item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\"/></item>"
            + "</channel></rss>";

    /** Track arrays served in place of resource ids 1 to 4 (files, titles, descriptions, types). */
    static String[][] arrays;

    /**
     * Wraps the real resources so ids 1 to 4 return rows of arrays, e.g. id 3 returns arrays[2],
     * the descriptions; every other id falls through to the real lookup. The *_RES_ID extras in
     * the EXPAND tests pass these ids.
     */
    static Resources withArrays(Resources real) {
        return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return (id >= 1 && id <= 4) ? arrays[id - 1] : super.getStringArray(id);
            }
        };
    }

    /**
     * Built by start in place of the plain manager, so EXPAND reads the test arrays through
     * getResources.
     */
    public static class Manager89 extends Audio610389_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    /**
     * Same wrapping for the second screen's manager.
     */
    public static class Manager90 extends Audio610390_PlaylistManager {
        @Override public Resources getResources() { return withArrays(super.getResources()); }
    }

    /**
     * Each row holds four values: the screen name, which the constructor turns into the action
     * prefix; the manager subclass; and method references to that manager's static
     * current-playlist setter and getter.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {"Audio610389", Manager89.class,
                        (Consumer<Playlist>) Audio610389_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio610389_PlaylistManager::getCurrentPlaylist},
                new Object[] {"Audio610390", Manager90.class,
                        (Consumer<Playlist>) Audio610390_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio610390_PlaylistManager::getCurrentPlaylist});
    }

    /**
     * Ends with a dot, e.g. "...Audio610389.PlaylistManager."; actions add "action.", broadcasts
     * add "broadcast.", and status strips the dot to name the preferences file.
     */
    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver from setUp in delivery order; last() reads the newest.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * requested opens once /slow.xml gets a request; released keeps that handler blocked until
     * tearDown or ten seconds, so the expansion is still running when CANCEL arrives.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch released = new CountDownLatch(1);

    public PlaylistManagerTest(String screen, Class<? extends IntentService> managerClass,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.prefix = "com.mivevo.lagubataknabasatriooffline." + screen + ".PlaylistManager.";
        this.managerClass = managerClass;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() throws Exception {
        // Listens for every broadcast the tests expect; the default category lets intents that
        // carry it still match the filter.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends FEED with its exact length; paths with no context, such as /missing.xml or
        // /stream, get the server's 404 response.
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Never sends headers: it signals the test, waits for release, then closes the exchange,
        // so the client gets no response while blocked.
        server.createContext("/slow.xml", exchange -> {
            requested.countDown();
            try {
                released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases a blocked /slow.xml handler before stopping, so its thread does not wait out
        // the ten seconds.
        released.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Extras come as name, value pairs, e.g. ("FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L).
     * The value's runtime type picks the putExtra overload: 0L is stored as a long, 1 as an int
     * and true as a boolean, and anything else is cast to String.
     */
    private IntentService start(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            else if (extras[i + 1] instanceof Integer) intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            else if (extras[i + 1] instanceof Boolean) intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            else intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
        }
        // create runs onCreate, which starts the IntentService's worker thread and looper;
        // onStartCommand then queues the intent to that worker with start id 1.
        IntentService service = Robolectric.buildService(managerClass, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** Waits for the IntentService's worker to finish its queue, then delivers the broadcasts. */
    private void finish(IntentService service) {
        // The worker looper is a private IntentService field, so it is read by name. Idling it
        // runs every queued intent, and idling the main looper then delivers the local broadcasts
        // posted meanwhile.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot; STATUS holds the
        // last result the manager recorded.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * Every playlist repeats all tracks and is built with "key" and "owner". The broadcasts report
     * "key" as PLAYLIST_ID, while the loaded playlist's playlistId field reads "owner".
     */
    private Playlist playlist(String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("key", "owner");
        builder.tracks = new ArrayList<>();
        for (String uri : uris)
            builder.tracks.add(new AudioItem(uri, "title " + uri, "", AudioItem.Source.ASSET));
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    /**
     * Clearing the current playlist before LOAD shows that the loaded tracks come from list.json
     * and not from memory.
     */
    @Test
    public void savesThenLoadsFreshPlaylist() {
        setCurrent.accept(playlist("a.mp3", "b.mp3"));
        finish(start("SAVE", "FILENAME", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());

        setCurrent.accept(null);
        finish(start("LOAD", "FILENAME", "list.json"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals("key", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        Playlist loaded = getCurrent.get();
        assertEquals("owner", loaded.playlistId);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), Arrays.asList(loaded.getUri(0), loaded.getUri(1)));
        assertEquals("title b.mp3", loaded.getItem(1).title);
    }

    /**
     * old.json is saved normally and its timestamp is then moved back two days; bad.json is cut
     * off mid-object. Each case must give PLAYLIST_NOT_LOADED with the matching status in both the
     * broadcast and preferences.
     */
    @Test
    public void staleMissingAndBadFilesAreNotLoaded() throws Exception {
        setCurrent.accept(playlist("a.mp3"));
        finish(start("SAVE", "FILENAME", "old.json"));
        File file = new File(context.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 86400000 ms is one day, so the file claims to be 48 hours old, which must exceed the
        // limit LOAD applies when MAX_AGE_MILLISECS is absent.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Files.write(new File(context.getFilesDir(), "bad.json").toPath(), "{\"tracks\":".getBytes());

        String[][] cases = {{"old.json", "STALE"}, {"none.json", "NOT_FOUND"}, {"bad.json", "ERROR_LOADING"}};
        for (String[] c : cases) {
            finish(start("LOAD", "FILENAME", c[0]));
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
            assertEquals(c[1], last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(c[1], status());
        }
        // Without an age limit the old file loads.
        finish(start("LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L));
        assertEquals("FRESH", status());
    }

    @Test
    public void expandsFeedsAndSaves() {
        // Four tracks, one per column across the four arrays: a bundled asset, a feed that
        // answers, a feed path with no handler, and a live stream.
        arrays = new String[][] {
                {"track1.mp3", url("/feed.xml"), url("/missing.xml"), url("/stream")},
                {"One", "Podcast", "Gone", "Radio"},
                {"First track", "", "", "Live"},
                {"asset", "feed", "feed", "live"}};
        // Starts from an empty playlist, so the expanded result holds only what the arrays
        // produce.
        setCurrent.accept(playlist());
        finish(start("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3,
                "TRACK_TYPES_RES_ID", 4, "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true));

        // EXPANDED comes first and SAVED last, because SAVE_AFTER_EXPANDING makes the manager save
        // to expanded.json after expanding.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
        assertEquals("SAVED", status());
        Playlist expanded = getCurrent.get();
        // 4 = track1 + Episode 1 + Episode 2 + the live stream; the image enclosure and the
        // failing feed add nothing.
        assertEquals(4, expanded.getSize());
        // The expanded playlist keeps the playlistId of the playlist it started from.
        assertEquals("owner", expanded.playlistId);
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://127.0.0.1/e1.mp3", episode.uri);
        assertEquals("Episode 1", episode.title);
        assertEquals("First", episode.description);
        assertEquals(AudioItem.Source.REMOTE, episode.source);
        assertEquals("http://127.0.0.1/e2.mp3", expanded.getUri(2));
        assertTrue(expanded.getItem(3).source.isLive());
        assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
    }

    @Test
    public void cancelStopsRunningExpansion() throws Exception {
        // The only feed is /slow.xml, which blocks and holds the worker inside EXPAND.
        arrays = new String[][] {{"track1.mp3", url("/slow.xml")}, {"One", "Slow"}, {"", ""}, {"asset", "feed"}};
        setCurrent.accept(playlist());
        IntentService manager = start("EXPAND", "FILES_RES_ID", 1, "TITLES_RES_ID", 2, "DESCRIPTIONS_RES_ID", 3,
                "TRACK_TYPES_RES_ID", 4);
        // Waits until the worker is fetching, so CANCEL lands in the middle of the expansion and
        // not before it starts.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        Intent cancel = new Intent(prefix + "action.CANCEL");
        // Delivered with start id 2 while EXPAND still blocks the worker; for the test to pass,
        // CANCEL must take effect during that expansion.
        manager.onStartCommand(cancel, 0, 2);
        // Drains the worker so the EXPAND intent has ended before the broadcasts are read.
        finish(manager);

        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        assertEquals("key", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The cancelled expansion leaves the current playlist empty; nothing from the arrays is
        // kept.
        assertEquals(0, getCurrent.get().getSize());
    }
}
