/*
 * One-method listener, so a lambda or method reference can serve as one.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * Receives a file's tags; null when the file has none to read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
