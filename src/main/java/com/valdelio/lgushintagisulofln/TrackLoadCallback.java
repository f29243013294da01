/*
 * Forwards a TrackLoader's outcome for one fixed AudioItem to the outer object. A success goes to
 * handleTrackLoaded.
 */
package com.valdelio.lgushintagisulofln;

final class TrackLoadCallback implements TrackLoader.AudioLoadCallback {
  final Audioplayer_1604368293_6c2133c2dd outer;
  
  final AudioItem item;
  
  TrackLoadCallback(Audioplayer_1604368293_6c2133c2dd outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(AudioLoadResult result) {
    this.outer.handleTrackLoaded(this.item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store their message. Any other code is ignored and leaves an earlier
    // message in place.
    if (code == -3 || code == -1)
      this.outer.loadErrorMessage = message; 
  }
}
