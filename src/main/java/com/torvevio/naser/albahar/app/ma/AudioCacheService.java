/*
 * Keeps a map of audio items keyed by source URI, serves the AudioCache calls from it, and
 * coordinates three helper services: one that downloads files, one that saves the map and one that
 * loads it. Each helper reports back by broadcast. A receiver checks that broadcast against the
 * URI in the map, or against the file currently being saved or loaded, before it updates state and
 * re-broadcasts the result under the AudioCache action names. A load asked for while the same file
 * is being saved is parked in pendingFileName and started once the save ends. On destroy the
 * receivers are unregistered and the map is saved to the file it was last loaded from.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Optional listener set by setStatusListener; map status changes are first broadcast and then
     * forwarded here, and while it is null they are only broadcast.
     */
    private StatusListener statusListener;

    /**
     * Name of the file from the last successful load; onDestroy saves back to it, and while it is
     * empty that save does nothing because saveCache ignores empty names.
     */
    String loadedFileName = "";
    /**
     * A load requested for the file that is being saved at that moment; the saver receiver starts
     * it once that save reports SAVED, CANCELLED or ERROR.
     */
    String pendingFileName = "";

    private final Handler handler = new Handler();

    /**
     * Turns FileDownloader broadcasts into map state changes and, for DOWNLOADING and DOWNLOADED,
     * into matching AudioCache broadcasts; a broadcast with an empty URI, or for a URI the map
     * does not hold, is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH");
                        // The DOWNLOADING state is stored before the re-broadcast, so a receiver
                        // that queries the service on that broadcast already finds the item
                        // downloading.
                        cache.setItemState(fromUri, CacheItem.ItemState.DOWNLOADING);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", toPath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH");

                        // The item is marked cached and DOWNLOADED before the re-broadcast;
                        // downloadItem later relies on the cached flag to skip a new download.
                        cache.setItemCached(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        // The AUTOPLAY flag the downloader echoes back is passed through so the
                        // listener can decide to play; it is false when absent.
                        boolean autoplay = intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", false);

                        Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DOWNLOADED");
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
                        downloadedIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", toPath);
                        downloadedIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            } else if ("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // A cancelled download only updates the item state, and no AudioCache
                        // broadcast is sent here; listeners hear of it through the map's status
                        // change.
                        cache.setItemState(fromUri, CacheItem.ItemState.CANCELLED);
                    }
                }
            } else if ("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setItemState(fromUri, CacheItem.ItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the URI, as a failed
                        // delete is. Without one, a generic error with an empty FILE extra is sent
                        // instead.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILE", fromUri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty string once onDestroy has dropped the map.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Null before onCreate and after onDestroy; onCreate's null check keeps the receiver from
     * being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Only one save is tracked: savingFileName names it, and saver broadcasts for any other file
     * name are ignored.
     */
    private boolean saving = false;
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Only one load is tracked: loadingFileName names it, and loader broadcasts for any other file
     * name are ignored.
     */
    private boolean loading = false;
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map, is replaced by the map a load returns, and is null after onDestroy;
     * saveCache and the loader receiver cast it to AudioCacheMap, so it must hold one.
     */
    AudioCache cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    /**
     * For each saver outcome, re-broadcasts it, clears the save state and then starts any parked
     * load; the state is cleared first, because loadCache would otherwise see the same file still
     * saving and park it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                // Only the save currently tracked is acted on; example: after saveCache("a.dat")
                // then saveCache("b.dat"), savingFileName is "b.dat", so SAVED for "a.dat" is
                // ignored.
                if (fileName != null && fileName.equals(savingFileName)) {

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    // Example: during a save of "a.dat", loadCache("a.dat") parks "a.dat"; on
                    // SAVED, saving is already false, so this call starts the loader and clears
                    // the pending name itself.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName); // handle pending load
                        pendingFileName = "";
                    }
                }
            } else if ("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    broadcastCancelled(fileName);

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName); // handle pending load
                        pendingFileName = "";
                    }
                }
            } else if ("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The generic error carries an empty FILE extra and no message, so receivers
                    // cannot tell which file failed to save.
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName); // handle pending load
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes for the file being loaded; a successful load swaps in the received
     * map, and every outcome clears the load state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The received map replaces the current one wholesale, so item states held
                    // only in the previous map are dropped.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.torvevio.naser.albahar.app.ma.extra.AUDIO_CACHE");

                    // A parked request for this same file is cleared, as the file has now been
                    // loaded.
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";

                    // The forwarding listener from onCreate belongs to the previous map, so the
                    // same forwarding is attached to the new one; without it, status changes of
                    // loaded items would be neither broadcast nor passed to statusListener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheItem.ItemState state) {
                            broadcastStatusChange(fromUri, state);
                            if (statusListener != null)
                                statusListener.onStatusChanged(fromUri, state);
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    // The load state is cleared only after LOADED has been broadcast.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Hands the current map, as a parcelable extra, to AudioCacheSaver together with the target
     * name; nothing happens for an empty name, a null map, or a name that is already being saved.
     * savingFileName is cleared only by the saver receiver, so a second save of the same file
     * before the first reports is dropped.
     */
    final void saveCache(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);
                    saving = true;
                    savingFileName = fileName;
                    startService(intent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the named file unless that file is being saved or is already
     * loading; a load of a different file runs at once, even while a save is in flight.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                // A load of the file being saved waits for that save to end, so it never reads a
                // half-written file. Same rule as saveCache: a repeat request for the file already
                // loading is ignored.
                if (saving && fileName.equals(savingFileName)) {
                    pendingFileName = fileName;
                } else if (!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(intent);

                    // A request that had been parked for this file is now under way, so it must
                    // not be started a second time when the save ends.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new LocalBinder holding this service, so bound clients call its methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // The map is replaced when it is null or the AudioCacheMap.NONE placeholder, so the
        // setters below always have a map to work on.
        if (cache == null || cache == AudioCacheMap.NONE) {
            cache = new AudioCacheMap();
        }

        // Every status change in the map is broadcast as STATUS_CHANGE and then passed to
        // statusListener when one is set.
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.ItemState state) {
                broadcastStatusChange(fromUri, state);
                if (statusListener != null)
                    statusListener.onStatusChanged(fromUri, state);
            }
        });

        // Each receiver is created and registered only when its field is null, so a second
        // onCreate on the same instance does not register duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // The save state is reset when the saver receiver registers, so no stale name
                // blocks or matches a save.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                // The load state is reset when the loader receiver registers, for the same reason.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later, receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps do not reach them; older versions use the plain overload, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Maps each start action onto the matching method. Save and load fall back to the default
     * cache file name when FILENAME is missing or empty. START_NOT_STICKY keeps the system from
     * restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START and SET_ITEM do nothing here; starting the service with them only runs onCreate
        // when the service is not yet running.
        if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.START".equals(action)) {

            // no-op

        } else if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.SAVE_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.torvevio.naser.albahar.app.ma_cache.dat";
            }

            saveCache(fileName);

        } else if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.LOAD_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.torvevio.naser.albahar.app.ma_cache.dat";
            }

            loadCache(fileName);

        } else if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.SET_ITEM".equals(action)) {

            // no-op

        } else if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.DOWNLOAD".equals(action)) {

            // OVERWRITE and AUTOPLAY default to false, so a plain DOWNLOAD reuses a cached file
            // that still exists.
            String fromUri  = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.OVERWRITE", false);
            boolean autoplay  = intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", false);

            downloadItem(fromUri, overwrite, autoplay);

        } else if ("com.torvevio.naser.albahar.app.ma.AudioCache.action.DELETE".equals(action)) {

            String fromUri  = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");

            deleteItem(fromUri);

        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The steps run in a fixed order. The receivers go first, so replies are no longer handled.
     * The save comes next, because it reads the map, which is nulled after it. The listener is
     * cleared before the map is dropped, so the map no longer calls back into this service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null) {
            cache.setStatusListener(null);
        }

        // set to null
        cache = null;
    }

    /**
     * The state travels as its enum name, for example "DOWNLOADING", under STATUS, with the URI
     * under FILE; receivers can rebuild the state with valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.ItemState status) {

        Intent intent = new Intent();
        intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.STATUS", status.name());
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty and no ERROR_MESSAGE is set, which is how receivers can tell this
     * generic error from a download or delete error that names the item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Puts its argument under FILENAME; the saver and loader receivers pass the cache file name
     * that was cancelled.
     */
    final void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fromUri);

        sendBroadcast(intent);
    }

    /**
     * This and the accessors below delegate to whichever map is current, which changes after a
     * load, and return false, NONE, an empty string or CacheItem.none() once onDestroy has nulled
     * it; the setters then do nothing.
     */
    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final CacheItem.ItemState getItemState(String fromUri) {
        if (cache != null) {
            return cache.getItemState(fromUri);
        }
        return CacheItem.ItemState.NONE;
    }

    @Override
    public final String getItemPath(String fromUri) {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.ItemState state) {
        if (cache != null) {
            cache.setItemState(fromUri, state);
        }
    }

    @Override
    public final void setItemCached(String fromUri, boolean isCached) {
        if (cache != null) {
            cache.setItemCached(fromUri, isCached);
        }
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }

    @Override
    public final String generatePath(String fromUri) {
        if (cache != null) {
            return cache.generatePath(fromUri);
        }
        return "";
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setItemProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStateWithProgress(String fromUri,
                                               int progress,
                                               CacheItem.ItemState state) {
        if (cache != null) {
            cache.setItemStateWithProgress(fromUri, progress, state);
        }
    }

    @Override
    public final void setItemPath(String fromUri, String toPath) {
        if (cache != null) {
            cache.setItemPath(fromUri, toPath);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.none();
    }

    /**
     * Returns true when it reports a cached file or starts a download, and false for a null map,
     * an empty URI or no network. Example: with overwrite false, an item marked cached whose file
     * still exists becomes READY and ALREADY_IN_CACHE is sent. If that file is gone, the method
     * falls through to a new download.
     */
    public final boolean downloadItem(String fromUri,
                                      boolean overwrite,
                                      boolean autoplay) {
        if (cache != null) {

            if (fromUri != null && fromUri.length() > 0) {

                if (!overwrite && cache.isCached(fromUri)) {
                    // item already cached: report it instead of downloading again
                    String toPath = cache.getItemPath(fromUri);
                    boolean path_ready = new File(toPath).exists();

                    if (path_ready) {
                        cache.setItemState(fromUri, CacheItem.ItemState.READY);

                        Intent intent = new Intent();
                        intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
                        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", toPath);
                        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }

                // Without a network, the item state is left unchanged and false is returned.
                if (NetworkUtils.isNetworkAvailable()) {
                    // The item is set to QUEUED at once; the downloader's DOWNLOADING, DOWNLOADED,
                    // CANCELLED or ERROR broadcasts move it on through FileDownloaderReceiver.
                    cache.setItemState(fromUri, CacheItem.ItemState.QUEUED);

                    // ensure cache directory can be used
                    new File(cache.getCacheDirectory()).mkdirs();

                    // The generated path is stored in the map before the downloader starts, so the
                    // TO_PATH it is given, read back from the map, matches what later lookups
                    // return.
                    String toPath = cache.generatePath(fromUri);
                    cache.setItemPath(fromUri, toPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", cache.getItemPath(fromUri));
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptables = new ArrayList<String>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.torvevio.naser.albahar.app.ma.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    startService(intent);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true for any cached item, whether or not a delete was started, and false when the
     * map is null, the URI is empty, no network is available or the item is not cached. A cached
     * item with an empty path returns true without any change.
     */
    public final boolean deleteItem(String fromUri) {
        if (cache != null &&
            fromUri != null && fromUri.length() > 0 &&
            NetworkUtils.isNetworkAvailable()) {

            if (cache.isCached(fromUri)) {

                final String path = cache.getItemPath(fromUri);

                if (path != null && path.length() > 0) {

                    // An existing file is deleted by DeleteTask, and the result arrives later
                    // through the callback. A missing file is marked not cached and READY on the
                    // spot, and no DELETED broadcast is sent.
                    if (new File(path).exists()) {

                        (new DeleteTask(new DeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean isDeleted) {
                                // On success the item stays in the map as not cached and READY, so
                                // it can be downloaded again. The service's own setters are used, as
                                // the map is gone once the service is destroyed.
                                if (isDeleted) {
                                    setItemCached(fromUri, false);
                                    setItemState(fromUri, CacheItem.ItemState.READY);

                                    Intent intent = new Intent();
                                    intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", path);
                                    sendBroadcast(intent);
                                } else {
                                    // The failure message comes from a string resource with the
                                    // path formatted into it, and it is sent as an ERROR with the
                                    // item URI under FILE.
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);

                                    Intent intent = new Intent();
                                    intent.setAction("com.torvevio.naser.albahar.app.ma.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILE", fromUri);
                                    sendBroadcast(intent);
                                }
                            }
                        })).execute(path);

                        return true;
                    } else {
                        // file no longer exists: mark the item as not cached
                        cache.setItemCached(fromUri, false);
                        cache.setItemState(fromUri, CacheItem.ItemState.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }
}
