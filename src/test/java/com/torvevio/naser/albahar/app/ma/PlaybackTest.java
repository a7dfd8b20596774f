/*
 * Drives playback from the audio screen and checks the service, the controls and the time views
 * together. Every track lasts 2000 ms because Host sets that duration. elapse() moves the main
 * looper clock forward and then runs the started intents, so track ends and timed UI updates
 * happen as they would on a device. The five bundled tracks appear in order as rows 0 to 4: "Low
 * tone", "Middle tone", "High tone", row 3, and "Tone radio". The last test picks row context menu
 * items by their group ids. It checks which groups the menu offers in each playback state and what
 * choosing them does.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio247976 activity;
    private RecyclerView list;

    @Before
    public void open() {
        host = new Host();
        activity = host.open();
        list = activity.findViewById(R.id.recycler);
    }

    private void tapRow(int position) {
        list.getChildAt(position).performClick();
        // Tapping a row starts the track through the service, so the started intents are run
        // before anything is asserted.
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void elapse(long millis) {
        // Timed callbacks on the main looper fire as the clock passes them. host.run() then
        // delivers any intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    @Test
    public void tappedTrackPlaysAndEndsIntoTheNext() {
        tapRow(1);

        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Middle tone", host.audioService.getCurrentItem().title);
        assertEquals("Middle tone", text(R.id.track_title));
        // The 2000 ms duration set by Host appears as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        // 2100 ms runs past the 2000 ms track end. With the default repeat mode, playback moves on
        // from row 1 to row 2.
        elapse(2100);
        assertEquals("High tone", host.audioService.getCurrentItem().title);
        assertEquals("High tone", text(R.id.track_title));
    }

    @Test
    public void pauseMakesTheTimeBlinkAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time's visibility alternates on a timer. Two readings taken
        // 500 ms apart must differ.
        elapse(500);
        int shown = time.getVisibility();
        elapse(500);
        assertNotEquals(shown, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        // Resuming keeps the track that was paused instead of starting another.
        assertEquals("Low tone", host.audioService.getCurrentItem().title);
        elapse(1500);
        // Once playing again, the time stays visible, even 1500 ms later.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void prevAndNextMoveTheServiceOrElseTheSelection() {
        tapRow(0);
        click(R.id.next);
        assertEquals("Middle tone", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Low tone", host.audioService.getCurrentItem().title);

        // With the service on another playlist only the list's selection moves.
        Playlist other = new Playlist.Builder(activity).build();
        // The service now plays a different playlist from the screen's, so next and prev can no
        // longer move the service.
        host.audioService.setPlaylist(other);
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        click(R.id.next);
        // The selection moves from 0 to 1 while the service stays on "Low tone".
        assertEquals(1, shown.currentIndex());
        assertEquals("Low tone", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(0, shown.currentIndex());
    }

    @Test
    public void seekBarSeeksAndFollowsPlayback() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        elapse(1000);
        // After 1000 ms the progress is at least 1000 ms and under 1100 ms. The upper bound allows
        // for the interval between updates.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(R.id.time_current));

        // fromUser is true, which the screen treats as a seek request from the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.run();
        assertEquals(300, host.audioService.getPosition());
        // 300 ms shows as 0:00, so the time display counts whole seconds.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        // Row 4 is the last track, and with repeat off its end stops playback.
        tapRow(4);
        elapse(2100);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // One click moves repeat from OFF to ONE_TRACK, so when the last track ends it plays "Tone
        // radio" again.
        click(R.id.indicator_repeat);
        tapRow(4);
        elapse(2100);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Tone radio", host.audioService.getCurrentItem().title);
    }

    @Test
    public void failingTrackStopsAndShowsTheError() throws Exception {
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        // The added item becomes row 5, with an address that fails to load.
        playlist.items.add(new AudioItem("Gone", "http://127.0.0.1:9/gone.mp3", "", AudioItem.Source.REMOTE));
        // Setting this data source on the shadow player now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/gone.mp3"), new IOException("no such file"));
        // The list must be refreshed and its work run before row 5 exists to tap.
        list.getAdapter().notifyDataSetChanged();
        host.run();

        tapRow(5);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // The failure's message replaces the track title.
        assertEquals("no such file", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /** Picks the row's context menu item of the group, as a long press builds the menu. */
    private boolean select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The position argument stands for the long-pressed row.
        activity.onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the wanted group is chosen. false means the menu didn't offer
            // that group for the row in its current state.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return true;
            }
        }
        return false;
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        // Before row 1 plays, group 16 is not offered, while group 14 is and starts "Middle tone".
        assertFalse(select(1, 16));
        assertTrue(select(1, 14));
        assertEquals("Middle tone", host.audioService.getCurrentItem().title);
        // Group 14 is not offered again once row 1 is playing.
        assertFalse(select(1, 14));

        // Playing for 500 ms makes the position nonzero, so the later check for 0 shows group 18's
        // effect.
        elapse(500);
        assertTrue(select(1, 16));
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertTrue(select(1, 18));
        assertEquals(0, host.audioService.getPosition());
        assertTrue(select(1, 17));
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // After group 17 has stopped playback, it is no longer offered.
        assertFalse(select(1, 17));
    }
}
