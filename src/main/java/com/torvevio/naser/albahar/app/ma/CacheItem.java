/*
 * Holds one track's cache entry, with the shared none() instance standing for any track the cache
 * doesn't hold.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * One track in the audio cache: where its file goes, whether the file is there, its download or
 * playback state and the playback progress in milliseconds.
 */
public class CacheItem {

    public enum ItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every none() call returns this one object, so a change to its public fields is seen by every
     * caller.
     */
    private static final CacheItem NONE = new CacheItem();

    public String path = "";
    public boolean cached;
    public ItemState state = ItemState.NONE;
    public int progress;

    /**
     * The item that stands for a track the cache does not hold.
     */
    public static CacheItem none() {
        return NONE;
    }
}
