/*
 * When a file track's tags arrive, fills the Audio247976 track info fields from the AudioItem and
 * the tags, then shows dialog 2 after removing dialog 3.
 */
package com.torvevio.naser.albahar.app.ma;

/**
 * Replaces all track info fields before the views are updated and dialog 2 is shown. A null
 * trackInfo blanks artist, album and year so values from an earlier track are not displayed.
 */
final class FileTrackInfoCallback implements TrackInfoCallback {
   final Audio247976 audio;
   final AudioItem item;

   FileTrackInfoCallback(Audio247976 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.resetTrackState();
      // Title and description always come from the item whatever the tags say, and shoutcast is
      // always blanked for a file track.
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         // A tag the file lacks can arrive here as null, unlike the empty strings of the branch
         // without tags.
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // The fields must be set before this call and before showDialog, or the views show old
      // values.
      this.audio.updateTrackInfoViews();
      this.audio.showingTrackInfo = true;
      this.audio.refreshTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
