/*
 * An IntentService handles one intent at a time on a worker thread, while onStartCommand runs on
 * the main thread as each intent arrives. Cancels are recorded there at once in cancelledUris, and
 * the worker reads that set between reads of the body. Each download is written to a .part file
 * that is renamed to the target only when complete. Every outcome is sent as a broadcast that
 * carries FROM_URI and is limited to this app's package.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR as broadcasts. A CANCEL for a URI stops its running download or
 * drops its queued one.
 */
public class FileDownloader extends IntentService {

    /**
     * URIs cancelled from the main thread while the worker thread downloads.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recording the cancel here, before super queues the intent, lets it reach a download that
        // is running or still queued. The same intent later reaches onHandleIntent, which takes
        // the URI out of the set again.
        if (intent != null && "com.torvevio.naser.albahar.app.ma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");

            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fromUri = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI");

        if ("com.torvevio.naser.albahar.app.ma.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.torvevio.naser.albahar.app.ma.extra.OVERWRITE", false);

        // A missing TO_PATH is reported with its URI; a missing FROM_URI gives an ERROR broadcast
        // whose FROM_URI is null.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, "Nothing to download");
            return;
        }

        File target = new File(toPath);

        // Without OVERWRITE an existing file is the download.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Bytes go to toPath plus .part (song.mp3 becomes song.mp3.part), so the target path is
        // written only by the final rename.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;

        try {
            // DOWNLOADING is sent before the connection opens, so it also goes out for a request
            // that then fails.
            Intent downloading = broadcastIntent("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode sends the request. Any code but 200 is an ERROR, other 2xx codes
            // such as 206 included, and the return still passes through finally, which
            // disconnects.
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                return;
            }

            // The media type alone counts: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> unacceptables = intent.getStringArrayListExtra(
                    "com.torvevio.naser.albahar.app.ma.extra.UNACCEPTABLE_MIME_TYPES");

            // The media type is lowercased before the lookup, so list entries must be lowercase:
            // "Text/HTML; charset=utf-8" becomes "text/html". With no Content-Type header or no
            // list, no type is refused.
            if (type != null && unacceptables != null &&
                    unacceptables.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(fromUri, "Unacceptable type " + type + " for " + fromUri);
                return;
            }

            // The mkdirs result isn't checked; if the folder can't be made, opening the .part file
            // throws and the IOException branch reports it.
            File folder = target.getParentFile();

            if (folder != null) {
                folder.mkdirs();
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    // The cancel is checked after each read and before that chunk is written, so
                    // at most one more 8192-byte buffer is read after a cancel. A URI cancelled
                    // while its download was still queued stays in the set until its own CANCEL
                    // intent is handled, which comes after this download, so such a download stops
                    // at its first buffer.
                    if (cancelledUris.contains(fromUri)) {
                        break;
                    }

                    out.write(buffer, 0, count);
                }
            }

            // Checked again after the loop, so a cancel that arrives after the last read also
            // discards the file; the URI stays in the set either way.
            if (cancelledUris.contains(fromUri)) {
                part.delete();
                sendBroadcast(broadcastIntent("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.CANCELLED", fromUri));
            } else if (part.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                broadcastError(fromUri, "Unable to save " + toPath);
            }
        } catch (IOException e) {
            // An IOException from connecting, reading or writing discards the partial file and
            // sends its toString as ERROR_MESSAGE.
            part.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.TO_PATH", toPath);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = broadcastIntent("com.torvevio.naser.albahar.app.ma.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String action, String fromUri) {
        Intent intent = new Intent(action);
        // An intent with a category matches only receiver filters that declare that category, so
        // receivers must list DEFAULT; setPackage keeps the broadcast inside this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.torvevio.naser.albahar.app.ma.extra.FROM_URI", fromUri);
        return intent;
    }
}
