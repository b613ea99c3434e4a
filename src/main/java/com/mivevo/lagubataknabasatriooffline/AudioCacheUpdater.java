/*
 * Records a finished download into a cache file from a foreground background service and reports
 * the result by local broadcast. It prefers the in-memory map registered for the file, falling
 * back to reading the file or starting an empty map, then sets the entry and writes the file.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED records KEY (a url) as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the service's current file: in the map registered under that name when there is
 * one (so its next save keeps the entry), else in the file's own entries, and writes the file.
 * Answers SAVED, CANCELLED (the downloaded file is gone) or ERROR with the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    static final String EXTRA = "com.example.lagubataknabasatriooffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 0x5a7f);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no reply is sent for it.
        if (!"com.example.lagubataknabasatriooffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "CANCELLED";
        // The answer stays CANCELLED when the key or path is missing or no file exists at the
        // path; nothing is written then.
        if ((key != null) && (path != null) && new File(path).exists()) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                // The order matters. setPath comes first, so any different earlier file of this
                // url is deleted; the status is set last, so the map's status listener hears
                // DOWNLOADED only after the path and flag are in place.
                map.setPath(key, path);
                map.setDownloadFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.example.lagubataknabasatriooffline.AudioCacheUpdater.broadcast." + result);
        // All request extras are copied into the reply, so receivers get KEY, PATH and the
        // autoplay extras back unchanged.
        reply.putExtras(intent);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
