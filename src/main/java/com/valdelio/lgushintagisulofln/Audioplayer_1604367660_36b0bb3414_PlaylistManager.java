/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, checks its age and
 * stores the result in the static currentPlaylist; an expand rebuilds that stored playlist with
 * tracks from string-array resources and can then save it; a save writes the stored playlist to a
 * file. Each step's status is kept in a volatile field and also persisted to SharedPreferences, so
 * the static isLoading, isExpanding and isSavingOrExpanding checks can be called from other
 * components. Cancel requests are handled in onStartCommand on the main thread, so they take
 * effect while a queued task is still running.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.valdelio.lgushintagisulofln.Playlist.PlaylistBuilder;
import com.valdelio.lgushintagisulofln.Playlist.PlaylistLoader;
import com.valdelio.lgushintagisulofln.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1604367660_36b0bb3414_PlaylistManager extends IntentService {
    // actions sent to this service
    private static final String ACTION_LOAD = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.action.CANCEL";

    // broadcasts sent from this service
	private static final String BROADCAST_SAVED = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_LOADED = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_NOT_LOADED = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.broadcast.ERROR";

	// name of the shared preferences file holding the status
	private static final String PREFS_NAME = "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager";
	/**
	 * Key under which the status name is stored in the PREFS_NAME preferences file; readStatus and
	 * saveStatus must use the same key.
	 */
	private static final String PREF_STATUS = "STATUS";

    // Used to broadcast results locally.
    private LocalBroadcastManager broadcaster;

    // extra fields sent to this service from intents, and passed in its broadcasts
    private static final String PLAYLIST_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILENAME = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECONDS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Extra carrying status.name() in error and not-loaded broadcasts, so receivers can tell why a
	 * task ended.
	 */
	private static final String STATUS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.STATUS";

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand and not reset anywhere in this class, so every later
     * load or expand on this instance reports as cancelled.
     */
    private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save so onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/**
	 * Static so the playlist produced by one intent survives for the next: a load or expand stores
	 * it, and a later expand or save reads it.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1604367660_36b0bb3414_PlaylistManager() {
        super("Audioplayer_1604367660_36b0bb3414_PlaylistManager");
    }

	/**
	 * Matches the start of the action and broadcast names and PREFS_NAME, but not the extra keys,
	 * which use a shorter prefix.
	 */
	public static String getPrefix(){
		return "com.valdelio.lgushintagisulofln.Audioplayer_1604367660_36b0bb3414.PlaylistManager.";
	}

	/**
     * Helper method for creating an intent that starts this service to load a playlist.
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604367660_36b0bb3414_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A maximum age of 0 switches off the staleness check in loadPlaylist, so a file loaded
		// through this intent is accepted however old it is.
		intent.putExtra(MAX_AGE_MILLISECONDS, 0l);

		return intent;
	}

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load runs, so a slow read does not count toward the
				// file's age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, leaving
				// onHandleIntent to set CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// nothing to return
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// validation of the most recent playlist updates
					long diffTime = timeNow - loader.timestamp;
					// Example: timeNow 1,000,000, timestamp 900,000 and a maximum age of
					// 86,400,000 give a diff of 100,000, so the file is fresh; a timestamp later
					// than timeNow gives a negative diff and is treated as stale.
					if (maxAgeMilliSecs > 0 && (( diffTime < 0l || diffTime > maxAgeMilliSecs))) {
						// Playlist file is too old. Stop loading.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Up to date. Let's make a new Playlist.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the new playlist before the LOADED
						// broadcast is sent by onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// With no stored status, or no preferences, UNKNOWN is returned; a stored name that
		// matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String st = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(st);
		};
		return status;
	}

	static void setCurrentPlaylist(Playlist audioPlaylist) {
		Audioplayer_1604367660_36b0bb3414_PlaylistManager.currentPlaylist = audioPlaylist;
	}

	/**
     * Handle action save a playlist in the provided background thread with the provided
     * parameters.
     */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or missing name or playlist ends the save at once with ERROR_SAVING and an
		// error broadcast carrying whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the write so onDestroy leaves the loader running while the file is
		// written.
		setStatus(PlaylistStatus.SAVING);

        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The saved broadcast goes out only after SAVED is stored, so a receiver that calls
			// readStatus sees the final state.
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException, since success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the in-memory field and the persisted value stay in
     * step.
     */
    private void setStatus(PlaylistStatus itemStatus) {
        this.status = itemStatus;
		saveStatus(PREF_STATUS, itemStatus);
    }

    /**
     * Broadcasts that a playlist has been saved.
     */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the worker moves on
				// and any reader sees the latest step.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcast an error message that this service was not able to complete its task.
	 * @param filename
	 * @param audioPlaylistId
	 */
    private void broadcastError(String filename, String audioPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error status is read from the field, so callers set the status before broadcasting.
		intent.putExtra(STATUS, status.name());
		// one of the following will usually be sent ...
		if (filename != null) {
			intent.putExtra(FILENAME, filename);
		}
		if (audioPlaylistId != null) {
			intent.putExtra(PLAYLIST_ID, audioPlaylistId);
		}
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Expand the loaded playlist by building its tracks from the given string array resources.

	 * @param FilesResId the resId of the String array of the track files.
	 * @param TitlesResId the resId of the String array of the track titles.
	 * @param DescriptionsResId the resId of the String array of the track descriptions.
	 * @param TrackTypesResId the resId of the String array of the track types.
	 */
	private Playlist expandLoadedPlaylist(int FilesResId, int TitlesResId, int DescriptionsResId, int TrackTypesResId) {
		Playlist expandedPlaylist = null;
		// Reads the playlist stored by an earlier load; the new playlist keeps its id and name.
		Playlist existingPlaylist = Audioplayer_1604367660_36b0bb3414_PlaylistManager.currentPlaylist;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, existingPlaylist.id);
		} else if (existingPlaylist == null) {
		} else {
			Resources res = this.getResources();
			if (res != null) {
				// A fresh builder is stored in the field so a cancel arriving meanwhile can reach
				// it.
				builder = new PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
				if (builder != null) {
					String[] files = res.getStringArray(FilesResId);
					String[] titles = res.getStringArray(TitlesResId);
					String[] descriptions = res.getStringArray(DescriptionsResId);
					String[] trackTypes = res.getStringArray(TrackTypesResId);

					// Description, image, author and category are copied so the expanded playlist
					// differs from the loaded one only by its tracks.
					builder.description = existingPlaylist.description;
					builder.imageUri = existingPlaylist.imageUri;
					builder.author = existingPlaylist.author;
					builder.category = existingPlaylist.category;
					// The four arrays are passed in step, so their entries line up by index.
					expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		return expandedPlaylist;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// A loader is marked cancelled only when no save is under way, so a save in progress
		// finishes writing; a running builder is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions sent to this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// defaults to 24 hours
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECONDS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
                // loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, which the
                // not-loaded broadcast below passes on.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checks the service flag as well as the loader and builder, because a cancel can
                // arrive while load is blocked.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // it has been cancelled: update the status
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                } else {
					if (playlist == null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(STATUS, status.name());
						intent2.putExtra(FILENAME, filename);
						broadcaster.sendBroadcast(intent2);
					} else {
						if (playlist != null) {
							intent = new Intent();
							intent.setAction(BROADCAST_LOADED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast, so a receiver
							// that calls getCurrentPlaylist sees it.
							Audioplayer_1604367660_36b0bb3414_PlaylistManager.setCurrentPlaylist(playlist);
							intent.putExtra(FILENAME, filename);
							intent.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent);
						}
					}
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs a playlist stored by an earlier load or expand; without one the
				// request ends with ERROR_EXPANDING and no id.
				final Playlist existingPlaylist = Audioplayer_1604367660_36b0bb3414_PlaylistManager.currentPlaylist;
				String playlistId = null;
				if (existingPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				playlistId = existingPlaylist.id;

				final int FilesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int TitlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int DescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int TrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				final String filenameRoot = intent.getStringExtra(FILENAME);
				// A null filename still passes the empty-string test, so the boolean extra alone
				// decides, and savePlaylist then rejects the null name with ERROR_SAVING.
				final boolean andThenSaveIt = !"".equals(filenameRoot) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

				final Playlist expandedPlaylist = expandLoadedPlaylist(FilesResId, TitlesResId, DescriptionsResId, TrackTypesResId);
				// A builder cancelled during expansion overrides any result, even a built
				// playlist.
				if (builder != null && builder.isCancelled()) {
                    // it has been cancelled: update the status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
                    return;
				}
				if (expandedPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is updated before the expanded playlist replaces the
					// current one and is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						intent = new Intent();
						intent.setAction(BROADCAST_EXPANDED);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1604367660_36b0bb3414_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						intent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent);
					}
                    // The save runs on the same worker thread after the EXPANDED broadcast, so
                    // receivers get that broadcast first and then a saved or error broadcast.
                    if (andThenSaveIt) {
						savePlaylist(expandedPlaylist, filenameRoot);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist the last load or expand stored.
                final Playlist playlist = Audioplayer_1604367660_36b0bb3414_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(FILENAME);
				if (playlist == null || filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
				}
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
		}
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
     * Cancels the ongoing task and stops this service when a cancel action arrives.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a task that is already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels a pending or running
				// loader or builder unless a save is under way.
				stopSelf();
			}
		}
		// The cancel intent is still passed to the superclass and queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Reads the persisted status, so it reflects the last step written by any instance of the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Also true while expanding, so callers treat an expansion as a load still in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * True while a save or an expansion is under way, matching the two states in which the current
	 * playlist may be about to change or be written.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
