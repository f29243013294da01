/*
 * Turns an item's path into a playable Uri and reads its tags off the UI thread. Both methods
 * share isRemote and toUri, so http or https means remote and a path without a scheme is a local
 * file. load answers at once through AudioLoadCallback. loadInfo reads tags with
 * MediaMetadataRetriever on its own thread and posts the outcome to the activity's UI thread.
 */
package com.valdelio.lgushintagisulofln;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

/**
 * Finds the source of a track to play, and reads a track's tags.
 */
final class TrackLoader {
    private TrackLoader() {
    }

    interface AudioLoadCallback {
        void onLoaded(AudioLoadResult result);

        void onError(String message, int code);
    }

    private static boolean isRemote(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** A plain path (no scheme) is a file. */
    private static Uri toUri(String path) {
        Uri uri = Uri.parse(path);
        return uri.getScheme() == null ? Uri.fromFile(new File(path)) : uri;
    }

    /**
     * Calls onError(path, -3) for a remote track without a connection, onError(path, -1) for a
     * missing file, and otherwise onLoaded with the track's Uri.
     */
    static void load(AudioItem item, AudioLoadCallback callback) {
        Uri uri = Uri.parse(item.path);
        // The remote check comes first, so the connection is consulted only for http or https.
        if (isRemote(uri) && !NetworkUtils.isConnected()) {
            callback.onError(item.path, -3);
        } else if (uri.getScheme() == null && !new File(item.path).exists()) {
            callback.onError(item.path, -1);
        } else {
            callback.onLoaded(new AudioLoadResult(toUri(item.path)));
        }
    }

    /**
     * Reads the track's tags on a new thread. A remote track runs withoutInfo; a retriever
     * failure runs failed; otherwise the listener gets the tags, or null when there are none.
     * Each runs on the UI thread.
     */
    static void loadInfo(final Activity activity, final AudioItem item, final TrackInfoListener listener,
            final Runnable withoutInfo, final Runnable failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Uri uri = toUri(item.path);
                if (isRemote(uri)) {
                    activity.runOnUiThread(withoutInfo);
                    return;
                }
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(activity, uri);
                    String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    // The concatenation is empty only when all four tags are empty; artist "",
                    // album "", genre "Rock", year "" gives "Rock", so a TrackInfo is built.
                    final TrackInfo info = (artist + album + genre + year).isEmpty() ? null
                            : new TrackInfo(artist, album, genre, year);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // A RuntimeException from setting the source or extracting a tag reports
                    // failure instead of ending the worker thread.
                    activity.runOnUiThread(failed);
                } finally {
                    try {
                        // The remote branch returns before a retriever exists, so every other path
                        // releases it here; release is declared to throw IOException in the SDK
                        // compiled against, hence the inner catch.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
