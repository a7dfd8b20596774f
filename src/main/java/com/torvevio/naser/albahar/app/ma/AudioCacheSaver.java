/*
 * IntentService counterpart of AudioCacheLoader. It takes the map from the AUDIO_CACHE extra,
 * which arrives through AudioCacheMap's Parcel creator, writes it with AudioCacheMap.write into
 * the app's private file FILENAME, and broadcasts the outcome with the file name echoed.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app's file FILENAME and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.torvevio.naser.albahar.app.ma.extra.AUDIO_CACHE");
        // The result stays ERROR unless the write completes, so a missing file name, a missing map
        // or an I/O failure all report ERROR.
        String action = "com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.ERROR";

        if (fileName != null && fileName.length() > 0 && cache != null) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.write(out);
                action = "com.torvevio.naser.albahar.app.ma.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
