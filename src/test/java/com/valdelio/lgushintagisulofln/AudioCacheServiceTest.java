/*
 * Drives AudioCacheService through Host and checks downloading, cancelling, deleting and
 * cache-file handling from the outside. The receiver stores each broadcast's action suffix in
 * events, and run clears that list, feeds intents, drains the host and returns a copy. Downloads
 * hit a local HttpServer that serves a full WAV, an HTML page, and a WAV that stalls midway until
 * slowReleased opens; slowRequested tells the test the stall has begun. The last test checks
 * AudioCacheMap directly.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService driven as a client does: start intents, its API through ServiceBinder, and
 * its local broadcasts; downloads come from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.valdelio.lgushintagisulofln.AudioCache.action.";
    private static final String BROADCAST = "com.valdelio.lgushintagisulofln.AudioCache.broadcast.";
    private static final String EXTRA = "com.valdelio.lgushintagisulofln.extra.";
    /**
     * Shared by every test instance because it is static; the server always serves its current
     * contents.
     */
    private static final byte[] AUDIO = new byte[150000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private AudioCacheApi api;

    @Before
    public void startServerAndService() throws IOException {
        // A fixed seed makes the bytes repeatable, and refilling here undoes a test that reseeded
        // the array with 8.
        new Random(7).nextBytes(AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> answer(exchange, "audio/wav", AUDIO, null));
        server.createContext("/page.html", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"), null));
        server.createContext("/slow.wav", exchange -> answer(exchange, "audio/wav", AUDIO, slowReleased));
        server.start();

        IntentFilter filter = new IntentFilter();
        // One receiver for all eight actions the tests look for, recording only the suffix, for
        // example "DOWNLOADED".
        for (String name : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "CANCELLED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter matches only if it lists every category the intent carries, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);

        Intent start = new Intent(ACTION + "START", null, app, AudioCacheService.class);
        app.startService(start);
        // Runs the START intent so the service instance exists in host.services before onBind is
        // called on it.
        host.run();
        service = (AudioCacheService) host.services.get(AudioCacheService.class);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(start);
        api = binder.getService();
    }

    @After
    public void stopServer() {
        // Lets a handler still held in the slow route finish instead of waiting out its ten
        // seconds.
        slowReleased.countDown();
        server.stop(0);
    }

    /** Sends the headers and, when held, a first part, then the rest once released. */
    private void answer(HttpExchange exchange, String type, byte[] body, CountDownLatch hold) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Held routes send 70000 of the 150000 bytes, signal slowRequested, then wait up to 10
            // s before sending the remaining 80000.
            int first = hold == null ? body.length : 70000;
            out.write(body, 0, first);
            out.flush();
            if (hold != null) {
                slowRequested.countDown();
                hold.await(10, TimeUnit.SECONDS);
                out.write(body, first, body.length - first);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> run(Intent... intents) {
        events.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.run();
        return new ArrayList<>(events);
    }

    private Intent action(String name) {
        return new Intent(ACTION + name, null, app, AudioCacheService.class);
    }

    /** Waits for an AsyncTask's result to reach the main looper. */
    private void awaitEvent(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, five seconds in all, idling the main looper so results posted
        // from other threads are delivered.
        for (int i = 0; i < 500 && !events.contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(events + " lacks " + name, events.contains(name));
    }

    @Test
    public void downloadCachesTheFileOnceAndRefusesHtmlAndMissingPages() throws IOException {
        String uri = url("/track.wav");
        app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // Handles only the DOWNLOAD intent, so the foreground notification can be checked before
        // the download finishes.
        host.start(host.next());
        ShadowService foreground = shadowOf(service);
        assertNotNull(foreground.getLastForegroundNotification());
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), events);
        assertTrue(api.isCached(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getCachedPath(uri)).toPath()));
        assertTrue(foreground.isForegroundStopped());

        // The same URI without OVERWRITE is answered from the cache, with no download and no
        // foreground.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)));
        assertTrue(foreground.isForegroundStopped());
        // New bytes on the server show that OVERWRITE fetches again instead of keeping the old
        // file.
        new Random(8).nextBytes(AUDIO);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"),
                run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true)));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(api.getCachedPath(uri)).toPath()));

        String page = url("/page.html");
        // A text/html answer counts as a failed download, leaving the item in ERROR and no file
        // behind.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page)));
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertFalse(new File(api.getCachedPath(page)).exists());

        // The server has no /absent.wav context, so HttpServer answers 404 and the download also
        // ends in ERROR.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url("/absent.wav"))));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws InterruptedException {
        String uri = url("/slow.wav");
        assertTrue(api.downloadItem(uri, false, false, null));
        // Starts the download but keeps the service, so its worker can be finished later.
        Service downloader = host.start(host.next());
        // Cancels only once the server has sent the first 70000 bytes, so the cancel hits a
        // running download.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        api.cancelDownload(uri);
        // Delivers the cancel intent while the transfer is still blocked.
        host.start(host.next());
        // Releasing the server lets the stalled transfer end after the cancel; finishing the
        // worker then drains its result before the checks.
        slowReleased.countDown();
        host.finish(downloader);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(uri).status);
        assertFalse(new File(api.getCachedPath(uri)).exists());
    }

    @Test
    public void deletingACachedItemRemovesItsFile() throws InterruptedException {
        String uri = url("/track.wav");
        run(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        File file = new File(api.getCachedPath(uri));
        assertTrue(file.exists());
        assertTrue(api.deleteItem(uri));
        // Deletion finishes on another thread, so the test waits for DELETED before looking at the
        // disk.
        awaitEvent("DELETED");
        assertFalse(file.exists());
        assertFalse(api.isCached(uri));
        assertEquals(CacheItem.Status.READY, api.getItem(uri).status);
    }

    @Test
    public void cacheFilesAreSavedLoadedAndReloaded() {
        api.selectFile("saved");
        host.run();
        // Flagging an item changes the selected file, so the first SAVE_CACHE writes it and
        // broadcasts SAVED.
        api.setItemFlag("http://example.invalid/a.mp3", true);
        assertTrue(run(action("SAVE_CACHE")).contains("SAVED"));
        // A second save with ONLY_IF_CHANGED finds nothing changed and sends no SAVED.
        assertFalse(run(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true)).contains("SAVED"));

        api.selectFile("elsewhere");
        host.run();
        // With null stored for "saved", selecting it again sends LOADED and the flag comes back
        // from the file.
        AudioCacheService.putCache("saved", null);
        events.clear();
        api.selectFile("saved");
        host.run();
        assertTrue(events.contains("LOADED"));
        assertTrue(api.isCached("http://example.invalid/a.mp3"));

        assertEquals(Arrays.asList("LOADED"), run(action("LOAD_CACHE")));
        // A FILENAME that was never written gives ERROR instead of LOADED.
        assertEquals(Arrays.asList("ERROR"), run(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing")));
    }

    @Test
    public void eachFileKeepsItsItemsAndAMergedFileJoinsTheCurrentOne() throws InterruptedException {
        api.selectFile("first");
        host.run();
        api.setItemFlag("one", true);
        api.selectFile("second");
        host.run();
        api.setItemFlag("two", true);
        api.selectFile("first");
        host.run();
        assertTrue(api.isCached("one"));
        // Items belong to one file: "two" was flagged while "second" was selected, so "first"
        // lacks it.
        assertFalse(api.hasItem("two"));

        assertTrue(app.getFileStreamPath("second").exists());
        events.clear();
        api.mergeFile("second");
        host.run();
        awaitEvent("LOADED");
        assertTrue(api.isCached("one"));
        assertTrue(api.isCached("two"));
        // The merged file is removed separately, possibly after LOADED, so this polls for up to
        // five seconds.
        for (int i = 0; i < 500 && app.getFileStreamPath("second").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("second").exists());
    }

    @Test
    public void aDownloadForAnotherFileIsWrittenThereAndAutoplays() throws IOException {
        api.selectFile("started");
        host.run();
        String uri = url("/track.wav");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The file is switched before the host runs, so the download finishes while "current" is
        // selected.
        api.downloadItem(uri, false, true, play);
        api.selectFile("current");
        events.clear();
        host.run();
        assertTrue(events.contains("DOWNLOADED"));
        // The item went to "started", the file selected when the download was requested, not to
        // the current one.
        assertFalse(api.hasItem(uri));
        AudioCacheMap started = AudioCacheMap.read(app, "started");
        assertTrue(started.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, started.getStatus(uri));
        // The PendingIntent fires once the download is done and is the first app-wide broadcast
        // recorded.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mapRules() throws IOException {
        AudioCacheMap mine = new AudioCacheMap(4, null);
        mine.setPath("same", "/mine");
        mine.setPath("kept", "/kept");
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("same", "/other");
        // On a shared key the merged-in map wins; keys only in this map are kept.
        mine.mergeFrom(other);
        assertEquals("/other", mine.getCachedPath("same"));
        assertEquals("/kept", mine.getCachedPath("kept"));

        try (OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("{\"x\": 1}".getBytes("UTF-8"));
        }
        try {
            AudioCacheMap.read(app, "bad");
            // read must reject JSON that parses but lacks the expected structure.
            throw new AssertionError("bad content was read");
        } catch (java.io.FileNotFoundException e) {
            throw new AssertionError("bad content reported missing", e);
        } catch (IOException expected) {
            // bad content
        }
    }
}
