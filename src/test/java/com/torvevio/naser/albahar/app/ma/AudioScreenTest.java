/*
 * Checks the audio screen's first state once it is opened through Host and everything it started
 * has run. The screen should have its title, all playback controls visible except pause, and one
 * list row per bundled track title, in resource order, with the accent colour applied.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    @Test
    public void opensWithControlsTitleAndBundledTracks() {
        // open() also drains the services the screen starts, so the list already holds the
        // playlist the services produced.
        Audio247976 activity = new Host().open();

        assertEquals("Audio", activity.getActionBar().getTitle().toString());
        for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle,
                R.id.indicator_repeat, R.id.track_title, R.id.time_current, R.id.time_total, R.id.seekbar }) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Nothing is playing yet, so play is shown and pause is hidden; PlaybackTest checks the
        // swap once a track starts.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio247976_track_titles);
        // The adapter's count must match the bundled titles exactly, so a five-entry title array
        // means five rows.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // Each row is expected to be a bare TextView whose text is the title at the same
            // index.
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        // The theme's accent colours the controls once the toolbar swatch is ready.
        assertEquals(activity.getColor(R.color.accent), ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.music_controls).getBackground() != null);
    }
}
