/*
 * Fills the outer object's track-info fields from the AudioItem plus the TrackInfo it receives,
 * then removes dialog 3 and shows dialog 2.
 */
package com.valdelio.lgushintagisulofln;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1604368293_6c2133c2dd outer;
  
  final AudioItem item;
  
  TrackInfoCallback(Audioplayer_1604368293_6c2133c2dd outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.infoTitle = this.item.title;
    // A null info leaves the artist, album and genre as empty strings, the same result
    // ShowTrackInfoTask produces.
    if (info != null) {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoGenre = info.genre;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    } 
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    this.outer.applyTrackInfo();
    this.outer.infoReady = true;
    this.outer.updateControls();
    this.outer.showDialog(2);
  }
}
