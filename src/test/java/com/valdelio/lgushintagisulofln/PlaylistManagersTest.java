/*
 * Runs each of the five playlist-manager services through the same scenarios, sending start
 * intents and collecting the local broadcasts they reply with. Every test starts intents with
 * send(), which clears the shared received list, has the host run, then turns each broadcast into
 * a short "ACTION STATUS" string for comparison. The action names and extra keys are built per
 * service from its class name and namespace, so one test body covers services that use different
 * naming. The current playlist is held in static state on the service class and set and read by
 * reflection, so listen() resets it before every test.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The five playlist services, driven as a caller does: intents in, local broadcasts out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Each row is a class simple name plus the namespace its actions and extras are built under;
     * the last service uses a different namespace from the other four.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1604367660_36b0bb3414_PlaylistManager.class.getSimpleName(), "com.valdelio.lgushintagisulofln"},
                {Audioplayer_1604367978_620a3205a6_PlaylistManager.class.getSimpleName(), "com.valdelio.lgushintagisulofln"},
                {Audioplayer_1604368293_6c2133c2dd_PlaylistManager.class.getSimpleName(), "com.valdelio.lgushintagisulofln"},
                {Audioplayer_1604368974_8684894574_PlaylistManager.class.getSimpleName(), "com.valdelio.lgushintagisulofln"},
                {Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.class.getSimpleName(), "com.example.playerapp"},
        });
    }

    private final Class<?> type;
    private final String prefix;
    private final String extra;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagersTest(String name, String namespace) throws ClassNotFoundException {
        type = Class.forName("com.valdelio.lgushintagisulofln." + name);
        // Drops the "_PlaylistManager" suffix and re-appends ".PlaylistManager.", so class
        // X_PlaylistManager in namespace ns gives "ns.X.PlaylistManager.", which prefixes both
        // actions and broadcasts.
        prefix = namespace + "." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
        // Extra keys carry no class part, so every service in one namespace shares them.
        extra = namespace + ".PlaylistManager.extra.";
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        // Every category on a broadcast must appear in the filter for it to match, so broadcasts
        // that carry the default category would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts pile up here until send() clears the list, so received always holds
                // only the replies to the latest send().
                received.add(intent);
            }
        }, filter);
        // Static state can outlive a single test, so this clears it;
        // expandWithoutACurrentPlaylistFails depends on starting with no playlist.
        setCurrentPlaylist(null);
    }

    private void setCurrentPlaylist(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Intent intent(String action) {
        // Giving both the action and the service class makes the intent target this service
        // explicitly.
        return new Intent(prefix + "action." + action, null, app, type);
    }

    private Intent expandAndSave(String filename) {
        // Expansion builds tracks from these four parallel resource arrays and, with
        // SAVE_AFTER_EXPANDING set, also writes the playlist to FILENAME.
        return intent("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.audio_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.audio_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
                .putExtra(extra + "FILENAME", filename).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(String filename, long maxAge) {
        return intent("LOAD").putExtra(extra + "FILENAME", filename).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Starts the intents, runs the host and returns the broadcast actions and statuses received. */
    private List<String> send(Intent... intents) {
        received.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        // The host runs only after all intents are started, so a batch such as CANCEL followed by
        // LOAD reaches the service before any of it is handled.
        host.run();
        List<String> events = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(extra + "STATUS");
            // Removes the prefix and "broadcast." and appends the status if one is present, e.g.
            // ".PlaylistManager.broadcast.ERROR" with status ERROR_LOADING becomes "ERROR
            // ERROR_LOADING".
            events.add(intent.getAction().substring(prefix.length() + "broadcast.".length()) + (status == null ? "" : " " + status));
        }
        return events;
    }

    @Test
    public void expandSavesThenLoadReadsThePlaylistBack() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("mix", "My mix").build());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expandAndSave("mix.json")));
        // The expanded playlist is also visible in AudioService's static field; two tracks match
        // the two entries read back below.
        assertEquals(2, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist").tracks.size());
        // Clearing the current playlist means the following load can only succeed by reading the
        // saved file.
        setCurrentPlaylist(null);

        // A max age of 0 is used wherever a fresh read should succeed; compare the 1 ms case that
        // reports STALE.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send(load("mix.json", 0)));
        assertEquals("mix", received.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = ReflectionHelpers.callStaticMethod(type, "getCurrentPlaylist");
        assertEquals("My mix", loaded.name);
        assertEquals(2, loaded.tracks.size());
        assertEquals("android.resource://com.valdelio.lgushintagisulofln/raw/track_two", loaded.tracks.get(1).path);
        assertEquals("Track two", loaded.tracks.get(1).title);
        assertEquals("audio/wav", loaded.tracks.get(1).type);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws InterruptedException, IOException {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load("missing.json", 0)));
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{".getBytes("UTF-8"));
        // A file that exists but holds the truncated JSON "{" still yields PLAYLIST_NOT_LOADED,
        // not the separate ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load("broken.json", 0)));
        // An empty filename is reported as a general ERROR broadcast rather than as a playlist not
        // loaded.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), send(load("", 0)));

        setCurrentPlaylist(new Playlist.PlaylistBuilder("old", "Old").build());
        send(expandAndSave("old.json"));
        // Sleeping 10 ms makes the saved file older than the 1 ms max age, so the load reports
        // STALE.
        Thread.sleep(10);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), send(load("old.json", 1)));
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() {
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), send(expandAndSave("none.json")));
    }

    @Test
    public void cancelMakesTheNextLoadReportCancelled() {
        setCurrentPlaylist(new Playlist.PlaylistBuilder("c", "C").build());
        send(expandAndSave("c.json"));
        // The cancel in the same batch turns the following load into an ERROR with
        // CANCELLED_LOADING, and no PLAYLIST_LOADED is sent.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), send(intent("CANCEL"), load("c.json", 0)));
    }

    @Test
    public void statusReadersCountExpandingAsLoadingAndSaving() {
        String prefs = type == Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.class
                ? Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.getPreferencesName() : prefix.substring(0, prefix.length() - 1);
        // commit() writes synchronously, so the status readers below see EXPANDING.
        app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        ClassParameter<ContextWrapper> context = ClassParameter.from(ContextWrapper.class, app);
        assertTrue((Boolean) ReflectionHelpers.callStaticMethod(type, "isLoading", context));
        assertTrue((Boolean) ReflectionHelpers.callStaticMethod(type, "isExpanding", context));
        // Services whose simple name contains these substrings expose isSaving; the rest expose
        // isSavingOrExpanding.
        String saving = type.getSimpleName().contains("8684") || type.getSimpleName().contains("f5a4") ? "isSaving" : "isSavingOrExpanding";
        assertTrue((Boolean) ReflectionHelpers.callStaticMethod(type, saving, context));
    }
}
