/*
 * Immutable holder for three tag strings.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * A file's tags; a tag the file lacks is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        // Null tags become empty strings, so readers never need to test for null.
        this.artist = (artist != null ? artist : "");
        this.album = (album != null ? album : "");
        this.year = (year != null ? year : "");
    }
}
