/*
 * Keeps the audio cache's per-URI items in an insertion-ordered map. Getters fall back to
 * CacheItem.none() for unknown or null URIs, while setters create the item on first use through
 * itemFor. The same binary form, written by write and read back by read, serves both the saved
 * file handled by AudioCacheLoader and AudioCacheSaver and the Parcel that carries the map between
 * components. File names and paths for downloads are derived from the normalized URI.
 */
package com.torvevio.naser.albahar.app.ma;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map of URIs to items, kept in memory and passed between services as a
 * Parcelable. A setter adds the item when the map has none for the URI yet.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * Stands for no map at all.
     */
    public static final AudioCacheMap NONE = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so write emits items in the order they were first added
     * and read restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The listener is not written by write, so a map rebuilt from a file or parcel has no listener
     * until one is set again.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * The app's folder on external storage that holds the downloaded files.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.torvevio.naser.albahar.app.ma/cache/audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        // An unknown or null URI reads through getItem's CacheItem.none() fallback instead of a
        // missing map entry.
        return getItem(fromUri).cached;
    }

    @Override
    public CacheItem.ItemState getItemState(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getItemPath(String fromUri) {
        return getItem(fromUri).path;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null ? items.get(fromUri) : null);
        return (item != null ? item : CacheItem.none());
    }

    /**
     * Unlike getItem, this inserts a fresh CacheItem for an unknown URI, and callers check fromUri
     * for null first.
     */
    private CacheItem itemFor(String fromUri) {
        CacheItem item = items.get(fromUri);

        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }

        return item;
    }

    /**
     * The listener hears of a state only when it changes.
     */
    @Override
    public void setItemState(String fromUri, CacheItem.ItemState state) {
        if (fromUri != null) {
            CacheItem item = itemFor(fromUri);

            if (item.state != state) {
                item.state = state;

                // The listener is called synchronously on the caller's thread, after the new state
                // is stored.
                if (statusListener != null) {
                    statusListener.onStatusChanged(fromUri, state);
                }
            }
        }
    }

    @Override
    public void setItemCached(String fromUri, boolean isCached) {
        if (fromUri != null) {
            itemFor(fromUri).cached = isCached;
        }
    }

    @Override
    public void setItemProgress(String fromUri, int progress) {
        if (fromUri != null) {
            itemFor(fromUri).progress = progress;
        }
    }

    @Override
    public void setItemStateWithProgress(String fromUri, int progress, CacheItem.ItemState state) {
        // Progress is stored before the state, so a listener reacting to the state change already
        // sees the new progress.
        setItemProgress(fromUri, progress);
        setItemState(fromUri, state);
    }

    @Override
    public void setItemPath(String fromUri, String toPath) {
        if (fromUri != null) {
            itemFor(fromUri).path = toPath;
        }
    }

    /**
     * A file name that differs for each URI and keeps the URI's last path segment, so
     * "http://host/a/b.mp3" gives a hash, an underscore and "b.mp3".
     */
    @Override
    public String getFileName(String fromUri) {
        String path = AudioItem.normalizeUrl(fromUri);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my song.mp3" gives "my_song.mp3". The hash of the full normalized URL keeps same-named
        // files from different URLs apart.
        String segment = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash in two's complement, so the prefix has up to eight
        // hex digits and no minus sign.
        return Integer.toHexString(path.hashCode()) + "_" + segment;
    }

    @Override
    public String generatePath(String fromUri) {
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    /**
     * Writes the items for AudioCacheLoader to read back with read.
     */
    void write(DataOutputStream out) throws IOException {
        // The format is a count followed by, for each item, URI, path, cached flag, state name and
        // progress; read must consume the fields in exactly this order.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            // itemFor merges repeated URIs into one entry, with the later record winning. A count
            // of zero or less yields an empty map, and an unknown state name makes valueOf throw
            // IllegalArgumentException.
            CacheItem item = map.itemFor(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.state = CacheItem.ItemState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The parcel carries the items in the same form as the saved file.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw a checked exception, so a write failure surfaces
            // unchecked.
            throw new IllegalStateException(e);
        }

        out.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
