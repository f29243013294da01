/*
 * Records a finished download in a named cache file. It uses the live map from AudioCacheService
 * when one is held for that name, otherwise reads the file, or starts an empty map when the file
 * is missing. It then sets the key's path, cached flag and DOWNLOADED status and writes the file.
 * A local broadcast reports SAVED, passing on the path, the autoplay flag and the PendingIntent,
 * or ERROR; both carry the key.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a URI downloaded in a cache file other than the current one. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.valdelio.lgushintagisulofln.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.valdelio.lgushintagisulofln.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.valdelio.lgushintagisulofln.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as ERROR and is replaced only after write returns, so a file that does not parse
        // is reported as ERROR and is not overwritten.
        Intent event = new Intent(BROADCAST + "ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // On the live map, setStatus also notifies its status listener if one is set; a map
            // read here has none.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            event = new Intent(BROADCAST + "SAVED");
            event.putExtra(EXTRA + "PATH", path);
            event.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic
            // getParcelableExtra result.
            event.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
