/*
 * Connects a LiveInfoTask result to Audio247976 for one AudioItem.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * Passes a loaded playlist on to showTrackInfo. Only error codes -3 and -1 keep the response in
 * lastBadHtml; any other error is ignored.
 */
final class LiveTrackInfoCallback implements PlaylistLoader.PlaylistCallback {
   final Audio247976 audio;
   final AudioItem item;

   LiveTrackInfoCallback(Audio247976 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadedPlaylist pl) {
      this.audio.showTrackInfo(this.item, pl);
   }

   @Override
   public final void onError(String response, int errorCode) {
      // Other codes leave any earlier lastBadHtml in place; the empty result that follows still
      // opens the track info.
      if (errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = response;
      }
   }
}
