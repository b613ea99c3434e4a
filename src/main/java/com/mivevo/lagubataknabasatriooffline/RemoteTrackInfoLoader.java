/*
 * Fetches a stream server's status page over HTTP and turns its comma-separated body into a
 * LoadedTrack holding the title, listener counts and bitrate. load runs on the worker thread of
 * TrackInfoLoader. Every parse failure returns null, which the base class reports as BAD_RESPONSE,
 * while network exceptions propagate and become ERROR.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html beside the stream,
 * whose body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". Any other answer is a BAD_RESPONSE.
 */
final class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    /** AudioLoadListener and Audio610390LoadListener implement this. */
    interface LoadCallback {
        void onTrackLoaded(LoadedTrack track);

        void onLoadFailed(String error, int code);
    }

    private static final int TIMEOUT = 15000;
    // The page is a few hundred bytes; a server that streams audio instead is cut off here.
    private static final int MAX_PAGE_SIZE = 16384;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    RemoteTrackInfoLoader(Callback callback, AudioItem item) {
        super(callback, item);
    }

    @Override
    LoadedTrack load(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection)statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast servers send the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // A non-200 answer is a reply without track info, so it returns null rather than
            // throwing.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            // DOTALL lets the lazy group span line breaks, and only the first body element is
            // used.
            Matcher body = BODY.matcher(readPage(connection.getInputStream()));
            if (!body.find())
                return null;

            // The song title is last, so commas inside it stay part of it.
            String[] values = body.group(1).trim().split(",", 7);
            // With a limit of 7 there are at most 7 pieces, so "1,1,5,100,3,128" without a title
            // splits into 6 and is rejected, while a trailing comma gives 7 with an empty title.
            if (values.length < 7)
                return null;

            // The title may carry HTML entities such as &amp;, which fromHtml decodes to plain
            // text before trimming.
            LoadedTrack track = new LoadedTrack(Html.fromHtml(values[6]).toString().trim());
            try {
                // Any non-numeric field rejects the whole page, so this method never returns a
                // half-filled track.
                track.currentListeners = Integer.parseInt(values[0].trim());
                track.onlineStatus = Integer.parseInt(values[1].trim());
                track.peakListeners = Integer.parseInt(values[2].trim());
                track.maxListeners = Integer.parseInt(values[3].trim());
                track.totalListeners = Integer.parseInt(values[4].trim());
                track.bitrate = Integer.parseInt(values[5].trim());
            } catch (NumberFormatException e) {
                return null;
            }
            return track;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Closes the stream whether or not reading fails.
     */
    private static String readPage(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int count;
            // The size check runs before each read, so the page can exceed MAX_PAGE_SIZE by just
            // under one 4096-byte buffer before the loop stops.
            while ((page.size() < MAX_PAGE_SIZE) && ((count = in.read(buffer)) != -1))
                page.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // ISO-8859-1 maps every byte to one char, so decoding never fails and the ASCII digits and
        // commas come through unchanged.
        return page.toString("ISO-8859-1");
    }
}
