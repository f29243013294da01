/*
 * Lists the tracks of a stored playlist in a two-column grid and plays the one tapped. onCreate
 * registers a local receiver, then starts Audioplayer_1604369416_f5a4d8a38d_PlaylistManager with a
 * load intent for PLAYLIST_FILE. On NOT_LOADED the receiver installs an empty playlist and
 * requests an expand from resource arrays; on LOADED or EXPANDED it sets the grid's adapter. A tap
 * stores the item and starts TrackLoader.load, whose callback starts AudioService. The info button
 * shows progress dialog 3 and calls TrackLoader.loadInfo, whose handlers fill the info fields and
 * show dialog 2.
 */
package com.valdelio.lgushintagisulofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Player screen: the tracks of its playlist in a grid, the selected track's status, and its
 * track info.
 */
public class Audioplayer_1604369416_f5a4d8a38d extends Activity {
    /**
     * The file name used for loading and, through EXTRA_FILENAME, for saving after expansion.
     */
    private static final String PLAYLIST_FILE = "Audioplayer_1604369416_f5a4d8a38d.playlist";

    /**
     * Set by Audioplayer_1604369416_f5a4d8a38d_TrackLoadCallback for codes -3 and -1 and reset to
     * null on every tap; when set, updateControls shows it instead of the title.
     */
    String failedFilename;
    /**
     * The six info strings and trackInfoReady are written by the info handlers and reset together
     * by resetTrackInfo.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    boolean trackInfoReady;

    /**
     * Null until a track is tapped, which keeps the info button disabled.
     */
    private AudioItem selected;
    /**
     * The alert text for dialog 2, rebuilt by applyTrackInfo.
     */
    private String trackInfoText = "";
    private TextView status;
    private Button trackInfo;
    private RecyclerView tracks;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only NOT_LOADED is tested; LOADED and EXPANDED both take the else branch.
            if (Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // The empty playlist becomes current before the expand service is started.
                Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
                        "Audioplayer_1604369416_f5a4d8a38d", getTitle().toString()).build());
                // The four parallel arrays supply files, titles, descriptions and types; with
                // EXTRA_SAVE_AFTER_EXPANDING the result is written to PLAYLIST_FILE, so later
                // starts can load it.
                startService(new Intent(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1604369416_f5a4d8a38d.this, Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.class)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio_files)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio_titles)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio_descriptions)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio_track_types)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                // A new adapter replaces the old one on each broadcast, built over the current
                // playlist's track list.
                tracks.setAdapter(new AudioItemAdapter(
                        Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.getCurrentPlaylist().tracks,
                        new AudioItemAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(AudioItem item) {
                                selected = item;
                                // Reset before the new load so a failure from the last tap is not
                                // shown for this track.
                                failedFilename = null;
                                TrackLoader.load(item, new Audioplayer_1604369416_f5a4d8a38d_TrackLoadCallback(
                                        Audioplayer_1604369416_f5a4d8a38d.this, item));
                                updateControls();
                            }
                        }));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        status = findViewById(R.id.status);
        trackInfo = findViewById(R.id.track_info);
        tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The progress dialog is shown before loadInfo; each of the three handlers removes
                // it.
                showDialog(3);
                TrackLoader.loadInfo(Audioplayer_1604369416_f5a4d8a38d.this, selected,
                        new Audioplayer_1604369416_f5a4d8a38d_TrackInfoCallback(Audioplayer_1604369416_f5a4d8a38d.this, selected),
                        new Audioplayer_1604369416_f5a4d8a38d_ShowTrackInfoTask(Audioplayer_1604369416_f5a4d8a38d.this, selected),
                        new Audioplayer_1604369416_f5a4d8a38d_TrackInfoErrorTask(Audioplayer_1604369416_f5a4d8a38d.this));
            }
        });
        // Runs after the views are found; with no selection it empties the status and disables the
        // button.
        updateControls();
        IntentFilter filter = new IntentFilter(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // CATEGORY_DEFAULT is listed so broadcasts carrying that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request, so its reply is received.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** Plays the loaded track. */
    void handleTrackLoaded(AudioItem item, AudioLoadResult result) {
        startService(new Intent(this, AudioService.class).setData(result.uri));
    }

    /**
     * Called by the info handlers before they set the fields.
     */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoComment = "";
        infoDescription = "";
        trackInfoReady = false;
    }

    /** Makes the text of the track info dialog from the info fields. */
    void applyTrackInfo() {
        // Produces six formatted lines separated by newlines, with none after the last.
        trackInfoText = getString(R.string.info_title, infoTitle) + "\n"
                + getString(R.string.info_artist, infoArtist) + "\n"
                + getString(R.string.info_album, infoAlbum) + "\n"
                + getString(R.string.info_year, infoYear) + "\n"
                + getString(R.string.info_comment, infoComment) + "\n"
                + getString(R.string.info_description, infoDescription);
    }

    void updateControls() {
        // failedFilename takes priority: with "a.mp3" set, the status reads unable_to_play
        // formatted with it, even if a track is selected.
        status.setText(failedFilename != null ? getString(R.string.unable_to_play, failedFilename)
                : selected != null ? selected.title : "");
        trackInfo.setEnabled(selected != null);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 3 is an indeterminate progress dialog and 2 the info alert; cached dialogs reach this
        // only on first show or after removeDialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        } else if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // A cached dialog 2 gets the current trackInfoText each time it is shown.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }
}
