/*
 * Contract for the per-URI cache state that the audio services share: whether an item exists and
 * is cached, its download state and progress, and where its file lives. Every getter and setter is
 * keyed by the source URI, and a StatusListener, when set, receives state changes together with
 * the URI they concern.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * The audio cache: downloaded copies of remote tracks, each item keyed by the track's URI.
 */
public interface AudioCache {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.ItemState state);
    }

    String getCacheDirectory();

    void setStatusListener(StatusListener listener);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.ItemState getItemState(String fromUri);

    String getItemPath(String fromUri);

    void setItemState(String fromUri, CacheItem.ItemState state);

    void setItemCached(String fromUri, boolean isCached);

    String getFileName(String fromUri);

    String generatePath(String fromUri);

    void setItemProgress(String fromUri, int progress);

    void setItemStateWithProgress(String fromUri, int progress, CacheItem.ItemState state);

    void setItemPath(String fromUri, String toPath);

    CacheItem getItem(String fromUri);
}
