/*
 * Downloads one URI per request on the IntentService worker thread, writes it to TO_PATH, and
 * sends DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts built by event.
 * onStartCommand records cancels in the cancelled set on the main thread. onHandleIntent checks
 * that set before connecting and before each write. Requests run in arrival order, so a cancel
 * arriving while its URI downloads stops it at the next read.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and reports each step
 * through local broadcasts that carry the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.valdelio.lgushintagisulofln.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.valdelio.lgushintagisulofln.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valdelio.lgushintagisulofln.extra.";
    /**
     * With full 8192-byte reads, PROGRESS goes out every eighth read, at 65536, 131072 bytes and
     * so on.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /** URIs whose download was cancelled; written on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel acts here, on the main thread, so it reaches a queued or running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent is also queued, and onHandleIntent returns at once for it.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // A cancel recorded while this request waited in the queue is consumed here, before any
        // connection.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes below 400 go on to the type check and the body.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // An unknown length of -1 is reported as 0 in TOTAL_BYTES.
            long total = Math.max(connection.getContentLengthLong(), 0);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.remove(fromUri)) {
                        // The stream is closed before the file is deleted; the try-with-resources
                        // close on return is then a repeated close.
                        out.close();
                        target.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        broadcaster.sendBroadcast(event(intent, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Drops a cancel that arrived after the last read, so it cannot cancel a later request
            // for the same URI.
            cancelled.remove(fromUri);
            broadcastDownloaded(intent);
        } catch (IOException | RuntimeException e) {
            // Removes a partial or empty file; a null exception message is sent as the text
            // "null".
            target.delete();
            broadcaster.sendBroadcast(event(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent event(Intent request, String name) {
        Intent event = new Intent(BROADCAST + name);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        event.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        event.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return event;
    }

    private void broadcast(Intent request, String name) {
        broadcaster.sendBroadcast(event(request, name));
    }

    /** DOWNLOADED carries all the request's extras, AUTOPLAY and AUTOPLAY_INTENT among them. */
    private void broadcastDownloaded(Intent request) {
        // putExtras runs after event, so the request's own extras are added on top, with the three
        // copied ones keeping the same values.
        broadcaster.sendBroadcast(event(request, "DOWNLOADED").putExtras(request.getExtras()));
    }
}
