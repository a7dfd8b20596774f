/*
 * Copies one item per intent on the IntentService worker thread and makes the copy the default
 * sound of the requested type. Before Android 10 the bytes go to a public file, which is
 * registered with the media store afterwards. From Android 10 on, the media store entry is
 * inserted first and the bytes are written through its URI. One broadcast always ends the request,
 * and its action names the result.
 */
package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM (an asset of AUDIO_FOLDER, or a remote file) to the external storage folder of
 * its RINGTONE_TYPE, registers the copy with the media store and makes it the default sound of
 * that type. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        AudioItem item = intent.getParcelableExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and is switched only once a default has actually been set.
        String result = "com.torvevio.naser.albahar.app.ma.SetRingtoneService.ERROR";

        // Null items, items without a URL and live sources go straight to the ERROR broadcast.
        if (item != null && item.url != null && !item.source.isLive()) {
            try {
                // Any type other than alarm or notification, for example TYPE_ALL, goes to the
                // Ringtones folder.
                String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                        type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                                Environment.DIRECTORY_RINGTONES);
                // The copy keeps the URL's last path segment as its name: "sounds/b.mp3" gives
                // "b.mp3".
                String name = Uri.parse(item.url).getLastPathSegment();
                String path = item.url;

                if (item.isAsset() && folder != null && folder.length() > 0) {
                    // Asset paths are relative to the folder: folder "tones" and URL "b.mp3" open
                    // "tones/b.mp3". An empty or missing folder leaves the URL itself as the asset
                    // path.
                    path = folder + "/" + path;
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // At most one of the three flags is true; for a type other than the three, all are
                // false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                File target = null;
                Uri uri = null;

                // From Android 10 on, the media store refuses file paths: it makes the file in the
                // type's folder itself and the copy is written through it.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                    target.getParentFile().mkdirs();
                }

                // On Android 10 and up, a null from insert skips the copy, and uri stays null, so
                // the result stays ERROR.
                if (target != null || uri != null) {
                    // Assets are opened by their folder path and remote files by a plain URL
                    // stream. Both streams close when the copy ends or fails.
                    try (InputStream in = (item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream());
                            OutputStream out = (target != null ? new FileOutputStream(target) :
                                    getContentResolver().openOutputStream(uri))) {
                        byte[] buffer = new byte[8192];
                        int count;

                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    }
                }

                if (target != null) {
                    // Before Android 10 the entry is made only after the whole file is written,
                    // and the media store is pointed at the file by its path.
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }

                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match, and setPackage keeps the
        // broadcast inside this app.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(broadcast);
    }
}
