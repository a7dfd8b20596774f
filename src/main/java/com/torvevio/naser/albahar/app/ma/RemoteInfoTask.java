/*
 * Background task that points a MediaMetadataRetriever at the first URL given and returns whatever
 * readTags makes of it.
 */
package com.torvevio.naser.albahar.app.ma;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; the result is a TrackInfo, or null on failure.
 */
public class RemoteInfoTask extends InfoTask<String> {

    public RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only urls[0] is read, and the empty header map adds no request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Failures while opening or reading the source arrive as RuntimeExceptions and become
            // a null result.
            return null;
        }
    }
}
