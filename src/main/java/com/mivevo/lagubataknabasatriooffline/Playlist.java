/*
 * Holds a playlist's fields and track list and moves a current index through it. previous and
 * advance apply the repeat mode, shuffle reorders the list in place, and the comparison methods
 * match playlists by id and tracks by AudioItem.isSameTrack. PlaylistBuilder gathers tracks from
 * parallel resource arrays, downloading feeds with item and enclosure tags for feed entries, and
 * copies them into a new Playlist. PlaylistLoader turns a playlist into a JSON file in private app
 * storage and back. Both nested classes keep volatile state so that another thread can cancel a
 * running build or load.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of tracks with a cursor (the current index), the shuffle and repeat modes that
 * move it, and the ids that tie it to its screen. Built by {@link PlaylistBuilder}, saved and
 * loaded by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum PlaylistSource {AUTOMATIC}

    /** Why the cursor moves on: the user asked (MANUAL) or the current track ended. */
    public enum AdvanceReason {MANUAL, TRACK_END}

    /** Key of the playlist; two playlists with one id are the same playlist. */
    public String id;
    /** Class name of the screen that owns the playlist. */
    public String playlistId;
    /** Asset folder that asset uris are relative to; "" for none. */
    public String folder = "";
    public String name;
    public String author;
    public String description;
    public String comment;
    public Map<String, String> metadata = new HashMap<>();
    public List<AudioItem> tracks = new ArrayList<>();
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. setCurrentIndex, previous, advance and shuffle only store -1 or
     * an index inside the list as it stands at that moment.
     */
    private int currentIndex = -1;

    /**
     * Whether the track arrays hold any entry that is not a bundled asset (a remote file, a live
     * stream or a feed), so that the playlist can be expanded and saved.
     */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        String[] types = context.getResources().getStringArray(typesArray);
        String[] files = context.getResources().getStringArray(filesArray);
        // Entries past the shorter of the two arrays are ignored, and an empty file name never
        // counts, so two empty arrays give false.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if ((AudioItem.Source.of(types[i]) != AudioItem.Source.ASSET) && !TextUtils.isEmpty(files[i]))
                return true;
        }
        return false;
    }

    /** Nothing is held statically, so there is nothing to prepare before lists are compared. */
    public static void prepare() {
    }

    public int getSize() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < tracks.size());
    }

    public AudioItem getItem(int index) {
        // Any index outside 0..size-1, including -1, yields null rather than an exception.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** The index of the current track, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Out-of-range values become -1: with three tracks, setCurrentIndex(5) clears the current
        // track rather than keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even while there is no current track.
        return (index != -1) && (index == currentIndex);
    }

    /** Moves back one track; at the first track, ALL_TRACKS wraps to the last. */
    public void previous() {
        // With no current track (-1) the last branch applies, so ALL_TRACKS moves to the last
        // track and the other modes to the first. With 4 tracks at index 0, OFF stays at 0 while
        // ALL_TRACKS goes to 3.
        if (tracks.isEmpty())
            currentIndex = -1;
        else if (currentIndex > 0)
            currentIndex--;
        else
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? tracks.size() - 1 : 0;
    }

    /**
     * Moves to the next track. At a track's end ONE_TRACK keeps the track, and after the last track
     * OFF leaves no current track (-1) while ALL_TRACKS wraps to the first, in a new order when
     * shuffling. A manual step past the last track wraps in every mode.
     */
    public void advance(AdvanceReason reason) {
        // The branch order matters. The empty check comes first, so ONE_TRACK on an empty list
        // still clears the index. ONE_TRACK holds the track only at TRACK_END, so a manual skip
        // still moves on.
        if (tracks.isEmpty()) {
            currentIndex = -1;
        } else if ((reason == AdvanceReason.TRACK_END) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return;
        } else if (currentIndex + 1 < tracks.size()) {
            // From -1 this gives 0, so advancing with no current track starts at the first track.
            currentIndex++;
        } else if ((reason == AdvanceReason.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) {
            // The index is cleared before shuffling so that shuffle() does not look up the last
            // track's new position. The new order then starts at index 0.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                currentIndex = -1;
                shuffle();
            }
            currentIndex = 0;
        } else {
            // Reached only with OFF after the last track at its end: with 3 tracks at index 2,
            // TRACK_END gives -1, while MANUAL would have wrapped to 0.
            currentIndex = -1;
        }
    }

    /** Puts the tracks in a new random order; the current track stays the current one. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Collections.shuffle reorders the public list itself, so anyone holding that list sees
        // the new order.
        Collections.shuffle(tracks);
        // The current item is found again with List.indexOf, which compares using
        // AudioItem.equals.
        if (current != null)
            currentIndex = tracks.indexOf(current);
    }

    /** Same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, so a playlist without an id is not the same as any playlist,
        // not even itself.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist, holding every track of {@code other}. */
    public boolean contains(Playlist other) {
        // Tracks are matched with isSameTrack and their order is ignored. An other with no tracks
        // is contained whenever the ids match.
        if (!isSameAs(other))
            return false;
        for (AudioItem item : other.tracks) {
            if (indexOf(item) == -1)
                return false;
        }
        return true;
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isIdenticalTo(Playlist other) {
        // Size is checked first, so the loop can index both lists with one counter.
        if (!isSameAs(other) || (other.getSize() != getSize()))
            return false;
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.isSameTrack(tracks.get(i), other.tracks.get(i)))
                return false;
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match is returned, so later duplicates of a track are never found.
            if (AudioItem.isSameTrack(tracks.get(i), item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        return indexOf(tracks, uri);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null uri finds the first track whose uri is
     * null.
     */
    private static int indexOf(List<AudioItem> items, String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Builds a playlist from the track arrays. addTracks downloads the feeds the arrays name, so
     * it runs on a worker thread; cancel() may be called from another thread meanwhile.
     */
    public static class PlaylistBuilder {
        /**
         * Applied both to connecting and to each read of a feed download, so a stalled server
         * gives up after 15 seconds.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String key;
        public String playlistId;
        public String name;
        public String author;
        public String description;
        public String comment;
        public Map<String, String> metadata;
        public List<AudioItem> tracks;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * These fields are volatile because addTracks and readFeed run on a worker thread while
         * cancel and the state getters are called from other threads.
         */
        private volatile boolean started;
        private volatile boolean building;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** The context is not kept; withResources takes the one it reads from. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String playlistId) {
            // The id is kept in key, which build copies into Playlist.id.
            this.key = id;
            this.playlistId = playlistId;
        }

        /** Adds the tracks of four parallel string-array resources. */
        public PlaylistBuilder withResources(Context context, int filesArray, int titlesArray,
                int descriptionsArray, int typesArray) {
            // The arrays are read in the order files, titles, descriptions, types, matching the
            // order of addTracks' parameters.
            return addTracks(context.getResources().getStringArray(filesArray),
                    context.getResources().getStringArray(titlesArray),
                    context.getResources().getStringArray(descriptionsArray),
                    context.getResources().getStringArray(typesArray));
        }

        /**
         * Adds one track per array entry, skipping uris already held. A feed entry is downloaded
         * and adds one remote track per audio enclosure; a feed that cannot be read adds none.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // started is true only while the loop runs. It is set back at the end whether or not a
            // cancel stopped the loop.
            started = true;
            // A copy, so that the list handed in (maybe a live playlist's) is left alone.
            tracks = (tracks != null) ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            // The loop runs over files. The other arrays may be shorter, because entry() returns
            // "" past their end, so a missing type passes "" to Source.of.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.of(entry(types, i));
                List<AudioItem> items = new ArrayList<>();
                if (source == AudioItem.Source.FEED)
                    items = readFeed(files[i]);
                else
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), source));
                for (AudioItem item : items) {
                    // A uri already in the list, from an earlier call or an earlier entry of this
                    // one, is skipped, so the first occurrence keeps its place and title. Once
                    // cancelled, the rest of a feed's items are dropped.
                    if (!cancelled && (indexOf(tracks, item.uri) == -1))
                        tracks.add(item);
                }
            }
            started = false;
            return this;
        }

        public Playlist build() {
            // Lists and metadata are copied, so the builder can keep changing its own without
            // affecting the built playlist. The new playlist starts with no current track and a
            // Stopped state.
            building = true;
            Playlist playlist = new Playlist();
            playlist.id = key;
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.comment = comment;
            if (metadata != null)
                playlist.metadata = new HashMap<>(metadata);
            if (tracks != null)
                playlist.tracks = new ArrayList<>(tracks);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            building = false;
            return playlist;
        }

        /** Stops a running addTracks, also breaking off a feed download. */
        public void cancel() {
            // The flag is set before disconnecting, so that readFeed, broken off by the closed
            // connection, sees it.
            cancelled = true;
            // Read once into a local, because readFeed may set the field to null at any moment on
            // its own thread.
            HttpURLConnection running = connection;
            if (running != null)
                running.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether addTracks is adding tracks. */
        public boolean isStarted() {
            return started;
        }

        /** Whether build is making the playlist. */
        public boolean isBuilding() {
            return building;
        }

        private static String entry(String[] array, int index) {
            // A null array, or one that is too short, yields "" rather than an exception.
            return ((array != null) && (index < array.length)) ? array[index] : "";
        }

        private List<AudioItem> readFeed(String url) {
            List<AudioItem> items = new ArrayList<>();
            try {
                // The connection is published before any network use so that cancel() can
                // disconnect it. The request itself is sent by getInputStream.
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // A cancel that came before the connection was published is caught here, before
                // any request is sent.
                if (cancelled)
                    return items;
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    parseFeed(parser, items);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                e.printStackTrace();
                // Any failure, including a disconnect from cancel(), drops what was parsed so far,
                // so a broken feed adds no tracks.
                items.clear();
            } finally {
                if (connection != null)
                    connection.disconnect();
                // Cleared so that a later cancel() does not disconnect a connection that has
                // already finished.
                connection = null;
            }
            return items;
        }

        /** Collects the audio enclosures of the feed's items with their titles and descriptions. */
        private void parseFeed(XmlPullParser parser, List<AudioItem> items)
                throws IOException, XmlPullParserException {
            // title, description and enclosures belong to the feed item being read. enclosures is
            // null outside an item, which is how tags at channel level are ignored.
            String title = null;
            String description = null;
            List<String> enclosures = null;
            // A cancel ends the walk early, and the items finished so far stay in the list.
            for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled;
                    event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        // Both start empty, so an item without a title tag gives its tracks an
                        // empty title, not null.
                        title = description = "";
                        enclosures = new ArrayList<>();
                    } else if (enclosures == null) {
                        continue;
                    } else if ("title".equals(name)) {
                        // nextText reads the text up to the closing tag and leaves the parser on
                        // that tag.
                        title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if ("enclosure".equals(name)) {
                        String type = parser.getAttributeValue(null, "type");
                        String url = parser.getAttributeValue(null, "url");
                        // An enclosure without a type is accepted. One with a type must start with
                        // audio/, so video/mp4 is skipped. Enclosures with an empty url are
                        // dropped.
                        if (!TextUtils.isEmpty(url) && ((type == null) || type.startsWith("audio/")))
                            enclosures.add(url);
                    }
                } else if ((event == XmlPullParser.END_TAG) && "item".equals(name) && (enclosures != null)) {
                    // Each audio enclosure becomes one REMOTE track sharing the item's title and
                    // description. An item with no audio enclosure adds nothing.
                    for (String url : enclosures)
                        items.add(new AudioItem(url, title, description, AudioItem.Source.REMOTE));
                    // Back outside an item, so tags between items are skipped again.
                    enclosures = null;
                }
            }
        }
    }

    /** Saves a playlist to a JSON file in the app's files folder, and loads it back. */
    public static class PlaylistLoader {

        public enum LoaderState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for save, or replaced by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and an unreadable one an
         * IOException; a load cancelled meanwhile returns with no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // Returns quietly if the loader was already cancelled, and state stays CANCELLED.
            if (!begin(LoaderState.LOADING))
                return;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reading stops at the end of the file or as soon as state becomes CANCELLED.
                    for (int n; (n = in.read(buffer)) != -1 && (state != LoaderState.CANCELLED); )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A cancelled load returns without calling finish, so state stays CANCELLED and
                // the previous playlist is kept.
                if (state == LoaderState.CANCELLED)
                    return;
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = fromJson(json);
                // timestamp is read before the playlist is replaced, so a file without one fails
                // with the old playlist untouched.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // JSONException covers missing keys and IllegalArgumentException covers an unknown
                // enum name from valueOf. Both reach the caller as an IOException naming the file.
                finish(LoaderState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                // A missing or unreadable file also leaves state FAILED before the same exception
                // is thrown on.
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            if (!begin(LoaderState.SAVING))
                return;
            OutputStream out = null;
            try {
                long now = System.currentTimeMillis();
                // toJson needs a playlist. A loader made without one fails here with a
                // NullPointerException, which the catch wraps in an IOException.
                JSONObject json = toJson(playlist).put("timestamp", now);
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
                // timestamp changes only after the write succeeded, and it holds the same value
                // that was written into the file.
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException | IOException | RuntimeException e) {
                // Every failure, RuntimeExceptions included, ends as FAILED and reaches the caller
                // as an IOException.
                finish(LoaderState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            } finally {
                // The stream is closed on every path once it has been opened.
                if (out != null)
                    out.close();
            }
        }

        /** The loaded playlist, or null before a load succeeded. */
        public Playlist toPlaylist(Context context) {
            // The context is not read. The result is whatever load stored or the constructor
            // received.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** Enters a running state unless a cancel came first. */
        private synchronized boolean begin(LoaderState running) {
            // synchronized so that this check and write cannot interleave with finish. A cancelled
            // loader refuses every later load or save.
            if (state == LoaderState.CANCELLED)
                return false;
            state = running;
            return true;
        }

        /** Ends a run; a cancel that came meanwhile stands. */
        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // org.json's put leaves out a key whose value is null, so null track fields are absent
            // from the file and come back as null through optString in fromJson.
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year)
                        .put("source", item.source.name()));
            }
            // The current index is saved but playbackState is not, so a loaded playlist starts as
            // Stopped.
            return new JSONObject().put("id", playlist.id).put("playlistId", playlist.playlistId)
                    .put("folder", playlist.folder).put("name", playlist.name)
                    .put("author", playlist.author).put("description", playlist.description)
                    .put("comment", playlist.comment)
                    .put("metadata", new JSONObject(playlist.metadata))
                    .put("source", playlist.source.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // optString with a null fallback restores the fields that toJson left out. folder
            // falls back to "" instead.
            playlist.id = json.optString("id", null);
            playlist.playlistId = json.optString("playlistId", null);
            playlist.folder = json.optString("folder", "");
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.description = json.optString("description", null);
            playlist.comment = json.optString("comment", null);
            JSONObject metadata = json.optJSONObject("metadata");
            if (metadata != null) {
                for (Iterator<String> keys = metadata.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // getString turns each metadata value into a string.
                    playlist.metadata.put(key, metadata.getString(key));
                }
            }
            // These keys are required. A missing one throws JSONException, and an unknown name
            // throws IllegalArgumentException from valueOf, which load turns into an IOException.
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and source are required for every track, while title and description may be
                // absent.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.Source.valueOf(track.getString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.tracks.add(item);
            }
            // Set last, so the index is checked against the loaded tracks: a saved 4 with three
            // tracks becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
