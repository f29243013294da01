/*
 * Called on the UI thread, because loadInfo posts the call through runOnUiThread.
 */
package com.valdelio.lgushintagisulofln;

/**
 * Gets the tags TrackLoader.loadInfo read, or null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
