/*
 * Subclasses supply doInBackground, and onPostExecute passes its result to the callback, which may
 * be null for subclasses that report another way. readTags is a shared helper that reads three
 * tags from a retriever that already has its data source and always releases it.
 */
package com.torvevio.naser.albahar.app.ma;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's info off the main thread and hands the result to its Callback on the main
 * thread, unless the task was cancelled.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Callback {
        void onResult(Object result);
    }

    private final Callback callback;

    protected InfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * The artist, album and year tags of the retriever's track; null when they can't be read.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata returns null for a tag the file lacks, so a TrackInfo can hold null
            // fields; only a RuntimeException turns the whole result into null.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The finally block releases the retriever on both paths, so a caller can't use it
            // after this call; release may declare IOException, so both kinds are caught.
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException e) {
                // nothing left to free
            }
        }
    }
}
