package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The features only Audio610390 has: its feed and live stream, served from stubs/www at
 * http://localhost:8000/ as its track arrays name them, and Up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Binds.class)
public class Audio610390Test {

    /**
     * One Host per test. Its constructor makes it the current host that Host.Binds answers binds
     * from, so it must exist before any Screen binds a service.
     */
    private final Host host = new Host();
    /**
     * Request path to body. An entry here wins over stubs/www, and the handler reads it on every
     * request.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Null until serve() runs. A test that stops the server itself sets it back to null so that
     * stop() does not stop it again.
     */
    private HttpServer server;

    private void serve() throws IOException {
        // The port is fixed because the screen's track URLs name localhost:8000, and a backlog of
        // 0 takes the system default. A second bind in the same JVM would fail, which is why
        // stop() runs after each test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // The request path keeps its leading slash and is joined under stubs/www, relative
                // to the working directory. For example, /7.html reads stubs/www/7.html unless
                // pages holds /7.html.
                byte[] body = pages.containsKey(path) ? pages.get(path).getBytes("UTF-8")
                        : Files.readAllBytes(Paths.get("stubs/www", path));
                // The length is the exact body size, so the client gets a fixed-length reply.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (NoSuchFileException e) {
                // A length of -1 sends the 404 with no body. Other IO failures are not caught here
                // and leave the handler.
                exchange.sendResponseHeaders(404, -1);
            }
            // Needed on the 404 path, which never opened a response stream.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Null when the test never called serve() or stopped the server itself.
        if (server != null)
            server.stop(0);
    }

    /**
     * Depth-first search of the view tree. It is true when any ProgressBar is indeterminate and
     * shown, and isShown also requires every ancestor to be visible and attached. A spinner
     * anywhere in the window therefore counts.
     */
    private static boolean spinning(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                if (spinning(((ViewGroup)view).getChildAt(i)))
                    return true;
            }
        }
        return (view instanceof ProgressBar) && ((ProgressBar)view).isIndeterminate() && view.isShown();
    }

    /**
     * Throws if Screen reports no dialog or the id is absent, so call it only after the awaited
     * content has appeared.
     */
    private String dialogText(int id) {
        return ((TextView)Screen.dialog().findViewById(id)).getText().toString();
    }

    /**
     * Opens the track-info item for a row, then settles until Screen reports a dialog that holds a
     * title_text view, for up to 10 s.
     */
    private void trackInfo(Screen screen, int position) {
        screen.contextMenu(position, R.string.audio_context_menu_track_info);
        host.await(() -> (Screen.dialog() != null) && (Screen.dialog().findViewById(R.id.title_text) != null));
    }

    @Test
    public void refreshExpandsFeed() throws IOException {
        Screen screen = new Screen(host, Audio610390.class);
        // With no server yet, the list holds its 3 built-in rows.
        assertEquals(3, screen.list().getAdapter().getItemCount());
        // Started after the screen's first load, so only the refresh below can reach the feed.
        serve();
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        View bar = screen.activity.getWindow().getDecorView();
        // Checked before settle(), while the refresh is still pending.
        assertTrue(spinning(bar));
        host.settle();
        // The two episodes are inserted at rows 2 and 3, which brings the count from 3 to 5.
        assertEquals("Episode 1", screen.rowTitle(2));
        assertEquals("Episode 2", screen.rowTitle(3));
        assertEquals(5, screen.list().getAdapter().getItemCount());
        assertFalse(spinning(bar));
    }

    @Test
    public void playerGetsExpandedListWhileScreenIsAway() throws IOException {
        Screen screen = new Screen(host, Audio610390.class);
        // Starts playback, so AudioService holds the 3-row playlist.
        screen.tap(0);
        serve();
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        // The screen is paused and stopped before the refresh settles. The expanded 5-track
        // playlist must still reach the service, and playback must go on.
        screen.controller.pause().stop();
        host.settle();
        assertEquals(5, host.service(AudioService.class).getPlaylist().getSize());
        assertTrue(host.service(AudioService.class).isPlaying());
    }

    @Test
    public void autoPlayTrackFromIntent() {
        // The extra picks track index 1 to start with no tap, and the test expects that track's
        // title to be playing.
        Robolectric.buildActivity(Audio610390.class,
                new Intent(host.app, Audio610390.class).putExtra("AutoPlayTrack", 1)).setup();
        host.settle();
        assertTrue(host.service(AudioService.class).isPlaying());
        assertEquals("Rura Silindung", host.service(AudioService.class).getTitle());
    }

    @Test
    public void trackInfoSurvivesRecreateWhileListLoads() {
        // The paused executor holds every AsyncTask, so the list load stays unfinished through
        // recreate() until runAll().
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Screen screen = new Screen(host, Audio610390.class);
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        // The new activity reloads its list; meanwhile the system shows the saved dialog again
        // (Robolectric restores no managed dialogs, so the test does that step).
        screen.controller.recreate();
        screen.controller.get().showDialog(Audio610390.AUDIO_DIALOG_GETTING_TRACK_INFO);
        // Only now do the held tasks run, so the info has to reach the dialog shown on the
        // recreated activity.
        tasks.runAll();
        host.await(() -> (Screen.dialog() != null) && (Screen.dialog().findViewById(R.id.title_text) != null));
        assertEquals("Tano Batak", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoOfFeedEpisode() throws IOException {
        serve();
        Screen screen = new Screen(host, Audio610390.class);
        // With the feed served before the screen opens, rows 2 and 3 are the episodes and the live
        // stream moves from row 2 to row 4.
        trackInfo(screen, 2);
        assertEquals("Episode 1", dialogText(R.id.title_text));
        assertEquals("First episode", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfLiveStream() throws IOException {
        serve();
        Screen screen = new Screen(host, Audio610390.class);
        trackInfo(screen, 4);
        // Only the end of the title is checked.
        assertTrue(dialogText(R.id.title_text).endsWith("Live Batak Radio"));
        String status = dialogText(R.id.shoutcast_text);
        // The status is built from the page the live row's info request fetches, and the test
        // expects it to report 3 listeners of 5.
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Listeners: 3 of 5"));
    }

    @Test
    public void trackInfoOfLiveStreamWithBadServer() throws IOException {
        // Replaces the page the live row's info request fetches with one that holds no status.
        pages.put("/7.html", "<html><body>busy</body></html>");
        serve();
        Screen screen = new Screen(host, Audio610390.class);
        screen.contextMenu(4, R.string.audio_context_menu_track_info);
        // The progress dialog is removed (Robolectric's removeDialog leaves it on screen).
        host.await(() -> shadowOf(screen.activity).getDialogById(Audio610390.AUDIO_DIALOG_GETTING_TRACK_INFO) == null);
        // The failed fetch leaves no info dialog open.
        assertEquals(null, shadowOf(screen.activity).getDialogById(Audio610390.AUDIO_DIALOG_SHOWING_TRACK_INFO));
        // The server is not asked again: the item's own info shows at once.
        server.stop(0);
        // Cleared so that stop() does not stop the server a second time.
        server = null;
        trackInfo(screen, 4);
        assertEquals("Live radio", dialogText(R.id.title_text));
        // With no status to show, the shoutcast_text view is gone rather than left empty.
        assertEquals(View.GONE, Screen.dialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void liveStreamIsNoRingtone() {
        // Mounted storage and the write permission are set so that the toast the test expects is
        // the live-stream refusal. Row 2 is the live stream here because nothing is served.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screen screen = new Screen(host, Audio610390.class);
        screen.contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upLeadsToParentScreen() {
        Screen screen = new Screen(host, Audio610390.class);
        // android.R.id.home is the Up item. The test expects Audio610389 started by class name and
        // this activity finishing.
        shadowOf(screen.activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Audio610389.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.activity.isFinishing());
    }
}
