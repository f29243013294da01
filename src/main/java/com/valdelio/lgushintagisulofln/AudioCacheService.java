/*
 * Tracks downloaded audio files in an in-memory AudioCacheMap chosen by a cache filename. It hands
 * the real work to other services by Intent: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Four inner receivers, registered in onCreate and unregistered in onDestroy,
 * take their local broadcasts back and update the map. downloadItem puts the service in the
 * foreground and records the URI in pendingUris. Each finished, cancelled or failed pending
 * download lowers activeDownloads, and at zero the service saves any unsaved changes and leaves
 * the foreground. The static caches map keeps loaded maps by filename so selectFile can switch
 * between them, and status changes from the map are re-sent to clients as AudioCache broadcasts.
 */
package com.valdelio.lgushintagisulofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for audio cache.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Re-usable lazy-init notification builder for the download progress notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and reused. Later calls to setContentText and setProgress
        // change this same builder, so every notification built from it carries the title, icon
        // and ongoing flag set here. The channel id "audio_cache" matches the channel that
        // onCreate creates on API 26 and later.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shared by downloadItem and the PROGRESS handler. It stays null until getNotificationBuilder
     * first runs.
     */
    private NotificationCompat.Builder notificationBuilder;

    /** Number of downloads that keep this service in the foreground. */
    private int activeDownloads = 0;

    // Keeps the service in the foreground while downloads are active.
    private void startForegroundNotification(final Notification notification) {
        // The count goes up once for each started download. Each terminal downloader or updater
        // broadcast for a pending URI takes it back down. Calling startForeground again with the
        // same id only replaces the notification shown.
        ++activeDownloads;
        // The PROGRESS handler posts to this same id through notificationManager.notify, so its
        // progress updates replace this foreground notification in place.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the saver's outcome, but only for the file named in savingFilename, and broadcasts
     * for any other name are ignored. Each of the three outcomes clears savingFilename so that
     * saveCache will accept that key again, then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken from when the save started, not from now. A change
                    // made while the saver was running still counts as unsaved. Example: save
                    // starts at 1000, a status change at 1500, SAVED arrives at 2000; lastSaveTime
                    // becomes 1000, and 1500 > 1000 keeps hasUnsavedChanges true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, so that a save requested during that
                    // load is not taken for a duplicate.
                    savingFilename = "";
                    // Immediately load queued file, if set:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // loadFile already clears queuedFilename when the names match, and the
                        // assignment below clears it in every case.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    // Immediately load queued file, if set:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged. The client only gets the
                // generic error broadcast, with an empty FILE extra.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Immediately load queued file, if set:
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the loader's outcome for two kinds of request. MERGE_AND_DELETE true marks a merge
     * started by mergeFile. Without it, the request is an explicit load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean deleteAfterLoad = intent.getBooleanExtra(
                            "com.valdelio.lgushintagisulofln.extra.MERGE_AND_DELETE", false);
                    // Merge path. The file's map is looked up in the static caches. If no map is
                    // stored under that filename, or the filename is the current one, nothing
                    // changes and no LOADED event is sent.
                    if (deleteAfterLoad) {
                        boolean cacheLoaded = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                // The listeners are attached because this map is about to become
                                // the current one, and statusListener is what timestamps changes
                                // and broadcasts them.
                                otherCache.eventListener = eventListener;
                                otherCache.statusListener = statusListener;
                                if (otherCache != cache && cache != null) {
                                    // Folds the current in-memory map into the loaded one, unless
                                    // they are already the same object or there is no current map.
                                    otherCache.mergeFrom(cache);
                                }
                                // Move over to selected cache:
                                cache = otherCache;
                                // Make sure to update the Map with the modified cache:
                                putCache(currentFilename, cache);
                                // Now delete the file from the other cache:
                                final File existing = getFileStreamPath(filename);
                                final String existingPath = existing.getAbsolutePath();
                                if (existing.exists()) {
                                    FileDeleteTask fileDeleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                            // We don't bother to report failure.
                                        }
                                    });
                                    fileDeleter.execute(existingPath);
                                }
                                // Recording the file as not found makes mergeFile skip this
                                // filename from now on, even though the file was loaded.
                                markNotFound(AudioCacheService.this, filename);
                                // Also remove the cache we deleted from the Map:
                                if (filename.length() > 0 && caches != null) {
                                    // Drops the merged file's entry, so the merged map stays
                                    // reachable only under the current filename.
                                    caches.remove(filename);
                                }
                                cacheLoaded = true;
                            }
                        }
                        if (cacheLoaded) {
                            // Setting the change time marks the merged map as unsaved, so the next
                            // saveIfChanged writes it to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            // This event is only broadcast when the cache has been updated.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Cache was re-loaded, make sure we switch to it.
                        switchToFile(filename, true);
                        // Immediately clear queued filename, if set:
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing this lets a later loadFile for the same name start a new load.
                        loadingFilename = "";
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                // Only the load being tracked is reported, and a cancel for any other file is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                // Inverted flag: explicitLoad is true unless the request was a merge. A missing
                // file during a merge is only remembered, so mergeFile stops asking for it. A
                // missing file during an explicit load is reported as an error, if it is the
                // tracked load.
                final boolean explicitLoad = !intent.getBooleanExtra(
                        "com.valdelio.lgushintagisulofln.extra.MERGE_AND_DELETE", false);
                if (!explicitLoad) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FILENAME");
                final boolean explicitLoad = !intent.getBooleanExtra(
                        "com.valdelio.lgushintagisulofln.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. Errors from explicit loads are reported
                // only for the tracked file.
                if (explicitLoad && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the updater's outcome. The updater is started by FileDownloaderReceiver for
     * downloads that belong to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra(
                            "com.valdelio.lgushintagisulofln.extra.PATH");
                    // Autoplay fires before the pending bookkeeping. A PendingIntent that was
                    // cancelled meanwhile is skipped silently.
                    if (intent.getBooleanExtra("com.valdelio.lgushintagisulofln.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.valdelio.lgushintagisulofln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Playback has already been canceled.
                            }
                        }
                    }
                    // Only a URI this instance still tracks as pending lowers the download count.
                    // Otherwise the DOWNLOADED event is broadcast alone.
                    if (isPending(key)) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            // An empty set is replaced by null, so the null test in isPending
                            // covers "nothing pending". addPending recreates the set on demand.
                            pendingUris = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // Clamped so the count never goes below zero. Once no downloads
                            // remain, the service saves any changes and then removes the
                            // foreground notification.
                            activeDownloads = 0;
                            // Check if there are unsaved changes, if there are, save them:
                            saveIfChanged();
                            // Also end the foreground state and clear the notification:
                            stopForeground(true);
                        }
                    } else {
                        // This is just a broadcast that tells the particular app that it's been downloaded.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error both release the pending slot in the same way as SAVED, but
                    // they send no DOWNLOADED event.
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if there are unsaved changes, if there are, save them:
                            saveIfChanged();
                            // Also end the foreground state and clear the notification:
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Check if there are unsaved changes, if there are, save them:
                            saveIfChanged();
                            // Also end the foreground state and clear the notification:
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader broadcasts. cacheFileChanged is true when the broadcast names the
     * current cache file. For any other file, an event is still applied to the current map when
     * that map already has an item for the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Whether the event belongs to the currently selected cache file:
            boolean cacheFileChanged = false;
            final String filename = intent.getStringExtra(
                    "com.valdelio.lgushintagisulofln.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFilename)) {
                cacheFileChanged = true;
            }
            if ("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING marks the item and adds it to the pending set. Because the set
                    // ignores duplicates, a repeated DOWNLOADING event adds nothing.
                    // activeDownloads is not raised here; only downloadItem raises it.
                    if (cacheFileChanged || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.valdelio.lgushintagisulofln.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This is a separate if, not an else-if, but an action matches only one string, so at
            // most one branch runs per broadcast.
            if ("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheFileChanged || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra(
                                "com.valdelio.lgushintagisulofln.extra.TO_PATH");
                        // setFlag records the file as cached, and the status then moves to
                        // DOWNLOADED.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.valdelio.lgushintagisulofln.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.valdelio.lgushintagisulofln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Playback has already been canceled.
                                }
                            }
                        }
                        // Computed before the URI is removed from the set, because isPending would
                        // return false afterwards. For the current file the count is lowered even
                        // if this instance never tracked the URI.
                        boolean wasPending = cacheFileChanged || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        // The current cache still gets all events from all queued downloads:
                        broadcastDownloaded(fromUri, toPath);
                        // Only modify file count if downloads in progress:
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Check if there are unsaved changes, if there are, save them:
                                saveIfChanged();
                                // Also end the foreground state and clear the notification:
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs independently of the block above. A download for another cache
                    // file is forwarded even when the current map also had the item. All three
                    // values must be non-empty, or nothing is forwarded.
                    if (!cacheFileChanged) {
                        // If the filename broadcast by this signal is not the currently loaded one,
                        // then pass it on to another Intent to handle writing to the other file.
                        final String toPath = intent.getStringExtra(
                                "com.valdelio.lgushintagisulofln.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            // The updater is started as a foreground service, which on API 26 and
                            // later requires it to call startForeground promptly. Its result comes
                            // back to AudioCacheUpdaterReceiver.
                            final Intent updateIntent = new Intent(
                                    "com.valdelio.lgushintagisulofln.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Just pass along all the parameters
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.valdelio.lgushintagisulofln.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.valdelio.lgushintagisulofln.extra.KEY", fromUri);
                            updateIntent.putExtra("com.valdelio.lgushintagisulofln.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheFileChanged || cache.hasItem(fromUri)) {
                        final long bytesTransferred = intent.getLongExtra(
                                "com.valdelio.lgushintagisulofln.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra(
                                "com.valdelio.lgushintagisulofln.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(
                                "com.valdelio.lgushintagisulofln.extra.TO_PATH");
                        // The notification text is the last path segment of toPath. Example:
                        // "/files/audio/clip.mp3" gives "clip.mp3", "C:\a\clip.mp3" falls back to
                        // the backslash and gives "clip.mp3", and "clip.mp3" with no separator is
                        // used whole. A null toPath gives empty text.
                        String status = "";
                        if (toPath != null) {
                            // NB: Infer status message from the name of the file being saved:
                            status = toPath;
                            int slash = status.lastIndexOf('/');
                            if (slash < 0) {
                                slash = status.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                status = status.substring((slash + 1));
                            }
                        }
                        // The bar shows bytesTransferred out of totalBytes. With 2,500,000 of
                        // 10,000,000 bytes it is a quarter full. Both values are cast to int
                        // because setProgress takes ints.
                        Notification notification = getNotificationBuilder().
                                setContentText(status). // We are using the content field to store the filename.
                                setProgress((int) totalBytes, (int) bytesTransferred, false).
                                build();
                        // Posting with the foreground notification's id updates that notification
                        // rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheFileChanged || cache.hasItem(fromUri)) {
                        // The status is set to CANCELLED even when the URI was not pending. The
                        // count is lowered only for the current file or a pending URI.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (cacheFileChanged || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Check if there are unsaved changes, if there are, save them:
                                saveIfChanged();
                                // Also need to clear the notification:
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "com.valdelio.lgushintagisulofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheFileChanged || cache.hasItem(fromUri)) {
                        // The downloader's message is passed on when present. Otherwise the
                        // generic error is sent with an empty FILE extra.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String error = intent.getStringExtra(
                                "com.valdelio.lgushintagisulofln.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastError(error);
                        } else {
                            broadcastError();
                        }
                        if (cacheFileChanged || isPending(fromUri)) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Check if there are unsaved changes, if there are, save them:
                                saveIfChanged();
                                // Also need to clear the notification:
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Lookup cache of loaded audio cache maps.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * Capacity given to every new AudioCacheMap created in this class.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Stores the cache under the filename, or removes the entry if the cache is null.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // Empty or null filenames are ignored, and a null cache removes the entry. The guards
        // matter because ConcurrentHashMap rejects null keys and values.
        if (filename != null && filename.length() > 0) {
            // Delayed initialization:
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * @return The cache stored under the filename, or null.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            // Returns null for an empty name, or before anything has been stored.
            result = caches.get(filename);
        }
        return result;
    }

    /**
     * Save a preference indicating that a cache file was not found, so it isn't loaded
     * for merging again.
     * @param filename The filename to remember.
     */
    private static void markNotFound(final Context context, final String filename) {
        // Stored as "notfound_" plus the filename in the private "AudioCacheService" preferences,
        // which mergeFile reads back. apply writes to disk asynchronously, but the in-memory
        // preferences see the value at once.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    // True if the file was NOT found:
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /** Saves the cache under the key, unless that key is already being saved. */
    private void saveCache(final String key, final AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null) {
            // A repeat save for the key already being saved is dropped. A save for a different key
            // replaces savingFilename, so the earlier save's SAVED or ERROR broadcast no longer
            // matches and is ignored.
            if (!key.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the filename, so the map is put in the static caches
                // under that key before the saver starts.
                putCache(key, cache);
                intent.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", key);
                savingFilename = key;
                // Recorded so that the SAVED handler can copy it into lastSaveTime.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Switch to either a newly-created map or to an existing map. Sets the currentFilename.
     * @param filename The cache file to switch to.
     * @param mergeCurrent Whether to merge the current cache into an existing map.
     */
    private void switchToFile(final String filename, final boolean mergeCurrent) {
        // With no stored map, a new empty map becomes current and a load is started. Its LOADED
        // broadcast later calls this method again with mergeCurrent true. With a stored map, the
        // listeners are reattached, because onDestroy clears them on every map in caches.
        AudioCacheMap wrapper = getCache(filename);
        if (wrapper == null) {
            // No map for this file yet:
            cache = new AudioCacheMap(getDefaultCapacity(), eventListener);
            cache.statusListener = statusListener;
            // Add new cache to the Map under this filename:
            putCache(filename, cache);
            // loadFile sets loadingFilename, so the explicit-load handlers will match this file's
            // result.
            loadFile(filename); // sets the loading status
        } else {
            // Maps are already stored in the ConcurrentHashMap,
            // so can just switch back to them:
            wrapper.eventListener = eventListener;
            wrapper.statusListener = statusListener;
            // Copy over in-memory values from the current cache:
            if (mergeCurrent && cache != null && wrapper != cache) {
                wrapper.mergeFrom(cache);
            }
            cache = wrapper;
        }
        // Set in both branches. Broadcast handlers that compare against currentFilename see the
        // new file at once, even while its load is still running.
        currentFilename = filename;
    }

    /**
     * An empty name means no file is selected. selectFile then switches without saving first.
     */
    private String currentFilename = "";

    /** Queue a load request for the file after the current file has been saved... */
    private String queuedFilename = "";

    // Local broadcast manager for all cache events.
    LocalBroadcastManager localBroadcastManager;

    // Optional listener that also receives status changes.
    private StatusChangeListener statusCallback;

    /**
     * Every status change reported by the attached map records the time, which makes
     * hasUnsavedChanges true. It then broadcasts STATUS_CHANGE and forwards the change to the
     * optional statusCallback.
     */
    private final StatusChangeListener statusListener = new StatusChangeListener() {
        @Override
        public final void onStatusChanged(final String key,
                final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast event:
            broadcastStatusChange(key, status);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }

    };

    /**
     * Turns deletion results from the map into DELETED events, or into an error broadcast that
     * carries the key and a message naming the path.
     */
    private final AudioCacheMap.CacheEventListener eventListener = new AudioCacheMap.CacheEventListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };

    /**
     * Created with the instance, before onCreate. onCreate attaches statusListener to it, so
     * status changes made before onCreate are not broadcast.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(),
            eventListener);

    /**
     * @return The directory where files are being cached.
     */
    public final String getCacheDirectory() {
        // The accessors below delegate to the current map. After onDestroy sets cache to null,
        // they return empty values or false instead.
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(final String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(final String fromUri) {
        return cache != null ? cache.hasItem(fromUri) : false;
    }

    public final boolean isCached(final String fromUri) {
        return cache != null ? cache.isCached(fromUri) : false;
    }
    
    public final String getCachedPath(final String fromUri) {
        return cache != null ? cache.getCachedPath(fromUri) : "";
    }

    public final String getDownloadPath(final String fromUri) {
        return cache != null ? cache.getDownloadPath(fromUri) : "";
    }

    public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(final String fromUri, final boolean cached) {
        if (cache != null) {
            cache.setFlag(fromUri, cached);
        }
    }

    public final void setItemProgress(final String fromUri, final int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemProgressAndStatus(final String fromUri, final int progress,
            final CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when
     * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            // Only cancel items that are queued or downloading:
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                final Intent cancelIntent = new Intent(
                        "com.valdelio.lgushintagisulofln.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.valdelio.lgushintagisulofln.extra.TIMESTAMP",
                        System.currentTimeMillis());
                cancelIntent.putExtra("com.valdelio.lgushintagisulofln.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                // Fire cancel event (the FileDownloader will send an event back so our cache
                // can be updated):
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        // Returns true only when the item is recorded as cached and the network check passes. It
        // does so as soon as deletion is started, before the asynchronous delete finishes.
        if (cache != null && fromUri != null && fromUri.length() > 0
                && NetworkUtils.isConnected() && cache.isCached(fromUri)) {
            final String filePath = cache.getCachedPath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask
                            .DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // On success the item is marked uncached and READY again, and
                                // DELETED is broadcast with the removed path.
                                cache.setFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                // Report error:
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    // If the file is already gone, the record is reset at once and no DELETED
                    // event is sent.
                    cache.setFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * @return Whether the item is already cached, pending or has been enqueued for download.
     */
    public final boolean downloadItem(final String fromUri,
            final boolean forceOverwriteCache, final boolean autoplay,
            final PendingIntent autoplayIntent) {
        // A URI already pending counts as success and starts nothing new, so repeated requests do
        // not raise activeDownloads twice.
        if (isPending(fromUri)) {
            return true;
        }
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!forceOverwriteCache && cache.isCached(fromUri)) {
                // It's already in the cache, no need to download:
                final String cachedPath = cache.getCachedPath(fromUri);
                // A cached record whose file is missing falls through and is downloaded again.
                if (new File(cachedPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            // Only do download if we know we're connected:
            if (NetworkUtils.isConnected()) {
                // Only a download that is started raises the count, since only its end lowers it.
                startForegroundNotification(getNotificationBuilder().
                        setContentText("").
                        build());
                // The status is QUEUED until FileDownloader's DOWNLOADING broadcast moves it on.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                final File destinationDirectory = new File(cache.getDirectory());
                // mkdirs makes any missing parent directories and returns false when the directory
                // already exists, which is fine here.
                destinationDirectory.mkdirs();
                final String destinationPath = cache.getTempPath(fromUri);
                cache.setPath(fromUri, destinationPath);
                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.TO_PATH",
                        cache.getCachedPath(fromUri));
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.AUTOPLAY", autoplay);
                // The current filename goes with the request. The downloader's broadcasts then let
                // FileDownloaderReceiver tell whether the result belongs to the current map or
                // must be forwarded to the updater.
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                downloadIntent.putExtra("com.valdelio.lgushintagisulofln.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.valdelio.lgushintagisulofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloadIntent);
                // Added after startService. From here, isPending tells the receivers to lower
                // activeDownloads for this URI.
                addPending(fromUri);
                return true;
            }
        }
        // False when the URI is empty, there is no map, or the network check fails. Nothing has
        // been changed in those cases.
        return false;
    }

    /**
     * Plain download: no forced overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * URIs whose download this instance started or saw start. It is null when none is pending,
     * never an empty set that has been left behind.
     */
    private Set<String> pendingUris;

    /**
     * @return {@code true} if the URI is still being downloaded, {@code false} otherwise.
     */
    final boolean isPending(final String fromUri) {
        // Null-safe for both the set and the URI, so callers may pass unchecked extras.
        return pendingUris != null && fromUri != null && pendingUris.contains(fromUri);
    }

    private void addPending(final String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(fromUri);
    }

    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wraps this instance on each onBind call.
        return new ServiceBinder<>(this);
    }

    /**
     * Like every broadcast method here, this goes through the local manager with CATEGORY_DEFAULT,
     * so only receivers in this process get it. The status is sent as its enum name.
     */
    private void broadcastStatusChange(final String fromUri, final CacheItem.Status status) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.STATUS_CHANGE");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.STATUS", status.name());
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(event);
    }

    /**
     * Sent instead of DOWNLOADED when the file already exists, with the cached path in TO_PATH.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String fromPath) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.TO_PATH", fromPath);
        localBroadcastManager.sendBroadcast(event);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.DOWNLOADING");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(event);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.DOWNLOADED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(event);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.DELETED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FROM_URI", fromUri);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(event);
    }

    /**
     * Shared by the saver and loader receivers, so the FILENAME extra alone does not say whether a
     * save or a load was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.CANCELLED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(event);
    }

    final void broadcastLoaded(final String filename) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.LOADED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(event);
    }

    private void broadcastSaved(final String filename) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.SAVED");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(event);
    }

    /**
     * This overload carries only a message. The key-and-message overload also sets FILE, and the
     * no-argument overload sets FILE to an empty string with no message.
     */
    private void broadcastError(final String message) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(event);
    }

    final void broadcastError(final String key, final String message) {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.ERROR_MESSAGE", message);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILE", key);
        localBroadcastManager.sendBroadcast(event);
    }

    final void broadcastError() {
        Intent event = new Intent();
        event.setAction("com.valdelio.lgushintagisulofln.AudioCache.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.valdelio.lgushintagisulofln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(event);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Low importance, no badge, lights or
        // vibration, and a hidden lock-screen entry keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a usable cache map:
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), eventListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is created and registered only once. Its filter includes CATEGORY_DEFAULT,
        // because every broadcast in this flow adds that category.
        if (downloaderReceiver == null) {
            // Register FileDownloader receiver:
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.valdelio.lgushintagisulofln.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.valdelio.lgushintagisulofln.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename and loadingFilename have no initializer. They start as null and
                // are set to empty here when their receivers are registered.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The return value means the system does not restart the
        // service after it is killed.
        final String action = intent.getAction();
        if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.valdelio.lgushintagisulofln.extra.FILENAME");
            // If the key isn't passed in, use the currentFilename:
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, a save happens only when the last change is newer than the
            // last completed save's start time.
            if (intent.getBooleanExtra("com.valdelio.lgushintagisulofln.extra.ONLY_IF_CHANGED", false)) {
                if (hasUnsavedChanges()) {
                    saveCache(filename, cache);
                }
            } else {
                saveCache(filename, cache);
            }
        } else if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "com.valdelio.lgushintagisulofln.extra.FILENAME");
            // If the filename isn't passed in, use the currentFilename:
            if ((filename == null || filename.length() == 0)
                    && (currentFilename != null) && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile ignores empty names and names already being loaded.
            this.loadFile(filename);
        } else if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra(
                    "com.valdelio.lgushintagisulofln.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.valdelio.lgushintagisulofln.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.valdelio.lgushintagisulofln.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.valdelio.lgushintagisulofln.extra.AUTOPLAY_INTENT");
            // The download result is discarded. Clients learn the outcome from the DOWNLOADING,
            // DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcasts.
            this.downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valdelio.lgushintagisulofln.AudioCache.action.DELETE")) {
            this.deleteItem(intent.getStringExtra(
                    "com.valdelio.lgushintagisulofln.extra.FROM_URI"));
        }

        // If this Service is killed, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Used to check that there aren't unsaved changes that will be lost
     * upon a new file being loaded.
     * @return Whether the cache changed since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // Both times are wall-clock milliseconds. lastChangeTime is set on every status change,
        // while lastSaveTime is set only when the saver reports SAVED for the file being saved, to
        // the time that save was started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current cache if it has unsaved changes.
     */
    private void saveIfChanged() {
        // Used when the last download ends and in onDestroy. It always saves to the current
        // filename.
        if (hasUnsavedChanges()) {
            saveCache(currentFilename, cache);
        }
    }

    // Name of the cache file currently being loaded.
    private String loadingFilename;

    // Name of the cache file currently being saved.
    private String savingFilename;

    // Convenience method for loading a different file.
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0) {
            // A second request for the file already loading is dropped until the loader reports
            // back.
            if (!filename.equals(loadingFilename)) {
                final Intent intentLoader = new Intent(this, AudioCacheLoader.class);
                intentLoader.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intentLoader);
                // Immediately clear queued filename, if set, since we are now loading it:
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Loads another cache file so that it is merged into the current cache and then deleted,
     * unless that file was found missing before.
     */
    public final void mergeFile(final String filename) {
        // A merge is skipped when the file was recorded as not found, or is the current file.
        // Unlike loadFile, it does not set loadingFilename, so a merge never blocks an explicit
        // load.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                final Intent intentLoader = new Intent(this, AudioCacheLoader.class);
                intentLoader.putExtra("com.valdelio.lgushintagisulofln.extra.FILENAME", filename);
                intentLoader.putExtra("com.valdelio.lgushintagisulofln.extra.MERGE_AND_DELETE", true);
                startService(intentLoader);
            }
        }
    }

    public final void selectFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // Selecting the current file again does nothing.
                if (filename.equals(currentFilename)) {
                    // The file is already selected:
                    return;
                }
                // Without a current file, keep the in-memory values in the selected cache:
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // With no file selected yet, the in-memory entries are merged into the
                    // selected file's map instead of being saved.
                    this.switchToFile(filename, true);
                    return;
                }
                // Store the current cache in memory, then save it to disk:
                putCache(currentFilename, cache);
                this.saveCache(currentFilename, cache);
            }
            // Also reached when cache is null, in which case nothing is saved first.
            this.switchToFile(filename, false);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast changes state during teardown.
        // Clearing the filename fields lets a new instance start fresh.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Check if we need to write state to disk before dying.
        saveIfChanged();

        if (caches != null) {
            // The static maps outlive this instance. Detaching the listeners stops them from
            // calling back into a destroyed service.
            for (AudioCacheMap map : caches.values()) {
                map.statusListener = null;
                map.eventListener = null;
            }
        }
        if (cache != null) {
            // Detach the listeners from the cache:
            cache.statusListener = null;
            cache.eventListener = null;
            cache = null;
        }

        super.onDestroy();
    }

    /**
     * Returning true here makes the system call onRebind when new clients bind later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means that clients binding again later get onRebind instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
