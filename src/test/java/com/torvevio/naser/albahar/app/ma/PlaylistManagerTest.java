/*
 * Drives the playlist manager service through intents and checks its status, broadcasts and saved
 * file. Host runs every started intent, and the manager's worker thread finishes before run()
 * returns. start() then reads the status the manager last recorded. broadcasts() returns only the
 * manager's broadcasts since its previous call, each written as a name plus its status extra.
 * save() builds the screen's bundled playlist, makes it the manager's current playlist and saves
 * it to the screen's file. Later tests load that file, age its timestamp or corrupt it. Some tests
 * open the screen itself to check how it chooses between a saved file, the bundled tracks and the
 * playlist the audio service already plays.
 */
package com.torvevio.naser.albahar.app.ma;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's intent actions and broadcast actions.
     */
    private static final String M = "com.torvevio.naser.albahar.app.ma.Audio247976.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys.
     */
    private static final String EXTRA = "com.torvevio.naser.albahar.app.ma.PlaylistManager.extra.";
    private static final long DAY = 86400000L;
    private final Host host = new Host();
    /**
     * A file in the app's private files directory. The screen and the manager read and write it by
     * this name.
     */
    private final File file = host.app.getFileStreamPath("Audio247976_playlist.json");

    /** A manager intent naming the screen's file, as Audio247976 builds them. */
    private Intent intent(String action) {
        // Names the manager class explicitly, as Host.deliver requires, and always carries the
        // screen's file name.
        return new Intent(M + "action." + action, null, host.app, Audio247976_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file.getName());
    }

    private Intent load(long maxAgeMillis) {
        // Saved files older than maxAgeMillis are reported as STALE. The timestamp tests show that
        // 0 accepts any age.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private PlaylistStatus start(Intent intent) {
        host.app.startService(intent);
        host.run();
        // Read after run(), so it is the status left by the last intent handled.
        return Audio247976_PlaylistManager.readStatus(host.app);
    }

    /** The manager's broadcasts since the last call, each with the status it carries. */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(M)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops M and the next ten characters, which leaves names such as PLAYLIST_SAVED.
                // A status extra, when present, is added after a space.
                actions.add(intent.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
            }
        }
        // Clearing makes each call return only the broadcasts since the previous one. The tests
        // also call this just to discard earlier ones.
        shadowOf(host.app).clearBroadcastIntents();
        return actions;
    }

    /** Saves the screen's playlist of the bundled tracks, on its second track, as onStop does. */
    private Playlist save(Playlist.ShuffleMode shuffleMode) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio247976/playlist_728544_408968_247976";
        builder.className = Audio247976.class.getName();
        builder.source = Playlist.Builder.Source.RESOURCE;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Resources res = host.app.getResources();
        builder.setTracks(res.getStringArray(R.array.Audio247976_track_files),
                res.getStringArray(R.array.Audio247976_track_titles),
                res.getStringArray(R.array.Audio247976_track_descriptions),
                res.getStringArray(R.array.Audio247976_track_types));
        Playlist playlist = builder.build();
        // Index 1 lets later checks tell this saved copy apart from a screen whose current track
        // is another.
        playlist.setCurrentIndex(1);
        // The manager keeps this as its single current playlist, and SAVE writes it.
        Audio247976_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(PlaylistStatus.SAVED, start(intent("SAVE")));
        return playlist;
    }

    private static Playlist shown(Audio247976 activity) {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void aFirstStartExpandsAndSavesAndTheNextStartLoadsThatCopy() {
        Audio247976 first = host.open();
        // With no file yet, the load reports NOT_FOUND. The screen then builds the list from the
        // bundled tracks and saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertTrue(file.exists());
        assertNotNull(shadowOf(first).getOptionsMenu().findItem(R.id.refresh));
        ((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        // Stopping the screen starts a save, and run() then completes it before the broadcasts are
        // discarded.
        host.controller.pause().stop().destroy();
        host.run();
        broadcasts();

        // Opened again on a new device process, whose player holds no playlist yet.
        Audio247976 second = new Host().open();
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts());
        assertNotSame(shown(first), shown(second));
        // Row 2, tapped on the first screen, is still current in the reloaded copy.
        assertEquals(2, shown(second).currentIndex());
    }

    @Test
    public void loadGivesTheSavedPlaylistBack() throws Exception {
        Playlist saved = save(Playlist.ShuffleMode.SHUFFLE);
        // With no current playlist left, a successful load can only come from the file.
        Audio247976_PlaylistManager.setCurrentPlaylist(null);
        broadcasts();

        // The file was written moments ago, well inside the one-day limit, so it is FRESH.
        assertEquals(PlaylistStatus.FRESH, start(load(DAY)));
        assertEquals(asList("PLAYLIST_LOADED"), broadcasts());
        Playlist loaded = Audio247976_PlaylistManager.getCurrentPlaylist();
        assertNotSame(saved, loaded);
        // Tracks, modes, shuffle order, current track and the rest, as written.
        assertEquals(saved.toJson().toString(), loaded.toJson().toString());
    }

    @Test
    public void refreshExpandsTheBundledTracksAndSavesThem() {
        Audio247976 activity = host.open();
        // Removing a row and deleting the file means only a fresh expansion can bring back five
        // tracks and the file.
        shown(activity).items.remove(2);
        file.delete();
        broadcasts();

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows an action view. It is removed once the
        // refresh is done.
        assertNotNull(refresh.getActionView());
        host.run();

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio247976_PlaylistManager.readStatus(host.app));
        assertTrue(file.exists());
        assertEquals(5, shown(activity).size());
        assertNull(refresh.getActionView());
    }

    @Test
    public void saveNeedsAPlaylistAndAFilename() {
        save(Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(file.exists());
        assertEquals(asList("PLAYLIST_SAVED"), broadcasts());

        // An empty file name fails to save, as does a missing playlist below. Each failure
        // broadcasts ERROR with ERROR_SAVING.
        assertEquals(PlaylistStatus.ERROR_SAVING, start(intent("SAVE").putExtra(EXTRA + "FILENAME", "")));
        Audio247976_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistStatus.ERROR_SAVING, start(intent("SAVE")));
        assertEquals(asList("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), broadcasts());
    }

    @Test
    public void cancelStopsARunningLoad() throws Exception {
        save(Playlist.ShuffleMode.SEQUENTIAL);
        byte[] saved = Files.readAllBytes(file.toPath());
        // The saved bytes are kept so the load can be fed them later through the pipe.
        file.delete();
        // A pipe holds the load on the manager's worker thread until the test writes the file.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Audio247976_PlaylistManager manager = host.service(Audio247976_PlaylistManager.class);
        broadcasts();

        // The manager is called directly, not through Host, so the test controls when its worker
        // runs.
        manager.onStartCommand(load(DAY), 0, 100);
        // Polls until the worker reports LOADING, which means it is now blocked on the pipe.
        while (Audio247976_PlaylistManager.readStatus(host.app) != PlaylistStatus.LOADING) {
            Thread.sleep(5);
        }
        // The cancel arrives while the load is still blocked.
        manager.onStartCommand(intent("CANCEL"), 0, 101);
        // Writing the saved bytes unblocks the reader, so the load can finish and find the cancel.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(saved);
        }
        // Waits for the worker to finish the queued intents before checking.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();

        // The cancelled load leaves CANCELLED_LOADING and broadcasts it as an ERROR.
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio247976_PlaylistManager.readStatus(host.app));
        assertEquals(asList("ERROR CANCELLED_LOADING"), broadcasts());
    }

    /** Rewrites the saved file's timestamp to now plus the offset. */
    private void stamp(long offsetMillis) throws Exception {
        JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // timestampMillis is the field the freshness check reads.
        document.put("timestampMillis", System.currentTimeMillis() + offsetMillis);
        Files.write(file.toPath(), document.toString().getBytes("UTF-8"));
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception {
        save(Playlist.ShuffleMode.SEQUENTIAL);
        // One minute inside the day, so the file is FRESH. Stamped one minute past the day it
        // becomes STALE, yet a max age of 0 still loads it.
        stamp(-DAY + 60000);
        assertEquals(PlaylistStatus.FRESH, start(load(DAY)));
        stamp(-DAY - 60000);
        assertEquals(PlaylistStatus.STALE, start(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, start(load(0)));
        // A timestamp one minute in the future is STALE under the one-day limit but FRESH with a
        // max age of 0.
        stamp(60000);
        assertEquals(PlaylistStatus.STALE, start(load(DAY)));
        assertEquals(PlaylistStatus.FRESH, start(load(0)));
        // The list begins with the save and has one broadcast per load. Only the STALE ones carry
        // a status.
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts());
    }

    @Test
    public void aCorruptFileIsNotLoadedAndTheScreenExpands() throws Exception {
        // A truncated JSON document that can't be parsed.
        Files.write(file.toPath(), "{\"items\": [".getBytes("UTF-8"));
        Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
        playlistFile.load(host.app, file.getName());
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.FAILED, playlistFile.state);

        // The screen loads the saved file and rebuilds the list from the bundled tracks instead; a
        // failed file leaves the status LOADING, as the manager's comment says.
        Audio247976 activity = host.open();
        // The failed read leaves LOADING as the reported status. The screen then expands the
        // bundled tracks and saves them over the corrupt file.
        assertEquals(asList("PLAYLIST_NOT_LOADED LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(5, shown(activity).size());
        assertEquals(Playlist.ExpandMode.AUTOMATIC, shown(activity).expandMode);
    }

    @Test
    public void theScreenAdoptsALoadedPlaylistOnTheTrackTheServicePlays() {
        Audio247976 first = host.open();
        ((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        AudioItem playing = host.audioService.getCurrentItem();
        // The service plays the very row object the list shows.
        assertSame(shown(first).itemAt(2), playing);
        // A playlist saved earlier, on another track.
        save(Playlist.ShuffleMode.SEQUENTIAL);
        // The destroyed screen's save is never run, so the file keeps index 1.
        host.controller.pause().stop().destroy();

        // The same Host is reused, so its audio service still plays. The reopened screen must take
        // the service's own playlist.
        Playlist adopted = shown(host.open());
        assertSame(adopted, host.audioService.getPlaylist());
        // The adopted playlist's current track is the one playing, not index 1 from the file.
        assertEquals(playing, adopted.currentItem());
        assertTrue(host.audioService.isPlaying());
    }
}
