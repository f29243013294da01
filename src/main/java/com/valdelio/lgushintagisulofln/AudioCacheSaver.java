/*
 * Saves one cache map on the IntentService worker thread. It looks up the map AudioCacheService
 * holds for the requested file name and writes it with AudioCacheMap.write, which copies the items
 * under the map's lock so the service can keep changing it. A local broadcast made of the
 * BROADCAST prefix plus SAVED or ERROR, with the file name, reports the outcome.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService keeps for FILENAME to that file. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.valdelio.lgushintagisulofln.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.valdelio.lgushintagisulofln.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in the foreground with a notification on the audio_cache channel while the service
        // is alive.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is held for the name or when the write throws.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent event = new Intent(BROADCAST + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
