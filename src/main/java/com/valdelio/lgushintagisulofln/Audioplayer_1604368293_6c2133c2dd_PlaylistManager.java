/*
 * Loads, expands and saves a playlist on the service's worker thread, driven by action intents,
 * and reports each outcome through local broadcasts. Each step records a status in a field and
 * also commits it to private SharedPreferences under "STATUS", so other components can query it
 * through the static readStatus helpers without a reference to the service. Loaded and expanded
 * playlists are kept in a static field that outlives the service instance, and they are also
 * handed to AudioService. A cancel intent is caught in onStartCommand on the main thread, where it
 * sets a flag and marks the running tasks cancelled; the worker checks these after loading or
 * building and reports the cancellation.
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

public class Audioplayer_1604368293_6c2133c2dd_PlaylistManager extends IntentService {

	// Playlist state
	private volatile Playlist.PlaylistLoader playlistTask;
	/**
	 * Volatile because the worker thread assigns the task while onStartCommand and onDestroy read
	 * and cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * broadcastError reads this field, so setStatus must run before any error broadcast for the
	 * broadcast to carry the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, it stays set for the life of this instance, so any later load or expand that this
	 * instance handles reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist survives the service being destroyed after its queue drains; expand
	 * and save both start from it.
	 */
	private static Playlist currentPlaylist;
	
	// Local broadcasts
	private LocalBroadcastManager broadcaster;

	// Persistence constants
	private static final String PREFS_ID = "com.valdelio.lgushintagisulofln.Audioplayer_1604368293_6c2133c2dd.PlaylistManager";

	public Audioplayer_1604368293_6c2133c2dd_PlaylistManager() {
		super("Audioplayer_1604368293_6c2133c2dd_PlaylistManager");
	}

	
	/**
	 * A max age of 0 makes loadPlaylist skip its staleness test, so a stored playlist is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1604368293_6c2133c2dd_PlaylistManager.class);
		intent.putExtra(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // Force reload
		return intent;
	}

	/**
	 * Returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING when no playlist is
	 * produced. If the loader ends cancelled, the status stays as the caller left it, and the
	 * caller checks for cancellation itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		
		Playlist playlist = null;
		
		// Load the playlist
		playlistTask = new Playlist.PlaylistLoader();
		if(playlistTask != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long curTimeGMT = System.currentTimeMillis();
				playlistTask.load(this, filename);
				if(!(playlistTask.isCancelled() || playlistTask.hasFailed())) {
					
					// Example: with the 86400000 ms default and a timestamp 90000000 ms old, the
					// age exceeds the limit and the result is STALE. A timestamp in the future
					// gives a negative age, which is also treated as STALE.
					long ageInMilliseconds = curTimeGMT - playlistTask.timestamp;
					if(maxAgeInMilliseconds > 0L && (ageInMilliseconds < 0L || ageInMilliseconds > maxAgeInMilliseconds)) { // Is the stored playlist too old?
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					
					playlist = playlistTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the caller decides
					// whether to broadcast it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(playlistTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	
	}

	/**
	 * Works from any ContextWrapper, even while the service is not running, and returns UNKNOWN if
	 * nothing is stored. A stored name that matches no PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus pls = PlaylistStatus.UNKNOWN;
		
		SharedPreferences p;
		p = cw.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if(p != null && p.contains("STATUS")) {
			String s = p.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			pls = PlaylistStatus.valueOf(s);
		}
		
		return pls;
	
	}

	// ---------- Intent handling methods and constants ----------
	// ---------------------------------------------------------

	public static String getActionPrefix() {
		return "com.valdelio.lgushintagisulofln.Audioplayer_1604368293_6c2133c2dd.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Intent parameters
	static final String EXTRA_FILENAME = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED, then a saved broadcast. An
	 * IOException is logged and reported as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Storing the save task in playlistTask lets onDestroy see it. onDestroy leaves it running
		// while the status is SAVING.
		playlistTask = new Playlist.PlaylistLoader(playlist);
		if(playlistTask == null) {
			return;
		}
		
		try {
			playlistTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}
		
	/**
	 * Every status change passes through here, so the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus s) {

		SharedPreferences p;
		// commit() writes synchronously, so a readStatus call made right after sees the new value.
		p = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor e;
			e = p.edit();
			if(e != null) {
				e.putString(key, s.name());
				e.commit();
			}
		}
	
	}

	// ---------- Service lifecycle methods ----------
	// -----------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		
		// All broadcast methods use this instance, so they can only run after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state, and the builder through cancel(). Each is
	 * touched only while it is pending or running.
	 */
	@Override
	public void onDestroy() {
		// Stop any tasks that are still in progress (a running save is left alone)
		if(status != PlaylistStatus.SAVING && playlistTask != null) {
			if(playlistTask.isPending() || playlistTask.isRunning()) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expandTask != null) {
			if(expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		
		// Call the super IntentService method
		super.onDestroy();
		
	}
	
	// ---------- Broadcasting methods and constants ----------
	// --------------------------------------------------------

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()  + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()  + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()  + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()  + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix()  + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.PLAYLIST_ID";
	
	private void broadcastPlaylistSaved(String savedFileName) {
		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, savedFileName);
		broadcaster.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId) {

		Intent i;
		i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, which the caller has already set.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);

	}

	// ---------- Accessors and intent start methods ----------
	// --------------------------------------------------------
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return(readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here. isExpanding and isSavingOrExpanding likewise read only the
	 * persisted status.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus pls = readStatus(cw);
		return(pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = readStatus(cw);
		return(pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the single worker thread, one intent at a time, in the order the intents were
	 * queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String loadFromFile = intent.getStringExtra(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.EXTRA_FILENAME);
			// When the extra is absent, the default of 86400000 ms (24 hours) applies.
			long maxAgeForLoad = intent.getLongExtra(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if(loadFromFile == null || "".equals(loadFromFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(loadFromFile, null);
			}
			else {
				
				Playlist loaded = loadPlaylist(loadFromFile, maxAgeForLoad);
				// Cancellation from any of the three sources takes priority over a successful
				// load. In that case the playlist is not made current and not broadcast, although
				// loadPlaylist has already passed it to AudioService.
				if(cancelled || (playlistTask != null && playlistTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(loadFromFile, null);
				}
				else if(loaded != null) {
					
					// Broadcast the loaded playlist
					if(loaded != null) {
						Intent i;
						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(loaded);
						i.putExtra(EXTRA_FILENAME, loadFromFile);
						i.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else {
				
					// Broadcast the load failure
					Intent i;
					i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist left. That is STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, loadFromFile);
					broadcaster.sendBroadcast(i);
				
				}
			}
	  
		} 
		else if(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist basePlaylist = getCurrentPlaylist();
			
			if(basePlaylist != null) {
				
				String basePlaylistId = basePlaylist.id;
				Playlist expanded = null;

				// Get the incoming parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding;
				// Saving happens only when the flag is true and the filename is not empty. A
				// missing filename (null) still passes this test, and savePlaylist then rejects it
				// with ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancel that arrived before expansion started skips the build. Expanded stays
				// null, so the checks below still run.
				if(cancelled) {
					expanded = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if(basePlaylist != null) {
					Resources r = getResources();
					if(r != null) {

						// Build an expanded copy of the current playlist with the tracks from the resource arrays
						expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
						if(expandTask != null) {

							String files[] = r.getStringArray(filesResId);
							String titles[] = r.getStringArray(titlesResId);
							String descriptions[] = r.getStringArray(descriptionsResId);
							String trackTypes[] = r.getStringArray(trackTypesResId);
							
							// Copy settings from the original Playlist to the new one
							expandTask.description = basePlaylist.description;
							expandTask.imageUri = basePlaylist.imageUri;
							expandTask.author = basePlaylist.author;
							expandTask.category = basePlaylist.category;
							
							// The four arrays come from the resources named in the intent. The
							// built playlist keeps the base playlist's id and name.
							expanded = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
							
						}
					}
				}
			
				// Handle cancelling while we expanded the Playlist
				if(expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if(expanded != null) {

					setStatus(PlaylistStatus.EXPANDED);

					// Notify AudioService
					AudioService.onPlaylistExpanded(expanded);
					
					// Broadcast the expanded playlist
					if(expanded != null) {
						Intent i;
						i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before it is broadcast. Any save
						// comes after, so receivers see EXPANDED first and then SAVED or an error.
						setCurrentPlaylist(expanded);
						i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(i);
					}

					if(saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				}
				else {
							
					// Broadcast the expand failure
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
					
				}
			}
			else {
				// With no current playlist there is nothing to expand, and the error broadcast
				// carries no id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
	   
		} 
		else if(Audioplayer_1604368293_6c2133c2dd_PlaylistManager.ACTION_SAVE.equals(action)) {
				
			setStatus(PlaylistStatus.SAVING);
			// If there is no current playlist, savePlaylist ends in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

		}
		else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}

	}//end onHandleIntent


	/**
	 * Runs on the main thread, so a cancel takes effect at once instead of waiting behind queued
	 * intents. The intent is still passed to super, so it also reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistTask != null) {
				playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
