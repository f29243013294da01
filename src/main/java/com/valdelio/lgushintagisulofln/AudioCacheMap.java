/*
 * Keeps cache items by URI in a HashMap guarded by this object's monitor, and converts the whole
 * map to and from a JSON file in the app's private files folder. Getters never add entries and
 * answer unknown URIs with CacheItem.empty(), while every setter goes through itemFor and creates
 * the entry. Only status changes are reported, to statusListener, after the lock is released.
 * AudioCacheLoader and AudioCacheUpdater use read, and AudioCacheSaver and AudioCacheUpdater use
 * write.
 */
package com.valdelio.lgushintagisulofln;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's items by URI. Its methods are synchronized, so the service's thread can change it
 * while a worker reads or writes it.
 */
final class AudioCacheMap {
    interface CacheEventListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile so a listener assigned on another thread is seen by setStatus without taking the
     * lock.
     */
    volatile CacheEventListener eventListener;
    volatile StatusChangeListener statusListener;
    private final Map<String, CacheItem> items;

    /**
     * @param capacity the initial size
     */
    AudioCacheMap(int capacity, CacheEventListener listener) {
        items = new HashMap<>(capacity);
        eventListener = listener;
    }

    /**
     * @return the folder downloads go to: AudioCache in the shared Music folder
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so writing to the returned object never changes the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Creates the entry on first write, so after any setter hasItem is true for that URI.
     */
    private synchronized CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /** Adds the item when unknown, then tells the status listener. */
    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            itemFor(uri).status = status;
        }
        // The volatile field is read once, so it cannot turn null between the check and the call.
        // The call runs outside the lock, so the listener may call back into the map.
        StatusChangeListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized void setFlag(String uri, boolean cached) {
        itemFor(uri).cached = cached;
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized void setPath(String uri, String path) {
        itemFor(uri).path = path;
    }

    synchronized String getCachedPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * @return the file in getDirectory() for the URI, named after it
     */
    String getTempPath(String uri) {
        return new File(getDirectory(), uri.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    synchronized String getDownloadPath(String uri) {
        String path = getCachedPath(uri);
        // A recorded path wins; with an empty path the item goes to its getTempPath file.
        return path.length() > 0 ? path : getTempPath(uri);
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        // Progress and status take the lock separately, so another thread can see the new progress
        // with the old status; the listener fires once, for the status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /** Puts every item of other into this map, replacing its own for the same URI. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies under other's lock, then inserts under this one, so the two monitors are never
        // held together. Both maps then share the same CacheItem objects.
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Reads the items from the file in the app's files folder.
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it cannot be read or its content does not parse
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // When the file is missing, openFileInput throws FileNotFoundException, which
                // leaves this method unchanged.
                text.append(line).append('\n');
            }
        }
        try {
            JSONObject json = new JSONObject(text.toString());
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.itemFor(uri);
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + filename, e);
        }
    }

    /**
     * Writes the items to the file in the app's files folder.
     */
    void write(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // Items are copied into JSON under the lock and the file is written after it is
            // released, so the file I/O does not hold the lock.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("path", item.path).put("cached", item.cached)
                            .put("progress", item.progress).put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
