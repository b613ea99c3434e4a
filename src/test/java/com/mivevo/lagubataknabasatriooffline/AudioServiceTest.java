/*
 * Robolectric tests drive AudioService without a host. setUp gives every media source a 3000 ms
 * duration, collects the service's five local broadcast actions into broadcasts, and builds the
 * service. Each test sets a Playlist, sends commands through send(), and moves the paused main
 * looper's clock with run() so that the fake player prepares and completes tracks. Assertions read
 * service state, the foreground notification and the broadcast extras in arrival order.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** AudioService playing a two-track playlist (a bundled asset and a remote file) to its end. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, broadcast and extra name used here.
     */
    private static final String P = "com.mivevo.lagubataknabasatriooffline.";
    private static final String OWNER = P + "Audio610389";
    private static final String REMOTE = "http://127.0.0.1/two.mp3";
    /**
     * Every track lasts this long, so run(DURATION) plays exactly one track through.
     */
    private static final int DURATION = 3000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // The second argument is the preparation delay in ms. At 10, run(0) alone never finishes
        // preparing, and run(100) does.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        // An intent matches only if the filter lists each of its categories, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
        }, filter);
        Intent bind = new Intent(P + "audio.action.START");
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // The binder is a ServiceBinder whose reference points back to this same instance.
        assertSame(service, ((ServiceBinder<?>) service.onBind(bind)).serviceRef.get());
    }

    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio610389/list", OWNER);
        // Parallel arrays, one entry per track: track1.mp3 titled One with type asset, and REMOTE
        // titled Two with type remote.
        builder.addTracks(new String[] {"track1.mp3", REMOTE}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", "remote"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // The test expects every STATE_CHANGED broadcast to carry this player type.
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Called directly rather than through startService; run(0) then runs only the tasks that
        // are due at once.
        service.onStartCommand(intent, 0, 1);
        run(0);
    }

    private void run(int millis) {
        // Advances the main looper's clock by millis, running each task that falls due, such as
        // preparation and completion callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> extras(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + broadcast))
                values.add(intent.getExtras() != null ? String.valueOf(intent.getExtras().get(P + "extra." + extra)) : null);
        }
        return values;
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    @Test
    public void repeatOffPlaysToTheEndWithNotification() {
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        // 100 ms passes the 10 ms preparation, so track One is playing.
        run(100);
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions)
            actions.add(shadowOf(action.actionIntent).getSavedIntent().getAction());
        // While playing, the notification offers pause, next and stop, in that order.
        assertEquals(list(service.getPauseAction(), service.getNextAction(), service.getStopAction()), actions);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // After One ends, the service moves on to Two. When Two ends under repeat OFF, the service
        // goes idle and the index is -1.
        run(DURATION);
        assertEquals("Two", service.getTitle());
        run(DURATION);
        assertTrue(service.isIdle());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
        // Five state changes in all, every one tagged with player type 0.
        assertEquals(list("0", "0", "0", "0", "0"), extras("STATE_CHANGED", "PLAYER_TYPE"));
    }

    @Test
    public void broadcastsFollowTracksAndRepeatOneRepeats() {
        service.setPlaylist(playlist(Playlist.RepeatMode.ONE_TRACK));
        send(service.getPlayAction(), 1);
        // Track Two ends within this span, and ONE_TRACK restarts it, so Preparing and Playing
        // each appear twice before the pause.
        run(DURATION + 100);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position > 0 && position < DURATION);
        assertEquals(list("Preparing", "Playing", "Preparing", "Playing", "Paused"), extras("STATE_CHANGED", "STATE"));
        assertEquals(list("Two", "Two"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(2, extras("TRACK_CHANGED", "STATE").size());
        assertTrue(extras("POSITION_CHANGED", "SEEK_POSITION").contains("1000"));

        broadcasts.clear();
        // Play while paused resumes without preparing again, so only Playing is broadcast.
        send(service.getPlayAction(), 1);
        assertEquals(list("Playing"), extras("STATE_CHANGED", "STATE"));
        broadcasts.clear();
        send(service.getStopAction(), -1);
        assertEquals(list("Stopped"), extras("STATE_CHANGED", "STATE"));
        // After stop, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatAllWrapsInANewShuffledOrder() {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);
        // Starts at the last index. When Two ends under ALL_TRACKS with SHUFFLE, the playlist
        // wraps to index 0, and the item now at 0 plays from a list that still holds 2 tracks.
        send(service.getPlayAction(), 1);
        run(DURATION + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(2, playlist.getSize());
    }

    @Test
    public void remoteFileThatFailsReportsError() {
        // The fake player throws when given this source, so track Two fails before it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 1);
        assertTrue(service.isIdle());
        List<String> errors = extras("ERROR", "ERROR_MESSAGE");
        assertEquals(1, errors.size());
        // The message starts with the track title and a colon.
        assertTrue(errors.get(0).startsWith("Two: "));
    }

    @Test
    public void playWithoutPlaylistLoadsItThenPlays() throws IOException {
        Playlist saved = playlist(Playlist.RepeatMode.OFF);
        // Saved under this name so that the playlist manager service can load it.
        new Playlist.PlaylistLoader(saved).save(context, "Audio610389_playlist.json");
        Intent load = Audio610389_PlaylistManager.createLoadIntent(context, "Audio610389_playlist.json");
        // No playlist is set. The intent carries the title to show at once, and a PendingIntent
        // that asks the manager to load the saved playlist.
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", OWNER).putExtra(P + "extra.TITLE", "Two")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio610389_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        run(0);
        assertEquals(list("Two"), extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

        // The service fires the load PendingIntent, which is recorded as a started service, and
        // the test delivers it by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Audio610389_PlaylistManager manager =
                Robolectric.buildService(Audio610389_PlaylistManager.class, started).create().get();
        manager.onStartCommand(started, 0, 1);
        // The manager does its work on its own looper, read by reflection, which the main looper's
        // idling does not run.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        // The main looper then runs the resulting play, past the 10 ms preparation.
        run(100);
        assertTrue(service.isPlaying());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertEquals(OWNER, service.getPlaylist().playlistId);
    }
}
