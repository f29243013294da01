/*
 * Runs every scenario against four player activity classes loaded by name; each row also gives the
 * two track-info lines that differ between screens. Saved playlists go to <name>.playlist,
 * playlist status is read by reflection from the matching _PlaylistManager class, and playback is
 * checked on the MediaPlayer inside the AudioService that Host created. Fake media comes from
 * Robolectric's shadow registries, keyed by DataSource.
 */
package com.valdelio.lgushintagisulofln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * The four player screens, used as a person would, with the host running their services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest {
    /**
     * The first track of the screens' default list, addressed as a raw resource; its DataSource
     * keys the shadow player and metadata entries.
     */
    private static final String TRACK_ONE = "android.resource://com.valdelio.lgushintagisulofln/raw/track_one";

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the class name, then the expected fourth and sixth lines of the track
        // info; the first two show Genre and Path, the third Genre and Description, the fourth
        // Year and Description.
        return Arrays.asList(new Object[][] {
                {"Audioplayer_1604367978_620a3205a6", "Genre: Rock", "Path: " + TRACK_ONE},
                {"Audioplayer_1604368293_6c2133c2dd", "Genre: Rock", "Path: " + TRACK_ONE},
                {"Audioplayer_1604368974_8684894574", "Genre: Rock", "Description: One second of silence"},
                {"Audioplayer_1604369416_f5a4d8a38d", "Year: 1999", "Description: One second of silence"},
        });
    }

    private final String name;
    private final Class<? extends Activity> type;
    private final String fourthLine;
    private final String sixthLine;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds one instance per test, so each test starts with no services and a fresh
     * LocalBroadcastManager.
     */
    private final Host host = new Host();

    public PlayersTest(String name, String fourthLine, String sixthLine) throws ClassNotFoundException {
        this.name = name;
        this.type = Class.forName("com.valdelio.lgushintagisulofln." + name).asSubclass(Activity.class);
        this.fourthLine = fourthLine;
        this.sixthLine = sixthLine;
    }

    private Activity open() {
        Activity screen = Robolectric.buildActivity(type).setup().get();
        // setup() runs create, start and resume; host.run then carries out the service starts the
        // screen made, so the playlist status reflects their work.
        host.run();
        return screen;
    }

    private RecyclerView tracks(Activity screen) {
        return screen.findViewById(R.id.tracks);
    }

    private void tap(Activity screen, int position) {
        tracks(screen).getChildAt(position).performClick();
    }

    private void saveScreenPlaylist(String path) throws IOException {
        // The title "Odd track" and the description "Somewhere else" let the assertions tell that
        // this playlist, not the default, was loaded.
        Playlist playlist = new Playlist.PlaylistBuilder(name, "Saved").addTracks(new String[] {path},
                new String[] {"Odd track"}, new String[] {"Somewhere else"}, new String[] {"audio/wav"}).build();
        // Written before the screen opens, so opening reads this file in place of the default
        // list.
        new Playlist.PlaylistLoader(playlist).save(app, name + ".playlist");
    }

    /** Taps track info and waits for its worker thread to post what it found. */
    private Dialog showTrackInfo(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.track_info).performClick();
        // Up to 200 rounds of 10 ms, about two seconds, for loadInfo's thread to post; a
        // ProgressDialog means the result has not come yet.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Stops on a dialog that is not a ProgressDialog, which holds the result, or on any
            // toast, the failure path, where the progress dialog stays latest.
            if (!(dialog instanceof ProgressDialog) || ShadowToast.getLatestToast() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("track info did not come");
    }

    private String message(Dialog dialog) {
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void openingFillsTheGridAndReopeningLoadsTheSavedFile() {
        Activity screen = open();
        assertEquals(2, tracks(screen).getChildCount());
        assertEquals("Track two", ((TextView) tracks(screen).getChildAt(1)).getText().toString());
        Class<?> manager = managerOf();
        // The manager classes name their status reader differently: only the 620a screen uses
        // getStatus.
        String reader = name.contains("620a") ? "getStatus" : "readStatus";
        ClassParameter<ContextWrapper> context = ClassParameter.from(ContextWrapper.class, app);
        assertEquals(PlaylistStatus.SAVED, ReflectionHelpers.callStaticMethod(manager, reader, context));

        Activity again = open();
        assertEquals(PlaylistStatus.FRESH, ReflectionHelpers.callStaticMethod(manager, reader, context));
        assertEquals(2, tracks(again).getChildCount());
    }

    private Class<?> managerOf() {
        try {
            return Class.forName(type.getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tappingATrackPlaysIt() {
        Uri uri = Uri.parse(TRACK_ONE);
        // Registers a 1000 ms duration and a 0 ms preparation delay for the shadow player to use
        // with this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity screen = open();
        tap(screen, 0);
        // The tap starts AudioService; running the host carries out that start, so the player
        // exists.
        host.run();
        MediaPlayer player = ReflectionHelpers.getField(host.services.get(AudioService.class), "player");
        assertEquals(DataSource.toDataSource(app, uri), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals("Track one", ((TextView) screen.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void aMissingTrackFileShowsUnableToPlay() throws IOException {
        saveScreenPlaylist("/no/such/track.wav");
        Activity screen = open();
        tap(screen, 0);
        assertEquals(app.getString(R.string.unable_to_play, "/no/such/track.wav"),
                ((TextView) screen.findViewById(R.id.status)).getText().toString());
        // No AudioService instance was created, so the missing file stopped the tap before any
        // service start.
        assertFalse(host.services.containsKey(AudioService.class));
    }

    @Test
    public void trackInfoShowsTheTags() throws InterruptedException {
        DataSource source = DataSource.toDataSource(app, Uri.parse(TRACK_ONE));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silences");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Activity screen = open();
        tap(screen, 0);
        // The Comment line is empty here for every screen; lines four and six depend on the
        // screen.
        assertEquals(Arrays.asList("Title: Track one", "Artist: Someone", "Album: Silences", fourthLine,
                "Comment: ", sixthLine), Arrays.asList(message(showTrackInfo(screen)).split("\n")));
    }

    @Test
    public void trackInfoOfARemoteTrackHasOnlyTitleAndPlace() throws IOException, InterruptedException {
        // An http path is remote, so no tags are read and artist and album stay empty.
        saveScreenPlaylist("http://localhost/track.mp3");
        Activity screen = open();
        tap(screen, 0);
        String text = message(showTrackInfo(screen));
        assertTrue(text, text.contains("Title: Odd track\nArtist: \nAlbum: \n"));
        // Screens whose sixth line is a Path show the URL; the others show the saved description.
        assertTrue(text, text.endsWith(sixthLine.startsWith("Path") ? "Path: http://localhost/track.mp3" : "Description: Somewhere else"));
    }

    @Test
    public void aRetrieverFailureShowsAToastAndNoInfo() throws InterruptedException {
        // The shadow retriever throws for this source, which loadInfo's catch turns into the
        // failed callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(TRACK_ONE)), new IllegalArgumentException());
        Activity screen = open();
        tap(screen, 0);
        Dialog dialog = showTrackInfo(screen);
        // The progress dialog is left showing; only the toast reports the failure.
        assertTrue(dialog instanceof ProgressDialog);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
