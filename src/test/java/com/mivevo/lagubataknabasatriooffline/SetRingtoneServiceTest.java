/*
 * Runs SetRingtoneService on a bundled asset for each sound type. For each type it checks the copy
 * written to public external storage, the row inserted into the MediaStore, the default sound
 * RingtoneManager then reports, and the local broadcast. MediaProvider answers the "media"
 * authority and keeps inserted rows in a list whose index is the row id. setAs calls
 * onHandleIntent directly and then idles the main looper, so the broadcast reaches the receiver
 * before the assertions.
 */
package com.mivevo.lagubataknabasatriooffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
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

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The device's MediaStore, as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * A row's index in this list is its id, so the n-th insert gets id n, counting from 0.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * query returns null and update changes nothing; only insert and getType keep or read
         * state here.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override public String getType(Uri uri) {
            // Parses the id from the uri's last segment and returns that row's MIME type.
            return rows.get((int)ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // e.g. the first insert returns id 0, which matches the default uri expected on the
            // first pass.
            return ContentUris.withAppendedId(uri, rows.size() - 1);
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // The service writes to public external storage, which must report mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the "media" authority that MediaStore content uris use.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // RingtoneManager adds the user id to the authority before asking for the type.
        ShadowContentResolver.registerProviderInternal("0@media", media);
        // The double-brace filter also adds ACTION_ERROR, so both outcomes are recorded in order.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET) {{ addAction(SetRingtoneService.ACTION_ERROR); }});
    }

    private void setAs(String asset, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
                        new AudioItem(asset, "Track", "", AudioItem.Source.ASSET))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // onHandleIntent runs on the test thread and not on a worker, so the service's work is
        // done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesEachDefaultSound() throws Exception {
        byte[] asset;
        try (InputStream in = context.getAssets().open("track1.mp3")) {
            asset = in.readAllBytes();
        }
        // The three arrays line up by index: each sound type, the public folder its copy should
        // land in, and the MediaStore flag that should be the only true one.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };

        for (int i = 0; i < types.length; i++) {
            setAs("track1.mp3", types[i]);

            // Each pass adds one broadcast and one row, so pass i reads index i of both lists.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, actions.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.mp3");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            ContentValues row = media.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            for (String flag : flags)
                assertEquals(flag.equals(flags[i]), row.getAsBoolean(flag));
            // The default for type i must point to row i under the external audio uri; e.g. the
            // alarm pass expects row id 2.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i),
                    RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
        }
    }

    @Test
    public void unreadableTrackIsAnError() {
        // missing.mp3 is not among the assets, so the test expects an error broadcast, no row, no
        // file and no default ringtone.
        setAs("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.ACTION_ERROR, actions.get(0));
        assertTrue(media.rows.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.mp3").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
