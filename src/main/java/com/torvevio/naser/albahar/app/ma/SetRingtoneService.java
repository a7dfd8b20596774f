package com.torvevio.naser.albahar.app.ma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        String result = "com.torvevio.naser.albahar.app.ma.SetRingtoneService.ERROR";

        if (item != null && item.url != null && !item.source.isLive()) {
            try {
                String directory = (type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                        type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                                Environment.DIRECTORY_RINGTONES);
                File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                        Uri.parse(item.url).getLastPathSegment());
                target.getParentFile().mkdirs();
                String path = item.url;

                if (item.isAsset() && folder != null && folder.length() > 0) {
                    path = folder + "/" + path;
                }

                try (InputStream in = (item.isAsset() ? getAssets().open(path) : new URL(item.url).openStream());
                        OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int count;

                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);

                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.torvevio.naser.albahar.app.ma.SetRingtoneService.RINGTONE_TYPE", type);
        sendBroadcast(broadcast);
    }
}
