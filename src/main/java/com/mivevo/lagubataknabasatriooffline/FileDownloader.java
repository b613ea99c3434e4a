/*
 * IntentService that downloads one url to one path per queued intent and reports each step as a
 * local broadcast. A cancel is recorded in a shared map the moment it arrives, on the main thread.
 * The worker thread checks that map before connecting and after every read. The cancel intent
 * itself waits in the queue behind earlier downloads and clears its entry when it is reached. Data
 * goes to a .part file, which replaces the target only after a complete read that was not
 * cancelled.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports through local
 * broadcasts that carry the request's extras. The file is written beside its target and renamed
 * when complete. CANCEL stops a running or queued download of the url requested before it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.lagubataknabasatriooffline.FileDownloader.action.CANCEL";
    static final String BROADCAST = "com.example.lagubataknabasatriooffline.FileDownloader.broadcast.";
    static final String EXTRA = "com.example.lagubataknabasatriooffline.extra.";

    /** Cancel times by url. */
    private final ConcurrentHashMap<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once; it is still queued, so the service stops after it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA + "FROM_URI") != null)) {
            // The stored value is the cancel's TIMESTAMP, or the current time when it has none. A
            // later cancel of the same url overwrites the time. Storing it before the queue is
            // what lets a running download see the cancel on its next read.
            cancelled.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            if (url != null) {
                // The two-argument remove clears the entry only if it still holds this cancel's
                // time, so a newer cancel of the same url that was stored meanwhile stays in
                // force.
                cancelled.remove(url, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            }
        } else {
            download(intent, url, intent.getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    private boolean isCancelled(Intent request, String url) {
        Long time = cancelled.get(url);
        // A download counts as cancelled when a cancel of its url is at least as recent as its own
        // TIMESTAMP. A request at 1000 with a cancel at 1200 stops, while a request at 1300 runs.
        // A request without TIMESTAMP reads as 0, so any stored cancel of its url stops it.
        return (time != null) && (time >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private void download(Intent request, String url, String path) {
        if ((url == null) || (path == null)) {
            error(request, "No url or path");
            return;
        }
        File file = new File(path);
        // An existing target counts as done, with no network use, unless OVERWRITE is set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        if (isCancelled(request, url)) {
            broadcast("CANCELLED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status below 400 goes on to be read as the body.
            int code = connection.getResponseCode();
            if (code >= 400) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // The content type is compared without its parameters and in lower case, so
            // "Audio/MPEG; charset=x" is matched as "audio/mpeg". The refused list must therefore
            // hold lower-case types. A missing type or list skips the check.
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error(request, "Unacceptable content type " + type);
                return;
            }
            // An unknown length (-1) becomes 0, which receivers get as TOTAL_BYTES.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            // Bytes go to the .part file, so an interrupted or failed download never leaves
            // partial data under the target name.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    // Checked after each read, so a cancel stops the transfer within one buffer.
                    // The break leaves the cleanup to the check after the loop.
                    if (isCancelled(request, url)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is reported at most twice a second.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        // lastReport starts at 0, so the first chunk is always reported.
                        lastReport = System.currentTimeMillis();
                        progress(request, done, total);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws, before the IOException
                // reaches the catch below.
                out.close();
                in.close();
            }
            if (isCancelled(request, url)) {
                part.delete();
                broadcast("CANCELLED", request);
                return;
            }
            // A final report gives receivers the exact byte count, which the throttled reports may
            // have skipped.
            progress(request, done, total);
            // An existing target is deleted before the rename. If either step fails, the .part
            // file is removed and an error is sent.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                part.delete();
                error(request, "Unable to write " + path);
                return;
            }
            broadcast("DOWNLOADED", request);
        } catch (IOException e) {
            part.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        // putExtras copies all of the request's extras, so receivers can tell which download a
        // report belongs to.
        Intent intent = new Intent(BROADCAST + "PROGRESS").putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void error(Intent request, String message) {
        send(new Intent(BROADCAST + "ERROR").putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    /** Every broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY... */
    private void broadcast(String name, Intent request) {
        send(new Intent(BROADCAST + name).putExtras(request));
    }

    private void send(Intent intent) {
        // Because the intent carries this category, only receivers whose filter lists
        // CATEGORY_DEFAULT match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
