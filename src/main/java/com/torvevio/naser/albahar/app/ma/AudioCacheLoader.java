/*
 * Background IntentService that turns a load request into a broadcast. It takes the file name from
 * the FILENAME extra and reads the serialized map with AudioCacheMap.read from the app's private
 * files. It then announces LOADED with the map, or ERROR without it, echoing the file name so the
 * receiver can tell which request finished.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map from the app's file FILENAME and reports it as LOADED (AUDIO_CACHE), or
 * ERROR. A file that does not exist yet loads as an empty map, so the first save has a file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String fileName = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME");
        AudioCacheMap cache = null;

        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                cache = AudioCacheMap.read(in);
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(cache != null ?
                "com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.LOADED" :
                "com.torvevio.naser.albahar.app.ma.AudioCacheLoader.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to this app's own receivers.
        result.setPackage(getPackageName());
        result.putExtra("com.torvevio.naser.albahar.app.ma.extra.FILENAME", fileName);

        if (cache != null) {
            result.putExtra("com.torvevio.naser.albahar.app.ma.extra.AUDIO_CACHE", cache);
        }

        sendBroadcast(result);
    }
}
