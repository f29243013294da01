/*
 * Holds a playlist and the two ways one is made: PlaylistBuilder adds tracks from parallel arrays,
 * and PlaylistLoader reads and writes it as JSON in the app's private files. Both keep a volatile
 * LoaderState, so another thread can set CANCELLED and the running loop sees it at its next check.
 * save writes id, name, description, imageUri, author, category, timestamp and a tracks array of
 * path, title, description and type, which is the layout load reads.
 */
package com.valdelio.lgushintagisulofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata.
 */
final class Playlist {
    final String id;
    final String name;
    /**
     * The list is stored as passed; build hands the builder's own list to the playlist.
     */
    final List<AudioItem> tracks;
    String description;
    String imageUri;
    String author;
    String category;

    Playlist(String id, String name, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
    }

    /**
     * Builds a playlist, adding tracks from parallel arrays. It can be cancelled from another
     * thread while it adds them.
     */
    static final class PlaylistBuilder {
        public String description;
        public String imageUri;
        public String author;
        public String category;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile so a cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of files, taking the entries at the same index of the
         * other arrays. Stops adding once cancel() has been called.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder adds nothing and stays CANCELLED.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // The other arrays must be at least files.length long, or the loop throws
            // ArrayIndexOutOfBoundsException; a cancel stops it between two adds, and the tracks
            // already added stay.
            for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        Playlist build() {
            // Can be called in any state; after a cancel it yields the tracks added so far.
            Playlist playlist = new Playlist(id, name, tracks);
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder, together
     * with the time it was saved.
     */
    static final class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoaderState state = LoaderState.PENDING;
        /** The time the loaded file was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. Content that does not parse sets FAILED without throwing.
         * @throws FileNotFoundException when the file is missing
         * @throws IOException when it cannot be read
         */
        void load(Context context, String filename) throws IOException {
            // Already cancelled: nothing is read and the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            // openFileInput reads from the app's private files folder; a missing file throws
            // FileNotFoundException into the catch below.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // A cancel during reading returns with nothing parsed and playlist unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // Read errors set FAILED and are rethrown, unlike parse errors below.
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // tracks, id and timestamp are required and a missing one jumps to the catch; the
                // other keys fall back to null.
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), item.optString("type", null)));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null), tracks);
                loaded.description = json.optString("description", null);
                loaded.imageUri = json.optString("imageUri", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                // Assigned before playlist, so a missing timestamp leaves both timestamp and
                // playlist unchanged.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel during parsing still keeps the parsed playlist, but the state stays
                // CANCELLED.
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Returns the playlist given to the constructor or the last one load parsed, null if
         * neither.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the current time.
         * @throws IOException when the file cannot be written
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // org.json's put removes a key whose value is null, so null fields are absent
                    // from the file and come back as null through optString; a null id makes the
                    // later load fail at getString.
                    items.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // Updated before the write, so it changes even when the write then fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("imageUri", playlist.imageUri)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("timestamp", timestamp).put("tracks", items);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle only IOException.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
