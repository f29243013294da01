/*
 * Loads one cache file on the IntentService worker thread, which handles queued intents one at a
 * time, and passes the parsed AudioCacheMap to AudioCacheService.putCache under the file name. The
 * outcome goes out as a local broadcast whose action is the BROADCAST prefix followed by LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast carries the file name and the merge-and-delete flag taken
 * from the request.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file and hands its map to AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.valdelio.lgushintagisulofln.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.valdelio.lgushintagisulofln.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valdelio.lgushintagisulofln.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent event = new Intent(BROADCAST + result);
        // A broadcast that carries a category matches only a filter that lists it, so receivers
        // must include CATEGORY_DEFAULT.
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_FILENAME, filename);
        event.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
