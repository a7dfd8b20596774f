/*
 * Its doInBackground feeds the first given AssetFileDescriptor's file descriptor, offset and
 * length to a MediaMetadataRetriever and returns what readTags makes of it.
 */
package com.torvevio.naser.albahar.app.ma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track; the result is a TrackInfo, or null on failure.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        // The descriptor is closed on every path, and a failure to open or read it, runtime ones
        // included, yields null.
        try (AssetFileDescriptor afd = files[0]) {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
