package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link android.app.Service} sets the status of the playlist being loaded, saved or expanded,
 * saves/loads <code>Playlist</code>s to/from a file (locally), and expands a
 * <code>Playlist</code>. The status is kept in the shared preferences and results are reported
 * through local broadcasts.
 */
public class Audioplayer_1604369416_f5a4d8a38d_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread, so
     * the field is volatile. onStartCommand sets the loader's state to CANCELLED directly.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set on the main thread by ACTION_CANCEL. It is never reset, so every later load or expand
     * handled by this instance also reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives a single service instance. ACTION_EXPAND and ACTION_SAVE
     * read it, and ACTION_LOAD or ACTION_EXPAND replace it.
     */
    static private Playlist currentPlaylist;

    /**
     * The in-memory copy of the last status. broadcastError and the not-loaded broadcast read it,
     * so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1604369416_f5a4d8a38d_PlaylistManager() {
        super("Audioplayer_1604369416_f5a4d8a38d_PlaylistManager");
    }

    static public String getPreferencesName() {
        return "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager";
    }

    /**
     * This method checks if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set
     * status to {@link PlaylistStatus#EXPANDING}
     * @param context Context that needs to know if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} is expanding
     * @return boolean if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set status to {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * This method reads the status of the playlist being loaded, saved or expanded.
     * @param context application context
     * @return UNKNOWN if no stored status is retrieved
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when nothing has been written yet. A stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(
                getPreferencesName(),
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            final String key = "STATUS";
            if (sharedPreferences.contains(key)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(
                        key,
                        PlaylistStatus.UNKNOWN.name()
                ));
            }
        }
        return status;
    }

    /**
     * This method checks if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set
     * status to {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     * @param context Context that needs to know if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} is loading
     * @return boolean if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set status to {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand can end
        // with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * This method checks if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set
     * status to {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
     * @param context Context that needs to know if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} is saving
     * @return boolean if {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager} has set status to {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here rather than in the constructor, because a Service has no Context attached
        // until onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, on the main thread, because onHandleIntent would only see this intent
            // after the current work finished. The running loader and expander are flagged
            // instead, and the worker checks them afterwards.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true; // abort loading and cancel immediately
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service even if more intents are queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued. It reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the loader that is writing a save. It is left running so a
        // file is not cut off halfway.
        if (status != PlaylistStatus.SAVING) { // don't abort while saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This method handles the load, expand and save actions on the worker thread of this
     * {@link IntentService}.
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours (86,400,000 ms) when the extra is absent.
                // createLoadIntent puts 0 here, which turns the age check off.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS // default
                );
                Playlist loadedPlaylist = null;
                if (filename != null && ! "".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation can arrive while loadPlaylist runs, so it is checked only after
                    // the load returns. It takes priority over a playlist that did load.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // already get the new playlist.
                        setCurrentPlaylist(loadedPlaylist);

                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever status loadPlaylist left, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename is reported without ever creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                // Expanding works on the playlist kept in memory, so a load or an expand must have
                // set it first.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = (playlist != null)? playlist.id : null;

                // Each resource ID defaults to 0 when its extra is absent. All four must name
                // string arrays.
                int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID,
                        0
                );
                int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID,
                        0
                );
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID,
                        0
                );
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID,
                        0
                );
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string is excluded here. A null filename still reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false // default
                );

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, (playlist != null)? playlist.id : null);
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                    titles = resources.getStringArray(titlesResId),
                                    descriptions = resources.getStringArray(descriptionsResId),
                                    types = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.imageUri = playlist.imageUri;
                            expander.author = playlist.author;
                            expander.category = playlist.category;

                            // The four arrays are passed in the same order as read: files, titles,
                            // descriptions, types.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }

                // The expander is checked after building, because ACTION_CANCEL can call
                // expander.cancel() while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Set before the EXPANDED broadcast, so receivers and a later ACTION_SAVE see
                    // the expanded playlist.
                    setCurrentPlaylist(expandedPlaylist); // keep a copy in memory for saving

                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(broadcast);

                    if (shouldSave) {
                        // The save runs after the EXPANDED broadcast. Status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is in memory. With no current playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This method loads the playlist from a local file, updating the status along the way.
     * @param filename String filename used to load the playlist to play
     * @param maxAgeMillisecs long maximum age of the playlist in milliseconds; values below 1 disable the check
     * @return the loaded playlist or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it from the main thread.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Age is measured from when this load started, not from when it ended. Example: start
            // 100,000,000, timestamp 10,000,000, so elapsed is 90,000,000, above the 86,400,000
            // default, giving STALE.
            long elapsed = startTime - loader.timestamp;
            // A timestamp later than the start gives a negative elapsed value, which is also
            // treated as stale. With maxAgeMillisecs of 0 or less, any timestamp is accepted.
            if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs)) { // too old
                setStatus(PlaylistStatus.STALE);

                return playlist;
            } else {
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * This method saves to the specified file.
     * @param result Playlist to save
     * @param filename String name of the file to save the Playlist in
     */
    private void savePlaylist(Playlist result, String filename) {
        if (result == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set again because the expand path arrives here with status EXPANDED. This also keeps
        // onDestroy from cancelling the loader below.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader left by an earlier load. onDestroy now sees this one.
        loader = new Playlist.PlaylistLoader(result);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * This method sets the current status and saves it to be read later
     * @param status PlaylistStatus current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Written to shared preferences so the static is/readStatus methods can query it from any
        // Context.
        saveStatus("STATUS", status);
    }

    /**
     * This method saves the specified PlaylistStatus with the application's preferences
     * @param key String used to save the status
     * @param status PlayListStatus to save
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                getPreferencesName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is current before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(result);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers set the error or cancelled status first.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(
                    EXTRA_FILENAME,
                    filename
            );
        }
        if (playlistId != null) {
            error.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }
        localBroadcastManager.sendBroadcast(error);
    }

    /**
     * This method builds an {@link android.content.Intent} that loads the specified file in the
     * worker thread of this service, without a maximum age. Results are reported through
     * local broadcasts.
     *
     * @see #BROADCAST_ERROR
     * @see #BROADCAST_PLAYLIST_LOADED
     *
     * @param context Context to use to create the Intent
     * @param filename String name of the local file to load
     * @return Intent to load the specified playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1604369416_f5a4d8a38d_PlaylistManager.class
        );
        load.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a saved playlist of any age loads.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * This method sets the Playlist kept in memory by {@link Audioplayer_1604369416_f5a4d8a38d_PlaylistManager}.
     * @param playlist Playlist to keep in memory
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Use this if you need to query the playlist
     * @return current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Public action to allow other classes to cancel loading or expanding a playlist. Send an
     * {@link Intent} with this action in the Intent.
     */
    static public final String ACTION_CANCEL = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.action.CANCEL";

    /**
     * Action to load a playlist from the local file named in {@link #EXTRA_FILENAME}.
     *
     * @see #EXTRA_FILENAME
     * @see #BROADCAST_PLAYLIST_LOADED
     * @see #BROADCAST_ERROR
     */
    static final String ACTION_LOAD = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.action.LOAD";

    /**
     * Action to expand the current playlist from string-array resources.
     *
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     * @see #BROADCAST_PLAYLIST_EXPANDED
     * @see #BROADCAST_PLAYLIST_SAVED
     * @see #BROADCAST_ERROR
     */
    static final String ACTION_EXPAND = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.action.EXPAND";

    /**
     * Private Action to allow the current Playlist to be saved to a local file.
     *
     * @see #EXTRA_FILENAME
     */
    static final String ACTION_SAVE = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.action.SAVE";

    /**
     * Extra type for use with {@link #ACTION_LOAD} and {@link #ACTION_SAVE}. Set this to the
     * name of the local file.
     */
    static public final String EXTRA_FILENAME = "com.example.playerapp.PlaylistManager.extra.FILENAME";

    /**
     * Extra type for use with {@link #ACTION_EXPAND}. This is the Resource ID of the string array
     * with the track files used to expand the <code>Playlist</code>.
     */
    static public final String EXTRA_FILES_RES_ID = "com.example.playerapp.PlaylistManager.extra.FILES_RES_ID";

    static public final String EXTRA_TITLES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID";

    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra type to allow the user to set the maximum time elapsed since the playlist was
     * created/updated. Any value < 1 will be ignored.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra type to allow the user to cache the results of expanding the <code>PlayList</code>.
     * To do this, set this to true.
     */
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra type broadcasted. The status string is the name of a <code>PlaylistStatus</code>
     */
    static public final String EXTRA_STATUS = "com.example.playerapp.PlaylistManager.extra.STATUS";

    /**
     * Extra type broadcasted with {@link #BROADCAST_PLAYLIST_LOADED},
     * {@link #BROADCAST_PLAYLIST_EXPANDED} and {@link #BROADCAST_ERROR}. Holds the
     * <code>String</code> ID of the playlist.
     */
    static public final String EXTRA_PLAYLIST_ID = "com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * This action allows broadcast {@link android.content.Intent}s to receive a
     * notification that a playlist could not be loaded. The following extras are passed with
     * this broadcast:
     *
     * {@link #EXTRA_STATUS}
     *
     * {@link #EXTRA_FILENAME}
     */
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This action allows broadcast {@link android.content.Intent}s to receive a notification that
     * a playlist was loaded. The following extras are passed with this broadcast:
     *
     * {@link #EXTRA_FILENAME}
     *
     * {@link #EXTRA_PLAYLIST_ID}
     */
    static public final String BROADCAST_PLAYLIST_LOADED = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * This action allows broadcast {@link android.content.Intent}s to receive a notification that
     * the playlist was expanded. The following extras are passed with this broadcast:
     *
     * {@link #EXTRA_PLAYLIST_ID}
     */
    static public final String BROADCAST_PLAYLIST_EXPANDED = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * This action allows broadcast {@link android.content.Intent}s to receive a notification that
     * the current playlist has been saved. The following extras are passed with this
     * broadcast:
     *
     * {@link #EXTRA_FILENAME}
     */
    static public final String BROADCAST_PLAYLIST_SAVED = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * This action allows broadcast {@link android.content.Intent}s to receive a notification of an
     * error or a cancellation; the status is broadcasted in {@link #EXTRA_STATUS}.
     *
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} are included when known.
     */
    static public final String BROADCAST_ERROR = "com.example.playerapp.Audioplayer_1604369416_f5a4d8a38d.PlaylistManager.broadcast.ERROR";

    /**
     * Maximum age of a loaded playlist (24 hours), used when the load Intent does not set the
     * {@link #EXTRA_MAX_AGE_MILLISECS} extra.
     */
    static public final long PLAYLIST_MAX_AGE_MILLISECS = 24L * (60L * (60L * 1000L));
}
