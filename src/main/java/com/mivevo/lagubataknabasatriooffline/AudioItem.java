/*
 * A parcelable description of one playlist track: where it lives (uri), its display tags and its
 * Source. The Source decides how the track is played and cached: assets are opened from the APK,
 * REMOTE and LIVE tracks can be downloaded, and only LIVE shows its uri. Two items are the same
 * track when uri and source match, whatever their tags.
 */
package com.mivevo.lagubataknabasatriooffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist folder), a remote audio
 * file or a live stream (uri is a URL).
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the names are the type tokens of the track arrays (asset, remote,
     * live, feed), upper-cased. A FEED entry is an RSS feed that expanding replaces by its items.
     */
    public enum Source {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The source a type token names; unknown tokens count as assets. */
        public static Source of(String type) {
            for (Source source : values()) {
                // Matching ignores case, so "Remote" and "REMOTE" both give REMOTE. null or an
                // unknown token gives ASSET.
                if (source.name().equalsIgnoreCase(type))
                    return source;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every field.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        // valueOf throws on a name this enum does not have.
        source = Source.valueOf(in.readString());
    }

    /** An item that is no track; it is the current item of nothing. */
    public static AudioItem empty() {
        // Its empty uri makes isSameTrack false against any item, even another empty one.
        return new AudioItem("", "", "", Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file or stream, which the cache service can fetch. */
    public boolean isDownloadable() {
        return (source == Source.REMOTE) || (source == Source.LIVE);
    }

    /** A live stream has no title of its own worth sharing, so its URL is shown beside it. */
    public boolean isUriShown() {
        return source.isLive();
    }

    /** Whether this is the track that {@code current} names. */
    public boolean isCurrent(AudioItem current) {
        return isSameTrack(this, current);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Titles and tags are ignored. For example, two ASSET items with uri "a.mp3" match even
        // with different titles, while the same uri as ASSET and as REMOTE do not.
        return (a != null) && (b != null) && !TextUtils.isEmpty(a.uri) && a.uri.equals(b.uri)
                && (a.source == b.source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // source must be set before parcelling, because name() is called on it.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
