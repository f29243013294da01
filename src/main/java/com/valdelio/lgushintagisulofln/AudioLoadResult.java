/*
 * Carries the Uri that a loaded track plays from, which is passed on to AudioService.
 */
package com.valdelio.lgushintagisulofln;

import android.net.Uri;

/**
 * What TrackLoader found for a track: the source to play.
 */
final class AudioLoadResult {
    final Uri uri;

    AudioLoadResult(Uri uri) {
        this.uri = uri;
    }
}
