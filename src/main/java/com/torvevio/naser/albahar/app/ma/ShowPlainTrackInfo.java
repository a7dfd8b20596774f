/*
 * Runnable that moves the Audio247976 screen from dialog 3 to dialog 2, filling the track info
 * fields from the AudioItem it was built with.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * Fallback that shows only the item's title and description, leaving every other field blank.
 * Unlike the track info callback, refreshTrackInfoDialog runs here before the fields are set.
 */
final class ShowPlainTrackInfo implements Runnable {
   final Audio247976 audio;
   final AudioItem item;

   ShowPlainTrackInfo(Audio247976 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackState();
      this.audio.refreshTrackInfoDialog();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Copies the fields just set into the views before dialog 2 is shown.
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
