/*
 * Runnable that fills the outer object's track-info fields from the AudioItem alone, blanking the
 * artist, album, genre and comment. It then removes dialog 3 and shows dialog 2.
 */
package com.valdelio.lgushintagisulofln;

final class ShowTrackInfoTask implements Runnable {
  final Audioplayer_1604368293_6c2133c2dd outer;
  
  final AudioItem item;
  
  ShowTrackInfoTask(Audioplayer_1604368293_6c2133c2dd outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    this.outer.resetTrackInfo();
    this.outer.updateControls();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoPath = this.item.path;
    this.outer.applyTrackInfo();
    this.outer.infoReady = true;
    this.outer.showDialog(2);
  }
}
