package com.torvevio.naser.albahar.app.ma;

/**
 * Passes a loaded playlist on to showTrackInfo. Only error codes -3 and -1 keep the response in
 * lastBadHtml; any other error is ignored.
 */
final class Audio247976$16 implements PlaylistLoader.PlaylistCallback {
   final Audio247976 audio;
   final AudioItem item;

   Audio247976$16(Audio247976 a, AudioItem i) {
      this.audio = a;
      this.item = i;
   }

   @Override
   public final void onLoaded(LoadedPlaylist pl) {
      this.audio.showTrackInfo(this.item, pl);
   }

   @Override
   public final void onError(String response, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = response;
      }
   }
}
