/*
 * Checks each screen's features by driving it as a user through Screen, once per activity class,
 * with the Host.Binds shadow installed. Each test gets a fresh Host, and other names the second
 * screen for cases where two screens share the audio service or its settings. Assertions read
 * views, toasts, started intents, and the AudioService that host.service returns. The ringtone
 * tests walk a two-step permission flow, write-settings then external storage, and check the
 * intent that Host records as delivered.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/** The features of both screens, each through the screen as a user works it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = Host.Binds.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio610389.class}, {Audio610390.class}});
    }

    private final Class<? extends AndromoActivity> cls;
    private final Class<? extends AndromoActivity> other;
    private final Host host = new Host();

    public ScreenTest(Class<? extends AndromoActivity> cls) {
        this.cls = cls;
        // other is whichever of the two screens cls is not.
        other = (cls == Audio610389.class) ? Audio610390.class : Audio610389.class;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * A bold title marks the row the screen treats as its current track; a null typeface counts as
     * not bold.
     */
    private static boolean bold(Screen screen, int position) {
        Typeface face = ((TextView)screen.row(position).findViewById(R.id.row_title)).getTypeface();
        return (face != null) && (face.getStyle() == Typeface.BOLD);
    }

    @Test
    public void listShown() {
        Screen screen = new Screen(host, cls);
        // Rows come from this screen's title array in order, so the first two rows must match its
        // first two entries.
        String[] titles = host.app.getResources().getStringArray((cls == Audio610389.class) ?
                R.array.Audio610389_track_titles : R.array.Audio610390_track_titles);
        assertEquals(titles[0], screen.rowTitle(0));
        assertEquals(titles[1], screen.rowTitle(1));
        // Before any tap, the now-playing title shows the no_track text.
        assertEquals(host.app.getString(R.string.no_track), screen.text(R.id.track_title));
    }

    @Test
    public void tapPlays() {
        Screen screen = new Screen(host, cls);
        screen.tap(1);
        assertTrue(service().isPlaying());
        assertEquals(screen.rowTitle(1), screen.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        assertTrue(bold(screen, 1));
    }

    @Test
    public void pauseNextPrevStop() {
        Screen screen = new Screen(host, cls);
        screen.tap(0);
        screen.click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        View time = screen.activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // Half a second on the main looper must flip the time label's visibility while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility()); // the time blinks while paused
        screen.click(R.id.next);
        // Next ends the pause: the time is visible again and the track after row 0 becomes the
        // title.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(screen.rowTitle(1), screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(screen.rowTitle(0), screen.text(R.id.track_title));
        assertTrue(service().isPlaying());
        screen.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextOnlyMovesSelectionWhileAnotherPlaylistPlays() {
        // The other screen plays its row 0 first; on this screen next must only move the bold
        // selection and leave the service on the other track.
        Screen playing = new Screen(host, other);
        playing.tap(0);
        String title = playing.rowTitle(0);
        Screen screen = new Screen(host, cls);
        screen.click(R.id.next);
        assertTrue(bold(screen, 0));
        assertEquals(title, service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void seek() {
        Screen screen = new Screen(host, cls);
        screen.tap(0);
        SeekBar bar = screen.activity.findViewById(R.id.seekbar);
        // Calls the listener as if the user dragged to 2000 ms; the label shows 0:02 at once, but
        // the service position is checked only after settle.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        assertEquals("0:02", screen.text(R.id.time_current));
        host.settle();
        assertEquals(2000, service().getPosition());
    }

    @Test
    public void shuffleAndRepeatKeptForBothScreens() {
        // Shuffle on and repeat-one are set here; on the other screen, repeat then moves on to all
        // songs and shuffle turns off, so the second screen continues from the states set here.
        Screen screen = new Screen(host, cls);
        screen.click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        Screen next = new Screen(host, other);
        next.click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        next.click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTexts() {
        Screen screen = new Screen(host, cls);
        // Share from row 0's context menu, then from the options menu after playing row 1; both
        // must send the listening_to text with that row's title.
        screen.contextMenu(0, R.string.audio_context_menu_share);
        ShadowActivity activity = shadowOf(screen.activity);
        assertEquals(host.app.getString(R.string.listening_to, screen.rowTitle(0)),
                activity.getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.tap(1);
        screen.menu(R.id.share);
        Intent share = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(host.app.getString(R.string.listening_to, screen.rowTitle(1)),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfBundledTrack() {
        Screen screen = new Screen(host, cls);
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        // Waits through host.await until a showing dialog has a title_text view, then compares it
        // with row 0.
        host.await(() -> (Screen.dialog() != null) && (Screen.dialog().findViewById(R.id.title_text) != null));
        assertEquals(screen.rowTitle(0), ((TextView)Screen.dialog().findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * Storage is mounted and write-settings is denied, so the ringtone entry must begin with the
     * write-settings dialog.
     */
    private Screen askForRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Screen screen = new Screen(host, cls);
        screen.contextMenu(0, R.string.audio_context_menu_ringtone);
        // The write-settings step: its dialog, then the system screen where the user allows it.
        ((AlertDialog)Screen.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity activity = shadowOf(screen.activity);
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode is switched to allowed before the CANCELED result arrives; the flow must still
        // go on to the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Then the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getLastRequestedPermission().requestedPermissions[0]);
        return screen;
    }

    @Test
    public void ringtoneSetAfterPermissions() {
        Screen screen = askForRingtone();
        // Grants the permission, then calls the result handler as the system would when the user
        // accepts.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // The last delivered intent must target SetRingtoneService with the ringtone type and row
        // 0's item.
        Intent set = host.delivered.get(host.delivered.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals(screen.rowTitle(0), ((AudioItem)set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
    }

    @Test
    public void ringtoneRefused() {
        Screen screen = askForRingtone();
        // Denied: no intent to SetRingtoneService may be delivered at all.
        screen.activity.onRequestPermissionsResult(shadowOf(screen.activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertTrue(host.delivered.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("SetRingtoneService")));
    }

    @Test
    public void goToCurrentTrack() {
        Screen screen = new Screen(host, cls);
        // With nothing played yet, the menu only shows the no_current_track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
