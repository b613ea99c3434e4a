/*
 * Runs on the IntentService worker thread. onHandleIntent reads the item, folder and sound type
 * from the intent. setRingtone checks the preconditions, picks the public folder through
 * getDirectory and streams the track there through open and copy. It then registers the file with
 * the MediaStore and makes it the system default. Any IOException or runtime failure is logged and
 * becomes the error broadcast, so a local listener hears exactly one outcome per request.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public folder for its kind of sound, adds it to the MediaStore and
 * makes it the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET when done,
 * ERROR otherwise.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivevo.lagubataknabasatriooffline.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless setRingtone completes, so an exception thrown midway still ends in
        // ACTION_ERROR.
        boolean set = false;
        try {
            // A missing type extra defaults to 0, which getDirectory maps to null, so the request
            // ends in ACTION_ERROR.
            set = setRingtone(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not set the sound", e);
        }
        // Sent locally through LocalBroadcastManager, so only receivers registered in this app
        // hear the outcome.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectory(type);
        // A live stream cannot be copied to a file, and external storage must be mounted before
        // anything is written there.
        if ((item == null) || item.source.isLive() || (directory == null)
                || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return false;

        // The copy keeps the source's last path segment as its file name, so a source named
        // tone.mp3 lands as tone.mp3 in the chosen public folder; a URI with no path gives no
        // name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name))
            return false;

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);

        File file = new File(dir, name);
        // A file with the same name already in this folder is overwritten.
        copy(open(item, folder), file);

        String path = file.getAbsolutePath();
        // Takes the text after the last dot, lower-cased with a fixed locale so that MP3 still
        // matches mp3; a name without a dot uses the whole name as the extension.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // Falls back to audio/mpeg when the extension maps to no known type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three flags is true, because getDirectory has already rejected every
        // other type value.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A file set before is replaced rather than listed twice.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert means the provider refused the row; the copied file is left on disk and
        // the request reports ACTION_ERROR.
        if (uri == null)
            return false;

        // type is the same RingtoneManager constant that chose the folder and the flags, so the
        // default for that kind of sound is the one replaced.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Maps each RingtoneManager type to its public storage folder name; any other value, including
     * combined flags such as TYPE_ALL, gives null and stops setRingtone early.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /** A bundled asset is read from the playlist folder, a path as a file, anything else as a URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read relative to the folder when one is given, so folder "songs" and uri
        // "a.mp3" open songs/a.mp3.
        if (item.isAsset())
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);

        // A string with no scheme, such as /sdcard/Music/a.mp3, is opened as a local file path.
        if (Uri.parse(item.uri).getScheme() == null)
            return new FileInputStream(item.uri);

        // The timeouts bound the connection attempt and each read, so a stalled server ends in an
        // IOException instead of holding the worker thread indefinitely.
        URLConnection connection = new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection.getInputStream();
    }

    /**
     * Takes ownership of in and closes it in every case, along with the output file.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            throw e;
        } finally {
            in.close();
        }
    }
}
