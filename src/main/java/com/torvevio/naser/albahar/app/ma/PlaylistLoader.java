/*
 * Fetches the statistics page that sits beside a stream on the same server, reads the whole body
 * as UTF-8 and hands it to LoadedPlaylist.parse. Each load call ends in one callback, onLoaded or
 * onError. That callback is made before the connection is closed in the finally block.
 */
package com.torvevio.naser.albahar.app.ma;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a live stream's statistics from its server's 7.html page, on the calling thread.
 */
public class PlaylistLoader {

    /**
     * onError gets the stream URL whose statistics failed and an error code: -1 a page that is not
     * a 7.html page, -2 no answer from the server, -3 an HTTP error status.
     */
    public interface PlaylistCallback {
        void onLoaded(LoadedPlaylist playlist);

        void onError(String response, int errorCode);
    }

    private final PlaylistCallback callback;

    public PlaylistLoader(PlaylistCallback callback) {
        this.callback = callback;
    }

    /**
     * The statistics page sits at the root of the stream's server: "http://host:8000/stream"
     * gives "http://host:8000/7.html".
     */
    public void load(String streamUrl) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(streamUrl);
            // The absolute path "/7.html" replaces the stream's whole path but keeps the stream
            // URL's scheme, host and port.
            connection = (HttpURLConnection) new URL(url, "/7.html").openConnection();
            // Statistics pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            // Any status other than 200, even another 2xx code, goes to onError with -3 before any
            // body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                callback.onError(streamUrl, -3);
                return;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            }

            // The whole body is buffered first, so parse always receives the complete page rather
            // than a partial read.
            LoadedPlaylist playlist = LoadedPlaylist.parse(body.toString("UTF-8"));

            if (playlist != null) {
                callback.onLoaded(playlist);
            } else {
                callback.onError(streamUrl, -1);
            }
        } catch (IOException e) {
            // Also covers a malformed stream URL, since MalformedURLException is an IOException,
            // and failures in getResponseCode or while reading the body.
            callback.onError(streamUrl, -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
