package com.torvevio.naser.albahar.app.ma;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure in a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio247976$19 implements Runnable {
   final Audio247976 audio;

   Audio247976$19(Audio247976 a) {
      this.audio = a;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
