/*
 * Keeps a map of audio items for one named cache file at a time and drives downloading, saving and
 * loading through other services, reporting each outcome to the app as local broadcasts. Requests
 * arrive through the AudioCacheControl methods of a bound client or as start intents in
 * onStartCommand. download() marks an url QUEUED, starts FileDownloader and goes foreground;
 * FileDownloaderReceiver and AudioCacheUpdaterReceiver apply the results to the map.
 * AudioCacheSaver writes maps and AudioCacheLoader reads them, both fetching map objects by file
 * name from the static cacheMaps registry. The pendingUrls set and the activeDownloads counter
 * together decide when foreground ends and a changed map is saved.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Registered in onCreate only while null, and unregistered and cleared in onDestroy; the other
     * three receiver fields follow the same pattern.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in progress, or empty. startSaver drops a second
     * request for this name, and the saver receiver acts only on replies carrying it, clearing it
     * on SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file being loaded, or empty. loadFile skips a repeat request for this
     * name, and loader replies other than merge-mode ones are matched against it.
     */
    private String loadingFile;
    /**
     * Cache file that cacheMap belongs to. It is put on every downloader intent as
     * AUDIO_CACHE_FILENAME, so each reply can be matched back as belonging to the current file or
     * to another one.
     */
    private String currentFile = "";
    /**
     * A file name to load once the running save finishes; the saver receiver loads it when it is
     * non-empty and then empties it, and loadFile empties it when it starts that same file.
     */
    private String nextFile = "";
    /**
     * isModified compares this with lastSaveMillis. A status change at 1000 ms after a save at 900
     * ms makes the map modified; a SAVED reply stamped at 1200 ms makes it clean again until the
     * next change.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    /**
     * Urls this service has queued or seen downloading. Created lazily and set back to null once
     * emptied, so isPending only needs a null check to treat "no set" as "nothing pending".
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloads;
    /**
     * Set in onCreate. Every broadcast this class sends and receives goes through it, so the
     * traffic stays inside the app process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * When non-null, it is called after the STATUS_CHANGE broadcast for every status change
     * reported by the map.
     */
    private AudioCacheControl.StatusListener listener;

    /**
     * Given to every map this service uses, so a file deletion performed by the map becomes a
     * DELETED broadcast on success or an ERROR broadcast carrying the url on failure.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {

        @Override
        public final void onDeleted(final String url, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorFor(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The map all AudioCacheControl calls act on. It is replaced by openCache and by merge-mode
     * loads and set to null in onDestroy, which is why every method that uses it first checks for
     * null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastChangeMillis so that isModified becomes true, then broadcasts STATUS_CHANGE with
     * the status name under STATUS and the url under FILE.
     */
    private StatusListener statusListener = new AudioCacheControl.StatusListener() {

        @Override
        public final void onStatusChanged(final String url, final CacheItem.Status newStatus) {
            lastChangeMillis = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.lagubataknabasatriooffline.extra.STATUS", newStatus.name());
            broadcastIntent.putExtra("com.example.lagubataknabasatriooffline.extra.FILE", url);
            broadcaster.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(url, newStatus);
            }
        }
    };
    /**
     * Static registry shared by all instances of the service and read through getCacheMap.
     * ConcurrentHashMap rejects null keys and null values, which is why putCacheMap ignores empty
     * names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map under a cache file name, or removes the entry when map is null. A null or
     * empty name does nothing, and the registry is created on first use.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Saves under currentFile only when a change is newer than the last completed save. Downloads
     * call it when they drain, and onDestroy calls it before the map is dropped.
     */
    private void saveIfChanged() {
        if (isModified()) {
            persistCache(currentFile);
        }
    }

    /**
     * Writes notfound_<filename> = true to the private "AudioCacheService" preferences.
     * mergeAndDelete reads the same key and will not ask the loader for a file marked this way
     * again. apply() writes in the background, so the call does not block.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edt = prefs.edit();
                if (edt != null) {
                    edt.putBoolean("notfound_" + filename, true);
                    edt.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so the saver can fetch it
     * by that name. savingFile is set before the start, which means a second call for the same
     * name is dropped until a reply clears it, even if the map has changed in the meantime. On
     * Android 8.0 and later, a service started with startForegroundService must call
     * startForeground shortly after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) &&
                (filename.length() > 0) &&
                (map != null) &&
                !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }


    /**
     * With no registered map for the file, a fresh empty map replaces cacheMap and the loader is
     * started to fill it. When the loader's LOADED reply calls back here with merge true and finds
     * a different map registered under the name, the entries gathered in the interim map are
     * merged into it before it becomes current. In every case currentFile is set to the name.
     */
    private void openCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    private boolean isModified() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Built once and then reused. Each progress update changes only the text and the bar on the
     * same builder, and setOnlyAlertOnce keeps repeat notifications silent. The "audio_cache"
     * channel is created in onCreate on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")  // channel Id
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Applies downloader replies to cacheMap. An event is handled when its tagged cache file is
     * currentFile, or when the current map reports the url as ready. DOWNLOADING is tested in its
     * own if-statement ahead of the else-if chain; because the action strings differ, only one
     * branch runs for any intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.AUDIO_CACHE_FILENAME");
            // A missing tag makes this false, so such an event is handled only through the isReady
            // check.
            boolean isForCurrent = (fn != null) && fn.equals(currentFile);

            if ("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI");
                // The url is added to pendingUrls here as well as in download; because the set
                // holds no duplicates, the counter is still lowered only once at the end.
                if ((url != null) && (url.length() > 0) && (isForCurrent || cacheMap.isReady(url))) {
                    String filePath = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH", filePath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    // Tells whether this download was counted in activeDownloads and must lower it
                    // once the pending entry is gone.
                    boolean handlePending = false;
                    if (isForCurrent || cacheMap.isReady(url)) {
                        String filePath = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH");

                        // The download flag is set before the status so that a status listener
                        // reacting to DOWNLOADED already sees the item as downloaded.
                        cacheMap.setDownloadFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A cancelled PendingIntent is ignored, so the item is still
                                // recorded and the broadcast still goes out.
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the url is removed from pendingUrls below, because after
                        // removal isPending would return false and the counter would never drop.
                        if (isForCurrent || isPending(url)) {
                            handlePending = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, filePath);
                        // The counter is clamped at 0 so that surplus end events cannot drive it
                        // negative. When the last download ends, the map is saved if it changed
                        // and the foreground notification is removed.
                        if (handlePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, the original extras plus the
                    // file name, KEY and PATH go to AudioCacheUpdater so that file's stored map
                    // records it; the updater's reply is handled by AudioCacheUpdaterReceiver. A
                    // url that is also ready in the current map takes both paths.
                    if (!isForCurrent) {
                        // the download belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH");
                        if ((fn != null) && !fn.isEmpty()
                                && (url != null) && !url.isEmpty()
                                && (filePath != null) && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.lagubataknabasatriooffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.lagubataknabasatriooffline.extra.AUDIO_CACHE_FILENAME", fn);
                            updaterIntent.putExtra("com.example.lagubataknabasatriooffline.extra.KEY", url);
                            updaterIntent.putExtra("com.example.lagubataknabasatriooffline.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows the file name of the download in the notification.
                String url = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isForCurrent || cacheMap.isReady(url))) {
                    long progress = intent.getLongExtra("com.example.lagubataknabasatriooffline.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.example.lagubataknabasatriooffline.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH");
                    // The name is the part after the last '/', or after the last '\' when there is
                    // no '/'. "/cache/song.mp3" gives "song.mp3", "dir\a.mp3" gives "a.mp3", and
                    // "a.mp3" stays whole.
                    String name = "";
                    if (filePath != null) {
                        // file name after the last path separator
                        int k = filePath.lastIndexOf('/');
                        if (k < 0) {
                            k = filePath.lastIndexOf('\\');
                        }
                        name = (k < 0) ? filePath : filePath.substring(k + 1);
                    }
                    // Both byte counts are narrowed to int for setProgress; the extras default to
                    // 0 when absent.
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) size, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isForCurrent || cacheMap.isReady(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isForCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isForCurrent || cacheMap.isReady(url))) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String err = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.ERROR_MESSAGE");
                    if ((err != null) && (err.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagubataknabasatriooffline.extra.ERROR_MESSAGE", err);
                        errorIntent.putExtra("com.example.lagubataknabasatriooffline.extra.FILE", url);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isForCurrent || isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saving always takes the live cacheMap, whichever file name it is stored under.
     */
    private void persistCache(final String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set lazily; adding the same url twice keeps one entry.
     */
    private void addPending(final String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Carries an empty FILE and no message, so receivers cannot tie it to a particular url.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Starts the loader for a file unless that file is already loading. It uses plain
     * startService, unlike the saver, which is started in the foreground. When the file is the
     * queued nextFile, the queue is emptied so that a later save reply does not load it a second
     * time.
     */
    final void loadFile(final String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * The broadcast helpers below each send one AudioCache action with CATEGORY_DEFAULT and the
     * extras the receivers of that action read.
     */
    final void broadcastDownloaded(final String url, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String url, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(final String url, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILE", url);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for a finished normal load and for a merge-and-delete, with the name of the file that
     * was read.
     */
    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles loader replies in two modes, chosen by the MERGE_AND_DELETE extra. Merge mode
     * answers mergeAndDelete: the map loaded from another file takes in the current entries and
     * then replaces that file. Normal mode answers loadFile for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fn = null;

            if ("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if ((fn != null) && (fn.length() > 0)) {
                    boolean loaded = false;
                    if (intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.MERGE_AND_DELETE", false)) {
                        // Merging the current file into itself would delete it, so its own name is
                        // skipped.
                        if ((fn != null) && (fn.length() > 0) && !fn.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(fn);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    // Example: currentFile "a", fn "b". The map read from "b"
                                    // takes in the entries of "a", becomes cacheMap and is
                                    // registered under "a". The file "b" is then deleted,
                                    // notfound_b is set and the "b" entry is removed. Registering
                                    // under currentFile before the removal keeps the map reachable
                                    // by name throughout.
                                    if ((map != cacheMap) && (cacheMap != null)) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs asynchronously, and its
                                // result is not used.
                                File file = getFileStreamPath(fn);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(final boolean success) {
                                        }
                                    }).execute(new String[]{filePath});
                                }
                                markNotFound(AudioCacheService.this, fn);
                                loaded = true;
                                if ((fn != null) && (fn.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(fn);
                                }
                            }
                        }

                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFile.
                        if (loaded) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else {
                        // A normal load is applied only while its file is still current. A load
                        // for a file that was switched away from meanwhile is not opened.
                        if (fn.equals(currentFile)) {
                            openCache(fn, true);

                            if (fn.equals(nextFile)) {
                                nextFile = "";
                            }

                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(fn);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if ((fn != null) && fn.equals(loadingFile)) {
                    broadcastCancelled(fn);
                    loadingFile = "";
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fn);
                } else {
                    if ((fn != null) && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.MERGE_AND_DELETE", false)) {
                    if ((fn != null) && fn.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies matched by savingFile. SAVED stamps lastSaveMillis, which makes
     * isModified false until the next change. Each outcome frees savingFile and then loads a
     * queued nextFile, so a waiting load starts only after the saver has finished.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fn = null;

            if ("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if ((fn != null) && fn.equals(savingFile)) {
                    lastSaveMillis = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", fn);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";

                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if ((fn != null) && fn.equals(savingFile)) {
                    broadcastCancelled(fn);
                    savingFile = "";

                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fn = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
                if ((fn != null) && fn.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in another cache file. The
     * pending entry is removed and the counter lowered only when the key is still pending. If
     * FileDownloaderReceiver has already done this because the url was ready in the current map,
     * the counter is not lowered a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.PATH");
                    // The autoplay intent rides along in the extras copied from the downloader's
                    // reply, so playback can start after the other file has recorded the download.
                    boolean autoplay = intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets its DOWNLOADED broadcast, but the
                        // counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asking for the current file does nothing. Otherwise the current map is registered and saved
     * under its own name, then the new file is opened without a merge. With no current file yet,
     * the new file is opened with a merge instead, so entries gathered before any file was chosen
     * are kept. Example: currentFile "" plus a switch to "x" merges; currentFile "y" plus a switch
     * to "x" saves "y" and opens "x" clean.
     */
    public final void switchFile(final String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    putCacheMap(currentFile, cacheMap);
                    persistCache(currentFile);
                } else {
                    openCache(filename, true);
                    return;
                }
            }
            openCache(filename, false);
        }
    }

    /**
     * A null url or a null set both count as not pending.
     */
    final boolean isPending(final String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }

    /**
     * Needs a map, a non-empty url, a connection reported online and a cached entry; otherwise it
     * returns false. If the file exists, the deletion runs asynchronously and true is returned
     * before it finishes; on success the callback clears the flag, sets READY and broadcasts
     * DELETED, and on failure it broadcasts an error for the url. An entry whose file is already
     * gone is reset to READY right away.
     */
    public final boolean deleteCachedFile(final String url) {
        if ((this.cacheMap != null) && (url != null) && (url.length() > 0) && ConnectivityUtil.isOnline() && cacheMap.isCached(url)) {
            final String path = cacheMap.getFilePath(url);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            if (success) {
                                cacheMap.setDownloadFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[]{path});
                    return true;
                }
                cacheMap.setDownloadFlag(url, false);
                cacheMap.setStatus(url, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean downloadFile(final String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request carries currentFile, so the
     * downloader's CANCELLED reply matches isForCurrent and releases the pending entry and the
     * counter.
     */
    public final void cancelDownload(final String url) {
        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(url);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.example.lagubataknabasatriooffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the url is already pending, already cached with its file present, or newly
     * queued. It returns false with no map, with a null or empty url, or when offline. A cached
     * entry whose file is missing falls through to a fresh download. overwrite only bypasses the
     * cache check.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            // allready pending, return
            return true;
        }

        if ((cacheMap != null) && (url != null) && (url.length() > 0)) {
            if (!overwrite && cacheMap.isCached(url)) {
                // Already in cache
                String path = cacheMap.getFilePath(url);
                // Only the presence of the file on disk counts; in that case the item is reset to
                // READY and ALREADY_IN_CACHE is sent in place of a download.
                if (new File(path).exists()) {
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                    Intent cachedIntent = new Intent();
                    cachedIntent.setAction("com.example.lagubataknabasatriooffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
                    cachedIntent.putExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }

            if (ConnectivityUtil.isOnline()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The counter is raised only when a download is queued, so a repeat request for the
                // same url, a cached url or an offline request does not count. It falls again on
                // DOWNLOADED, CANCELLED or ERROR from the downloader or the updater, and stops
                // foreground when it reaches 0.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                // The status is set to QUEUED and the directory is created before a fresh path is
                // chosen and stored. TO_PATH is then read back from the map, so the downloader
                // writes where the map expects the file.
                cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File file = new File(cacheMap.getDirectory());
                file.mkdirs();
                String path = cacheMap.newFilePath(url);
                cacheMap.setPath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.lagubataknabasatriooffline.extra.FROM_URI", url);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.example.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.lagubataknabasatriooffline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);

                startService(intent);
                // Recorded only after the downloader is started. A later call for the same url
                // then returns at the isPending check and does not raise the counter again.
                addPending(url);
                return true;
            }
        }
        return false;
    }

    /**
     * These delegating accessors fall back to empty or false results while cacheMap is null, which
     * is the case after onDestroy.
     */
    public final CacheItem getItem(final String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final void setDownloadFlag(final String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloadFlag(url, flag);
        }
    }

    public final boolean isReady(final String url) {
        if (cacheMap != null) {
            return cacheMap.isReady(url);
        }
        return false;
    }

    public final boolean isCached(final String url) {
        if (cacheMap != null) {
            return cacheMap.isCached(url);
        }
        return false;
    }

    public final String getFilePath(final String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);
        }
        return "";
    }

    public final void setProgress(final String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setStatus(final String url, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Asks the loader to read another cache file and merge it into the current map, unless that
     * file is the current one or was earlier marked not found. The loader's replies arrive at
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void mergeAndDelete(final String filename) {
        if (filename.length() > 0) {
            boolean missing = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    missing = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!missing && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.FILENAME", filename);
                intent.putExtra("com.example.lagubataknabasatriooffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true tells the platform to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * ConnectivityUtil and AudioCacheMap are initialised before any map is used, and broadcaster
     * is set before the receivers that depend on it are registered. On Android 8.0 and later, a
     * low-importance channel with no badge, lights or vibration, hidden on the lock screen, is
     * created for the download notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtil.init(this);
        AudioCacheMap.init(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A null map or the shared EMPTY map is replaced first, so the status listener is never
        // attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.lagubataknabasatriooffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Starting at "" rather than null keeps the equals checks made by the receivers
                // and by startSaver and loadFile well defined.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no reply arrives during teardown. saveIfChanged then
     * hands the map to the saver, and startSaver registers it in cacheMaps, so the saver can still
     * reach it after cacheMap is set to null here. The listeners are detached because the map may
     * live on in the registry and must not call back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
     * name is given; with both empty, the request is ignored further down. SAVE_CACHE with
     * ONLY_IF_CHANGED saves only when isModified is true. DOWNLOAD and DELETE, and their extras,
     * use the com.mivevo prefix, while the other actions use com.example, so senders must use
     * exactly these strings.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.lagubataknabasatriooffline.AudioCache.action.START")) {

        } else if (action.equals("com.example.lagubataknabasatriooffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            // Example: ONLY_IF_CHANGED true, last change at 500 ms and last save at 800 ms gives
            // no save; without the extra, the save always starts.
            if (!intent.getBooleanExtra("com.example.lagubataknabasatriooffline.extra.ONLY_IF_CHANGED", false) || isModified()) {
                persistCache(filename);
            }
        } else if (action.equals("com.example.lagubataknabasatriooffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagubataknabasatriooffline.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.example.lagubataknabasatriooffline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivevo.lagubataknabasatriooffline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivevo.lagubataknabasatriooffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivevo.lagubataknabasatriooffline.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivevo.lagubataknabasatriooffline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivevo.lagubataknabasatriooffline.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // The service is not restarted by the system with a null intent after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
