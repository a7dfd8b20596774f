/*
 * Each test appends tracks that point at a local HTTP server, builds a row's context menu the way
 * a long press does, and selects an item by group id. It then runs the host so queued work
 * finishes. Afterwards it reads the latest dialog, toast, started intent or the media store row of
 * a default sound. The server answers every path with the current page string and counts requests,
 * so a test sets page before selecting. Permission and settings states are put in place through
 * Robolectric shadows before the selection, and the permission answer is fed back by hand.
 */
package com.torvevio.naser.albahar.app.ma;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The row context menu's track items: track info (group 6), set as ringtone, notification or
 * alarm sound (groups 1 to 3) and share (group 4). Live streams and remote files are served by a
 * local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own host, activity, list
     * and server. The fields start in declaration order, so the activity is opened before the list
     * is looked up.
     */
    private final Host host = new Host();
    private final Audio247976 activity = host.open();
    private final RecyclerView list = activity.findViewById(R.id.recycler);
    /**
     * Port 0 lets the system pick a free port, which url reads back. A backlog of 0 uses the
     * system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    /**
     * The body served for every path. It stays empty until a test sets it.
     */
    private String page = "";
    /**
     * The last requested path and the request count. Tests use them to check which page was
     * fetched and that it was not fetched again.
     */
    private String lastPath;
    private int requests;

    public TrackInfoTest() throws IOException {
        // Every request gets status 200 and page as UTF-8 bytes. The length is sent up front, so
        // the body goes out with a fixed length.
        server.createContext("/", exchange -> {
            requests++;
            lastPath = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Adds a track of the local server to the screen's playlist; returns its position. */
    private int add(String title, String path, AudioItem.Source source) {
        // Appends straight to the adapter's playlist, notifies the adapter, and runs the host so
        // the new row is laid out. The description is "About " plus the title, which later asserts
        // expect.
        Playlist playlist = ((PlaylistAdapter) list.getAdapter()).playlist;
        playlist.items.add(new AudioItem(title, url(path), "About " + title, source));
        list.getAdapter().notifyDataSetChanged();
        host.run();
        return playlist.size() - 1;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The row's context menu item of the group, as a long press builds it; null if not offered. */
    private MenuItem item(int position, int group) {
        // Returns the first item of the group, or null when the menu lacks it. Tests use null to
        // show that an item is not offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        // A group that isn't offered passes null to onContextItemSelected.
        activity.onContextItemSelected(item(position, group));
        host.run();
    }

    /** A shown text of the latest dialog; null when hidden. */
    private String text(int id) {
        // isShown is false when the view or one of its parents is hidden, so either case gives
        // null. This throws when there is no dialog or the id is absent.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies outright, and MODE_ALLOWED grants.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request the screen made, as the user does. */
    private void answer(int requestCode, boolean granted) {
        // Checks that the screen's last request used the expected code and asked for storage
        // writes first. The permission is granted on the application shadow before the callback,
        // so the screen's own check sees it. Result 0 is granted and -1 is denied.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (granted) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { granted ? 0 : -1 });
        host.run();
    }

    /** The media store row of the default sound of the type; null when none is set. */
    private ContentValues sound(int type) {
        // Reads the default sound of the type, then copies the first row of its media store query.
        // The default is expected to point at an existing row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        if (uri == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
        }
        return values;
    }

    private void assertSound(int type, String title, String folder) {
        ContentValues values = sound(type);
        assertEquals(title, values.getAsString("title"));
        // bucket_display_name holds the folder the file was saved in.
        assertEquals(folder, values.getAsString("bucket_display_name"));
    }

    @Test
    public void liveTrackInfoShowsServerStatistics() {
        // Trace: 3 listeners, 1 gives "online", peak 10, max 100, 7 unique, bitrate 128. "Morning,
        // Show" keeps its comma, so every field after the sixth forms the song title.
        page = "<html><body>3,1,10,100,7,128,Morning, Show</body></html>";
        select(add("Live", "/stream", AudioItem.Source.LIVE), 6);

        String nl = System.lineSeparator();
        // The stats come from /7.html on the stream's server, not from the stream path itself.
        assertEquals("/7.html", lastPath);
        // The track title and the server's song title are split by a blank line. The artist field
        // is hidden for a live stream.
        assertEquals("Live" + nl + nl + "Morning, Show", text(R.id.title_text));
        assertEquals("Server is online" + nl + "Listeners: 3 (7 unique)" + nl + "Peak listeners: 10" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertNull(text(R.id.artist_text));
    }

    @Test
    public void badStatisticsPageIsRecordedAndNotAskedForAgain() {
        page = "<html><body>Not a statistics page</body></html>";
        int live = add("Live", "/stream", AudioItem.Source.LIVE);
        select(live, 6);

        // A page without stats records the stream's url, and the dialog shows the title with no
        // stats.
        assertEquals(url("/stream"), activity.lastBadHtml);
        assertEquals("Live", text(R.id.title_text));
        assertNull(text(R.id.shoutcast_text));

        ShadowDialog.getLatestDialog().dismiss();
        select(live, 6);
        // The second selection makes no new request, because the recorded url is skipped, and the
        // description now shows.
        assertEquals(1, requests);
        assertEquals("Live", text(R.id.title_text));
        assertEquals("About Live", text(R.id.description_text));
    }

    @Test
    public void fileTrackInfoShowsItsTags() {
        int remote = add("Song", "/song.mp3", AudioItem.Source.REMOTE);
        // The shadow keys tags by url, so nothing is fetched from the server for them.
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
        ShadowMediaMetadataRetriever.addMetadata(url("/song.mp3"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        select(remote, 6);

        assertEquals("Song", text(R.id.title_text));
        assertEquals("Ann", text(R.id.artist_text));
        assertEquals("Hits", text(R.id.album_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals("About Song", text(R.id.description_text));
    }

    @Test
    public void failedFetchesShowTitleAndDescriptionOrToast() {
        // Tags that can't be read: only the title and description show.
        int remote = add("Song", "/song.mp3", AudioItem.Source.REMOTE);
        // Makes reading this source throw, so no tag fields show.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url("/song.mp3")), new IllegalArgumentException());
        select(remote, 6);
        assertEquals("Song", text(R.id.title_text));
        assertNull(text(R.id.artist_text));
        assertEquals("About Song", text(R.id.description_text));

        // An asset that can't be opened: the progress dialog is removed and a toast tells why.
        ShadowDialog.getLatestDialog().dismiss();
        ((PlaylistAdapter) list.getAdapter()).playlist.items.get(0).url = "audio/missing.wav";
        // Track 0 is one of the screen's own tracks, now pointed at an asset path that doesn't
        // exist.
        select(0, 6);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void ringtoneAfterWriteSettingsScreenAndPermissionRequest() {
        // Order: storage is mounted and write settings are denied. Group 1 shows a dialog, and OK
        // opens the write-settings screen for a result. Coming back with the setting allowed leads
        // to storage request 1. Granting it sets track 0, whose title is "Low tone", as the
        // ringtone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        select(0, 1);
        clickOk();

        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(1, true);

        assertSound(TYPE_RINGTONE, "Low tone", "Ringtones");
    }

    @Test
    public void notificationSoundAfterRationaleDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With a rationale due, a dialog comes first, and OK leads to storage request 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(1, 2);
        clickOk();
        answer(2, true);

        assertSound(TYPE_NOTIFICATION, "Middle tone", "Notifications");
    }

    @Test
    public void alarmSoundFromRemoteFileWithPermissionGranted() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The permission is already held, so no dialog or request comes first. The served body is
        // saved as the file, and _data holds its path, so reading that path back must give the
        // page.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        page = "RIFF tone";
        select(add("Song", "/song.wav", AudioItem.Source.REMOTE), 3);

        assertSound(TYPE_ALARM, "Song", "Alarms");
        assertEquals(page, new String(Files.readAllBytes(Paths.get(sound(TYPE_ALARM).getAsString("_data"))), "UTF-8"));
    }

    @Test
    public void deniedPermissionsSetNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(false);
        select(0, 2);
        clickOk();
        // Back from the settings screen without the grant: no storage request follows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        allowWriteSettings(true);
        // Write settings are now allowed, so the storage request comes straight away. Denying it
        // leaves no default notification sound.
        select(0, 2);
        answer(2, false);
        assertNull(sound(TYPE_NOTIFICATION));
    }

    @Test
    public void refusesWithoutStorageForLiveStreamsAndRingtoneWithoutPhone() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Removed storage is refused even with the permission held.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, 3);
        assertEquals("No external storage to save the alarm sound on", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(add("Live", "/stream", AudioItem.Source.LIVE), 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // The item is captured while the phone type still allows it. Once the type is none, the
        // menu drops it, and selecting the old item is still refused with a toast.
        MenuItem ringtone = item(0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(item(0, 1));
        activity.onContextItemSelected(ringtone);
        assertEquals("A ringtone can't be set on a device without a phone", ShadowToast.getTextOfLatestToast());

        assertNull(sound(TYPE_ALARM));
        assertNull(sound(TYPE_NOTIFICATION));
        assertNull(sound(TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTrackDescription() {
        int remote = add("Song", "/song.mp3", AudioItem.Source.REMOTE);
        AudioItem song = ((PlaylistAdapter) list.getAdapter()).playlist.itemAt(remote);
        // Artist and year are set straight on the item. The shared text is "Listening to", then
        // the title, then the artist and year in parentheses, then the url.
        song.artist = "Ann";
        song.year = "2001";
        select(remote, 4);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Song (Ann, 2001) " + url("/song.mp3"), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
