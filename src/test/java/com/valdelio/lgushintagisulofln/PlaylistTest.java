/*
 * Checks two rules of the playlist file loader without going through a service. A file that is not
 * JSON leaves the loader marked as failed instead of failing the test, and a playlist saved and
 * then loaded back keeps its timestamp unchanged.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Playlist file rules that the services' tests do not reach.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playlistFileRules() throws IOException {
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // A loader built without a playlist is used only for reading.
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(app, "bad.json");
        assertTrue(bad.hasFailed());

        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("t", "T").build());
        saver.save(app, "t.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "t.json");
        assertFalse(loader.hasFailed());
        // The timestamp is stored in the file, so a reload gives the same value that save()
        // recorded.
        assertEquals(saver.timestamp, loader.timestamp);
    }
}
