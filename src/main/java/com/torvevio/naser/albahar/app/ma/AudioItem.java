/*
 * Describes one playlist track and how tracks are identified. The Source decides whether a track
 * is opened from assets, streamed or cached. normalizeUrl and isSame compare tracks by URL
 * regardless of trailing slashes and case, and the Parcelable form lets items pass between
 * components. equals compares every field while hashCode uses only url, which keeps the two
 * consistent.
 */
package com.torvevio.naser.albahar.app.ma;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset inside the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. Only a remote file can be downloaded into the audio cache.
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads a track type of the bundled arrays ("asset", "remote" or "live"). An unknown or
         * missing type is taken from the URL: http and https are remote, anything else an asset.
         */
        static Source fromType(String type, String url) {
            // Matching trims the type and ignores case, so " Remote" gives REMOTE, while a type
            // such as "video" falls through to the URL test.
            if (type != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(type.trim())) {
                        return source;
                    }
                }
            }

            return (url != null && url.matches("(?i)https?://.*") ? REMOTE : ASSET);
        }
    }

    /**
     * A single shared instance with blank title, url and description, returned by empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String url;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // LIVE counts as remote here, though isCacheable below excludes it.
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    /**
     * Trims the URL and drops trailing slashes, so "http://host/a.mp3/" and "http://host/a.mp3"
     * name the same track. Null stays null.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }

        String normalized = url.trim();

        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        return normalized;
    }

    /**
     * Two items are the same track when their normalized URLs match, ignoring case; their other
     * fields may differ.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null item or a null URL on either side gives false, even when both are null.
        return a != null && b != null && a.url != null && b.url != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }

        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(title, other.title) && ObjectUtils.equals(url, other.url)
                && ObjectUtils.equals(description, other.description)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year) && source == other.source;
    }

    @Override
    public int hashCode() {
        // Items that are equal have equal urls, so hashing the url alone is enough.
        return (url != null ? url.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them. The constructor leaves
            // source null and it is filled in last, and valueOf throws on a name that is not a
            // Source constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
