/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in shared preferences, so other components can poll progress through the static readStatus
 * helpers. A successful load or expand stores its result in the static currentPlaylist, and later
 * expand and save requests work on that playlist, so a load has to come first. Cancel requests are
 * caught in onStartCommand on the main thread and mark the active loader or builder, which the
 * worker checks once its step returns.
 */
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

public class Audioplayer_1604368974_8684894574_PlaylistManager extends IntentService {

	/**
	 * Prefix shared by every action and broadcast name below; getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String ACTION_BASE = "com.valdelio.lgushintagisulofln.Audioplayer_1604368974_8684894574.PlaylistManager.";

	private static final String EXTRA_BASE = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.";

	/** Action to load a playlist */
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	/** Action to expand the current playlist with tracks from resource arrays */
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	/** Action to save a playlist to a file */
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/** Action to cancel */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/** Action broadcasted when a playlist has been loaded */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

	/** Action broadcasted when a playlist could not be loaded */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

	/** Action broadcasted when a playlist has been saved */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

	/** Action broadcasted when a playlist has been expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

	/** Action broadcasted when an error has occurred or an operation was cancelled */
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

	/** Extra for the filename of the playlist to load or save */
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	/** Extra for the playlist ID */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/** Extra for the current playlist status */
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	/** Extra for the resource ID for the array of filenames */
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	/** Extra for the resource ID for the array of titles */
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

	/** Extra for the resource ID for the array of descriptions */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	/** Extra for the resource ID for the array of track types */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/** Extra for the age (in milliseconds) that a playlist is valid for */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	/** Extra to save the playlist after it has been expanded */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/** Shared preferences key under which the status is stored */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread but read in onDestroy on the main thread; volatile keeps those
	 * reads current.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can cancel it
	 * from the main thread mid-operation.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Holds the builder of the latest expand so a cancel can reach it while tracks are being
	 * added.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent; load checks it after loading and expand checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; the static getter and setter below share it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	public Audioplayer_1604368974_8684894574_PlaylistManager() {
		super("Audioplayer_1604368974_8684894574_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go only to receivers inside this app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, a running loader is left alone so the write is not cut off; in every other
		// state a pending or running load is marked cancelled.
		if (!(status == PlaylistStatus.SAVING)) {

			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// An expansion in progress is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than 86400000 ms (24 hours) count as stale;
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then omits the filename when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is tested after loading returns, so a cancel during the load
					// discards even a playlist that was read successfully.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// A null playlist here means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and the broadcast carries that status name.
						broadcastPlaylistNotLoaded(filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist from the last successful load or expand; with
				// none it ends in ERROR_EXPANDING with no IDs.
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must supply all four array IDs: a missing extra yields 0, which is
					// not a valid resource ID, so getStringArray would throw.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when the flag is set and the filename isn't empty; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);

					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id and name and is stored
							// in expander before work starts, so a cancel can reach it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filesList = resources.getStringArray(filesResourceId);
								final String[] titlesList = resources.getStringArray(titlesResourceId);
								final String[] descriptionsList = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypesList = resources.getStringArray(trackTypesResourceId);

								// Copies the metadata so the expanded playlist keeps the original
								// description, image URI, author and category.
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = playlist.description;
								builder.imageUri = playlist.imageUri;
								builder.author = playlist.author;
								builder.category = playlist.category;
								expandedPlaylist = builder
										.addTracks(filesList, titlesList, descriptionsList, trackTypesList)
										.build();
							}
						}
					}

					// Builder cancellation takes precedence over a built result, so a playlist
					// finished after a cancel is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {

							// AudioService is told before the broadcast, and
							// broadcastPlaylistExpanded replaces currentPlaylist, so later expand
							// and save requests see the expanded playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							broadcastPlaylistExpanded(expandedPlaylist);
						}

						if (save) {
							// Saving replaces fileLoader and moves the status from EXPANDED to
							// SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or an empty filename gives
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// onStartCommand runs on the main thread before the intent is queued, so a cancel
				// takes effect while the worker is still busy with an earlier request.
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stopping leads to onDestroy, which repeats the cancellation of any pending or
				// running loader and builder.
				stopSelf();
			}
		}

		// The super call still queues the cancel intent, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;

		// Stored in the field before loading so onStartCommand can cancel it during the load.
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				// The clock is read before load, so time spent loading does not add to the file's
				// age.
				long time = System.currentTimeMillis();
				fileLoader.load(this, filename);

				if (!(fileLoader.isCancelled() || fileLoader.hasFailed())) {
					final long fileAge = time - fileLoader.timestamp;
					// Example: with a max age of 86400000 and a file timestamp 90000000 ms before
					// now, fileAge exceeds the limit, so the status is STALE and the playlist
					// stays null; a timestamp in the future gives a negative age and is also
					// STALE.
					if ((maxAgeMilliseconds > 0) && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);

					} else {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.hasFailed()) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e1) {
				// FileNotFoundException is caught before its parent IOException so that a missing
				// file maps to NOT_FOUND.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e1) {
				e1.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning fileLoader here means that if the service is destroyed while the status is
			// SAVING, onDestroy leaves this loader running.
			fileLoader = new Playlist.PlaylistLoader(playlist);

			if (fileLoader == null) {
				return;
			} else {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);

				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every change is mirrored to shared preferences so that readStatus in other components sees
	 * it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A loaded playlist becomes current only here, when its load is broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why the load failed, such as STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included, while the filename and ID are added only when
		// non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Max age 0 turns off the staleness check, so loads started from here accept a file of any
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604368974_8684894574_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private final static String SHARED_PREFERENCES_NAME = "com.valdelio.lgushintagisulofln.Audioplayer_1604368974_8684894574.PlaylistManager";


	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Takes a ContextWrapper, so any Activity or Service can read the status without binding
		// to this service.
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {

			if (sp.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}

		}

		return status;
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is persisted before the next step
				// runs.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

}
