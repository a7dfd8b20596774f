/*
 * Holds the Audio247976 screen it acts on, which owns the dialog and is also the toast's context;
 * it is meant to run on that screen's UI thread.
 */
package com.torvevio.naser.albahar.app.ma;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast.
 */
final class ReportTrackInfoFailure implements Runnable {
   final Audio247976 audio;

   ReportTrackInfoFailure(Audio247976 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
