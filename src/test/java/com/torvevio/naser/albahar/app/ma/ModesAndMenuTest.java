/*
 * Exercises the shuffle and repeat modes and the options menu of the audio screen. The checks run
 * through the indicator buttons and menu items, the playing service, the saved preferences and the
 * toasts. Each test opens a new Host and screen in open(). click() performs a view click and then
 * lets Host run every intent it started, so service-side state can be asserted afterwards. The
 * helpers read the screen's shared preferences, test an indicator's tint, and refresh the menu's
 * checked items before reading them.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModesAndMenuTest {
    private Host host;
    private Audio247976 activity;

    @Before
    public void open() {
        host = new Host();
        activity = host.open();
    }

    /**
     * host.run() is needed because the click reaches the audio service through started intents,
     * and the service state is read afterwards.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String pref(String key) {
        // The file name is the one the screen stores its modes under. A missing key reads as null.
        return activity.getSharedPreferences("com.torvevio.naser.albahar.app.ma.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    private boolean tinted(int id, int color) {
        // Matches only an SRC_IN filter in exactly that colour, so an untinted indicator or one in
        // any other colour gives false.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) activity.findViewById(id)).getColorFilter());
    }

    private boolean checkedInMenu(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Checked states are set in onPrepareOptionsMenu, so it is called before the item is read.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleTogglesOrderIndicatorToastAndPreference() {
        int accent = activity.getColor(R.color.accent);
        click(R.id.indicator_shuffle);

        // The playlist the list shows, taken from its adapter.
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        order.sort(null);
        // Sorting the shuffle order must give every index of the five bundled tracks exactly once,
        // whatever the shuffled order was.
        assertEquals(List.of(0, 1, 2, 3, 4), order);
        // The screen and the service must hold the same shuffle order, so next and previous agree
        // with the list.
        assertEquals(playlist.shuffleOrder, host.audioService.getPlaylist().shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertTrue(tinted(R.id.indicator_shuffle, accent));
        assertTrue(checkedInMenu(R.id.shuffle_mode_on));

        // No host.run() is needed here: the preference, tint and menu checks below depend only on
        // the screen.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertTrue(!tinted(R.id.indicator_shuffle, accent));
        assertTrue(checkedInMenu(R.id.shuffle_mode_off));
    }

    @Test
    public void repeatCyclesOneAllOffAndIsKept() {
        // Each click moves the repeat mode from OFF to ONE_TRACK, then ALL_TRACKS, then back to
        // OFF. The toast and the service follow every step.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        assertTrue(checkedInMenu(R.id.repeat_mode_all));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());

        // This leaves the stored repeat mode at ONE_TRACK for the reopened screen below.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));

        // A new screen starts with the kept mode.
        Audio247976 reopened = new Host().open();
        // The new screen starts on ONE_TRACK, so one click moves it on to ALL_TRACKS, which its
        // toast confirms.
        reopened.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuSharesStopsAndFindsNoCurrentTrack() {
        // No track has been chosen yet, so the screen has nothing to scroll to.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        // Row 2 is the bundled "High tone", which the share text below names.
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.stop);
        // The stop goes through the service, so the started intents must be run before its state
        // is read.
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Once stopped, the title area no longer shows the track that was playing.
        assertNotEquals("High tone", ((android.widget.TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
