/*
 * Stores a registered cache map on the IntentService worker thread while running as a foreground
 * service. It finds the map by FILENAME with AudioCacheService.getCacheMap, writes it with
 * AudioCacheMap.write and broadcasts the outcome. The static startForeground helper is shared with
 * AudioCacheUpdater.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files folder, and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA = "com.example.lagubataknabasatriooffline.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the service shows a small notification in the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        // The notification has a title and an icon but no content text and no timestamp.
        service.startForeground(id, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so a service started as foreground
        // posts its notification promptly. The saver and the updater each use their own id, so
        // their notifications do not replace each other.
        startForeground(this, 0x5a7e);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // A filename with no registered map answers ERROR without touching the file.
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (Exception e) {
            }
        }
        Intent reply = new Intent("com.example.lagubataknabasatriooffline.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
