/*
 * Runnable that ends a pending track-info request on the outer object by telling the user, through
 * the unable_to_get_track_info string, that no info is available.
 */
package com.valdelio.lgushintagisulofln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorTask implements Runnable {
  final Audioplayer_1604368293_6c2133c2dd outer;
  
  TrackInfoErrorTask(Audioplayer_1604368293_6c2133c2dd outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
