/*
 * Loads a saved cache file on the IntentService worker thread and reports the outcome by local
 * broadcast. The map it reads is registered with AudioCacheService.putCacheMap before the reply
 * goes out, so a receiver of LOADED can fetch it by FILENAME at once.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that name
 * (AudioCacheService.putCacheMap). Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the
 * request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA = "com.example.lagubataknabasatriooffline.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // getFileStreamPath resolves the name inside the app's private files folder. A missing
            // file is a normal answer, not an error.
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.example.lagubataknabasatriooffline.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, defaulting to false when the request lacks it; the
        // receiver decides what it means.
        reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
