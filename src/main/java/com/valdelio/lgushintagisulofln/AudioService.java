/*
 * Plays one track at a time with a single MediaPlayer. Each start command resets it, sets the
 * intent's data Uri as the source and prepares asynchronously, and onPrepared then starts
 * playback. A source that fails stops the service, and onDestroy releases the player.
 */
package com.valdelio.lgushintagisulofln;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the track whose Uri it is started with, and keeps the playlist the playlist services
 * last loaded or expanded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    private static Playlist playlist;
    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
        }
        // reset returns the player to the idle state that setDataSource needs, so a new track can
        // replace one that is still playing or preparing.
        player.reset();
        try {
            player.setDataSource(this, intent.getData());
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
            // Any of the listed failures ends the service, and onDestroy then releases the player.
            stopSelf();
        }
        // If the process is killed, the service is not recreated just to replay this start.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
