/*
 * Drives the cache end to end through the real screen and services. setUp starts a local HTTP
 * server and opens the Audio247976 screen through Host. Each test then acts as the app would,
 * through a context menu entry, a service intent or a direct call on the cache service. Queued
 * service starts run with host.run, or one at a time with host.startNext. The outcome is read from
 * the cache service's state, the files on disk and the broadcasts the app sent.
 */
package com.torvevio.naser.albahar.app.ma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.torvevio.naser.albahar.app.ma.CacheItem.ItemState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache: download, download and play, already cached, delete, save and load,
 * cancel, then the rules they rest on. Tracks come from an HTTP server on the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the cache uses, for example X +
     * "AudioCache.broadcast.SAVED".
     */
    private static final String X = "com.torvevio.naser.albahar.app.ma.";
    /**
     * Every response body is this array, 3000 bytes long.
     */
    private final byte[] audio = new byte[3000];
    /**
     * Counted down by the server once a /slow request has sent its first 100 bytes.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds /slow responses until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Accept header of the last request. It is written on the server's thread, hence volatile,
     * and stays null if no request came.
     */
    private volatile String accept;
    private HttpServer server;
    private Host host;
    private Audio247976 activity;

    /** Serves every path as audio, *.html as a web page; /slow* holds the rest until released. */
    @Before
    public void setUp() throws IOException {
        audio[0] = 'I';
        // Port 0 takes any free port; remote() reads the actual one from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, and the body goes out in two writes: 100
            // bytes, flushed so the client receives them, and then the rest.
            exchange.sendResponseHeaders(200, audio.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 100);
                out.flush();

                if (path.startsWith("/slow")) {
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }

                out.write(audio, 100, audio.length - 100);
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        // Every test sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = host.open();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a handler still waiting on a /slow response does not hold
        // the server for up to 10 seconds.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadCachesTheTrack() throws IOException {
        AudioItem item = remote("/a.mp3");
        // Group 12 is the plain download entry of the row's menu.
        pick(12, item);
        host.run();

        assertEquals(ItemState.DOWNLOADED, host.cacheService.getItemState(item.url));
        assertTrue(host.cacheService.isCached(item.url));
        assertNotNull(sent("DOWNLOADED"));
        assertEquals("audio/*", accept);
        // The cached file holds all 3000 bytes, so both writes of the response arrived.
        assertArrayEquals(audio, Files.readAllBytes(new File(host.cacheService.getItemPath(item.url)).toPath()));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        AudioItem item = remote("/b.mp3");
        // Group 11 downloads the track and then plays it.
        pick(11, item);
        host.run();

        assertTrue(host.cacheService.isCached(item.url));
        // The very item in the playlist is current, and isStreaming being false shows it plays
        // from the file rather than the URL.
        assertSame(item, host.audioService.getCurrentItem());
        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
    }

    /** The screen's DOWNLOAD intent for a track whose file is in the cache plays it at once. */
    @Test
    public void downloadOfACachedTrackReportsItAlreadyInCache() throws IOException {
        AudioItem item = remote("/c.mp3");
        File file = cachedFile(item);
        host.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", item.url).putExtra(X + "extra.AUTOPLAY", true));
        host.run();

        assertEquals(file.getPath(), sent("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(ItemState.READY, host.cacheService.getItemState(item.url));
        // No request reached the server, since Accept was never set.
        assertNull(accept);
        assertSame(item, host.audioService.getCurrentItem());
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws IOException {
        AudioItem item = remote("/d.mp3");
        File file = cachedFile(item);
        // Group 19 is delete.
        pick(19, item);
        host.run();

        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(item.url));
        assertNotNull(sent("DELETED"));
    }

    /** A DOWNLOAD that asks to overwrite fetches the track again over the cached file. */
    @Test
    public void downloadWithOverwriteReplacesTheCachedFile() throws IOException {
        AudioItem item = remote("/o.mp3");
        File file = cachedFile(item);
        // The file now holds three bytes, so a 3000-byte result proves the track was fetched
        // again.
        Files.write(file.toPath(), new byte[] {'o', 'l', 'd'});
        host.app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", item.url).putExtra(X + "extra.OVERWRITE", true));
        host.run();

        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
    }

    /** A delete that ends after the service is destroyed still reports the file gone. */
    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsReported() throws IOException {
        AudioItem item = remote("/x.mp3");
        File file = cachedFile(item);
        pick(19, item);
        // onDestroy runs before any queued work is stepped, and only the main looper is drained
        // afterwards.
        host.cacheService.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertNotNull(sent("DELETED"));
    }

    /** The map saved to a file comes back whole, and its items report their changes again. */
    @Test
    public void saveThenLoadRestoresTheMap() {
        String url = "http://127.0.0.1/e.mp3";
        host.cacheService.setItemPath(url, "/e.mp3");
        host.cacheService.setItemCached(url, true);
        host.cacheService.setItemStateWithProgress(url, 42, ItemState.PAUSED);
        cacheIntent("SAVE_CACHE", "e.dat");
        // The flag is cleared between the save and the load, so cached coming back true proves the
        // load read the file.
        host.cacheService.setItemCached(url, false);
        cacheIntent("LOAD_CACHE", "e.dat");

        assertNotNull(sent("SAVED"));
        assertEquals("e.dat", sent("LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("e.dat", host.cacheService.loadedFileName);
        CacheItem item = host.cacheService.getItem(url);
        assertEquals("/e.mp3", item.path);
        assertTrue(item.cached);
        assertEquals(ItemState.PAUSED, item.state);
        assertEquals(42, item.progress);
        host.cacheService.setItemState(url, ItemState.STOPPED);
        assertEquals("STOPPED", sent("STATUS_CHANGE").getStringExtra(X + "extra.STATUS"));
    }

    /** Cancel (group 13) reaches the downloader while the server still holds the rest. */
    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        AudioItem item = remote("/slow.mp3");
        pick(12, item);
        // Starts the queued download, and the test then waits until the server has sent the first
        // 100 bytes.
        host.startNext();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        pick(13, item);
        host.startNext();
        // The server is released only after the cancel has started, so the cancel meets a download
        // still in progress.
        release.countDown();
        host.run();

        assertEquals(ItemState.CANCELLED, host.cacheService.getItemState(item.url));
        assertFalse(host.cacheService.isCached(item.url));
        assertFalse(new File(host.cacheService.getItemPath(item.url)).exists());
        // Neither the finished file nor its .part file may be left behind.
        assertFalse(new File(host.cacheService.getItemPath(item.url) + ".part").exists());
    }

    /** Without a connected network nothing starts; a web page in place of audio is an error. */
    @Test
    public void downloadIsRefusedWithoutNetworkOrForAWebPage() {
        AudioItem item = remote("/f.html");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // The active network is marked disconnected before downloadItem is called.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(false);

        assertFalse(host.cacheService.downloadItem(item.url, false, false));
        assertEquals(ItemState.NONE, host.cacheService.getItemState(item.url));
        // No service start was queued.
        assertNull(shadowOf(host.app).peekNextStartedService());

        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(true);
        // The server answers .html paths with text/html but the same 3000 bytes, so only the
        // content type makes this download fail.
        assertTrue(host.cacheService.downloadItem(item.url, false, false));
        host.run();

        assertEquals(ItemState.ERROR, host.cacheService.getItemState(item.url));
        assertNotNull(sent("ERROR"));
        assertFalse(host.cacheService.isCached(item.url));
        assertFalse(new File(host.cacheService.getItemPath(item.url)).exists());
    }

    /**
     * A track listed as cached whose file is gone is downloaded again, not reported in the cache,
     * and the screen's CacheSyncTask marks it not cached when the cache connects.
     */
    @Test
    public void aCachedTrackWhoseFileIsGoneIsDownloadedAgain() throws IOException {
        AudioItem gone = remote("/g.mp3");
        AudioItem kept = remote("/h.mp3");
        // The file is created and listed as cached, then removed, so the cache lists a track whose
        // file is gone.
        assertTrue(cachedFile(gone).delete());
        cachedFile(kept);

        assertTrue(host.cacheService.downloadItem(gone.url, false, false));
        // QUEUED rather than ALREADY_IN_CACHE: the file on disk is checked, not only the cached
        // flag.
        assertEquals(ItemState.QUEUED, host.cacheService.getItemState(gone.url));
        assertNull(sent("ALREADY_IN_CACHE"));
        reconnect();
        assertFalse(host.cacheService.isCached(gone.url));
        assertTrue(host.cacheService.isCached(kept.url));

        host.run();
        assertEquals(ItemState.DOWNLOADED, host.cacheService.getItemState(gone.url));
        assertTrue(new File(host.cacheService.getItemPath(gone.url)).exists());
    }

    /** A load of the file still being saved waits for that save, then reads what it wrote. */
    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() {
        String url = "http://127.0.0.1/w.mp3";
        host.cacheService.setItemCached(url, true);
        for (String action : new String[] {"SAVE_CACHE", "LOAD_CACHE"}) {
            host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                    .putExtra(X + "extra.FILENAME", "w.dat"));
        }
        // These two steps start the save and then the load before either has finished.
        host.startNext();
        host.startNext();

        // The load waits under pendingFileName while the save of the same file runs.
        assertEquals("w.dat", host.cacheService.pendingFileName);
        host.run();
        assertEquals("w.dat", host.cacheService.loadedFileName);
        assertTrue(host.cacheService.isCached(url));
    }

    /** The screen finds another cache file open: it is saved first, then the screen's loads. */
    @Test
    public void theScreensCacheFileLoadsOnceTheOpenOneIsSaved() {
        // Acts as if another cache file were open and held an item that the screen's file lacks.
        host.cacheService.loadedFileName = "other.dat";
        host.cacheService.setItemCached("http://127.0.0.1/i.mp3", true);
        // Reconnecting makes the screen ask for its own file, Audio247976_cache.dat, which has to
        // wait until other.dat is saved.
        reconnect();

        assertEquals("Audio247976_cache.dat", host.cacheService.pendingFileName);
        // Until the save ends, the other file's items stay in memory.
        assertTrue(host.cacheService.isCached("http://127.0.0.1/i.mp3"));
        host.run();

        assertEquals("other.dat", sent("SAVED").getStringExtra(X + "extra.FILENAME"));
        assertEquals("Audio247976_cache.dat", host.cacheService.loadedFileName);
        assertEquals("", host.cacheService.pendingFileName);
        // The screen's file never held this item, so after the load the item is gone from memory.
        assertFalse(host.cacheService.hasItem("http://127.0.0.1/i.mp3"));
    }

    /** Leaves the screen and comes back to it: it binds the cache service again. */
    private void reconnect() {
        // Pausing, stopping, restarting and resuming the screen unbinds the cache service and
        // binds it again; idling the main looper delivers the connection callbacks.
        host.controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioItem remote(String path) {
        // The URL uses the server's actual port, and the item joins the screen's playlist so that
        // its row and menu exist.
        AudioItem item = new AudioItem(path, "http://127.0.0.1:" + server.getAddress().getPort() + path, path,
                AudioItem.Source.REMOTE);
        playlist().items.add(item);
        return item;
    }

    /** The screen's playlist, as its list shows it. */
    private Playlist playlist() {
        // Reads the package-private playlist field of the list's adapter.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** Puts the track's file into the cache folder and lists it as cached. */
    private File cachedFile(AudioItem item) throws IOException {
        // generatePath gives the cache file's location for the URL, whose folder may not exist
        // yet.
        File file = new File(host.cacheService.generatePath(item.url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), audio);
        host.cacheService.setItemPath(item.url, file.getPath());
        host.cacheService.setItemCached(item.url, true);
        return file;
    }

    /** Long-press menu of the item's row, then the entry of the given group. */
    private void pick(int group, AudioItem item) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The item's index in the playlist is passed as the row position, as a long press on that
        // row would report it.
        activity.onCreateContextMenu(menu, playlist().items.indexOf(item));

        for (int i = 0; i < menu.size(); i++) {
            // The first entry with that group id is selected, and the test fails if the menu has
            // none.
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                return;
            }
        }

        fail("No menu entry of group " + group);
    }

    private void cacheIntent(String action, String fileName) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", fileName));
        // Each cache intent runs to completion before the caller goes on.
        host.run();
    }

    /** The last AudioCache broadcast of that name, or null. */
    private Intent sent(String name) {
        Intent found = null;

        // Broadcasts pile up over a test, so the last match wins: after several status changes,
        // the newest one is returned.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((X + "AudioCache.broadcast." + name).equals(intent.getAction())) {
                found = intent;
            }
        }

        return found;
    }
}
