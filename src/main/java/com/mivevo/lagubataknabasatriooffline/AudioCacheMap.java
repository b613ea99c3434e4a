/*
 * Keeps the per-url cache entries of one cache file (status, file path, offline flag, progress)
 * and stores them as a JSON object keyed by url. Lookups go through find, which never creates an
 * entry, while most setters go through item, which creates an empty CacheItem on first use.
 * getItem falls back to CacheItem.empty(), so readers never get null. Giving an entry a new path
 * deletes the old file on a FileDeleteTask and reports to deleteListener. read and write are the
 * only link to disk, and mergeFrom combines two maps.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file by url. Every status set is reported to statusListener. When an
 * entry is given a new file, its old file is deleted and the result reported to deleteListener.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onDeleted(String url, String filePath, boolean success);
    }

    /**
     * A shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The download folder, in the app's files folder once init has run. */
    private static String directory = "";

    public AudioCacheControl.StatusListener statusListener;
    public FileDeleteListener deleteListener;
    /**
     * A ConcurrentHashMap lets threads read and update entries without locking. This map type
     * rejects null keys, which is why find checks url for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void init(Context context) {
        // Only the folder path is computed here; the folder itself is not created.
        directory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    private CacheItem find(String url) {
        return (url != null) ? items.get(url) : null;
    }

    /**
     * Every setter except setProgress goes through here, so setting anything on an unknown url
     * adds an entry for it.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /** True when the map holds an entry for the url. */
    public boolean isCached(String url) {
        return find(url) != null;
    }

    /** True when the url's entry has been given a file in the cache. */
    public boolean isReady(String url) {
        CacheItem item = find(url);
        // An empty filePath means the entry has no file yet; setPath stores an empty path when
        // given null.
        return (item != null) && (item.filePath.length() > 0);
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        // Returns the stored entry itself, so a caller's changes to it change the map.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void setDownloadFlag(String url, boolean flag) {
        item(url).keepOffline = flag;
    }

    /**
     * Unlike the other setters, a progress value for an unknown url is dropped instead of creating
     * an entry.
     */
    public void setProgress(String url, int progress) {
        CacheItem item = find(url);
        if (item != null) {
            item.progress = progress;
        }
    }

    public String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public void setPath(final String url, String path) {
        CacheItem item = item(url);
        final String old = item.filePath;
        // null is stored as an empty path, so filePath is never null and the length checks
        // elsewhere hold.
        item.filePath = (path != null) ? path : "";
        // The old file is deleted only if it exists and differs from the new path, and the new
        // path is stored first. For example, old /a/x.mp3 and new /a/1_x.mp3 deletes /a/x.mp3,
        // while setting /a/x.mp3 again deletes nothing.
        if ((old.length() > 0) && !old.equals(item.filePath) && new File(old).exists()) {
            // Deletion runs asynchronously. deleteListener is read only when the result arrives,
            // so a listener set in the meantime still hears about it.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(final boolean success) {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(url, old, success);
                    }
                }
            }).execute(old);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the download folder named after the url's last segment that neither exists nor
     * belongs to an entry; a number is put in front of the name until one is free.
     */
    public String newFilePath(String url) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and a url without a last segment yields "audio". For example, .../My Song.mp3 gives
        // My_Song.mp3; if that is taken, 1_My_Song.mp3 is tried, then 2_My_Song.mp3.
        String name = Uri.parse(url).getLastPathSegment();
        name = ((name == null) || (name.length() == 0)) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        for (int i = 0; ; i++) {
            String path = new File(directory, (i == 0) ? name : (i + "_" + name)).getPath();
            // A path must be free both on disk and among the entries. A path already given to an
            // entry, whose download has not yet created the file, is therefore not handed out
            // twice.
            if (!new File(path).exists() && !hasPath(path)) {
                return path;
            }
        }
    }

    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's entries; they replace this map's, except that an entry without a
     * file does not replace one with a file.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are copied, so later changes in other do not reach this map. For example, if
        // this map holds U with /a/x.mp3 and other holds U with an empty path, this map keeps its
        // own U; if other holds V and this map has no V, V is added.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            if ((item.filePath.length() > 0) || !items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), item.copy());
            }
        }
    }

    /** Writes the entries as JSON, through a temporary file so that a reader never sees half. */
    public void write(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("status", item.status.name())
                        .put("filePath", item.filePath)
                        .put("keepOffline", item.keepOffline)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The temporary file is created in the target's own folder, so renameTo moves it within
        // one file system. Its generated unique name keeps it from colliding with another write in
        // progress.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // On failure the temporary file is removed and the target is left as it was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read into one buffer sized from its length.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(data, "UTF-8"));
        // The map returned has no listeners; callers attach their own.
        AudioCacheMap map = new AudioCacheMap(null);
        // Every field is required: a missing key throws JSONException and an unknown status name
        // throws from valueOf, so one bad entry fails the whole read.
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String url = keys.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = map.item(url);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.filePath = entry.getString("filePath");
            item.keepOffline = entry.getBoolean("keepOffline");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
