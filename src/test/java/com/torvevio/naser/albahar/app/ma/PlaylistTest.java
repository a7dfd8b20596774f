/*
 * Checks how Playlist moves its current index: advance under each repeat mode and advance reason,
 * advance and previous along a set shuffle order, and matching between playlists. Each test builds
 * a three-track playlist through the helper, places the current index, then calls the methods and
 * asserts the index or result after each call.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class PlaylistTest {

    /**
     * Passes null to the builder and for the three other track arrays; the tests rely only on the
     * name, the repeat mode, the three files and the index set afterwards.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, int current) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "screen";
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[] { "a.wav", "b.wav", "c.wav" }, null, null, null);
        Playlist playlist = builder.build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        // With OFF at the last track (2), a track ending returns false and keeps index 2, while a
        // manual advance returns true and wraps to 0. ALL_TRACKS wraps on a track ending too, and
        // ONE_TRACK replays index 1 on a track ending but moves on to 2 when advanced by hand.
        Playlist off = playlist(Playlist.RepeatMode.OFF, 2);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.currentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.currentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.currentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 1);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, one.currentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.currentIndex());

        // A playlist built with no tracks can't advance, even by hand.
        assertFalse(new Playlist.Builder(null).build().advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledPlaylistFollowsItsOrderBothWays() {
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS, 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order lists track indexes. From index 1, the last entry, advance wraps to the first
        // entry, 2, under ALL_TRACKS, then goes to 0. Previous walks back 0 to 2 to 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);

        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, playlist.currentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.currentIndex());
        playlist.previous();
        assertEquals(2, playlist.currentIndex());
        playlist.previous();
        assertEquals(1, playlist.currentIndex());

        // With OFF, previous at index 2, the first entry of the order, stays at 2 instead of
        // wrapping back to 1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(2);
        playlist.previous();
        assertEquals(2, playlist.currentIndex());
    }

    @Test
    public void playlistsMatchByName() {
        Playlist a = playlist(Playlist.RepeatMode.OFF, 0);
        Playlist b = playlist(Playlist.RepeatMode.ALL_TRACKS, 2);
        // Repeat mode and index differ, yet the two match. Only the name change breaks the match,
        // and null never matches.
        assertTrue(a.matches(b));
        b.name = "other";
        assertFalse(a.matches(b));
        assertFalse(a.matches(null));
    }
}
