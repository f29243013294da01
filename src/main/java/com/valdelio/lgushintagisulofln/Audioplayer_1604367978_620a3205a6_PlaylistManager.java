/*
 * An IntentService that loads, expands, saves and cancels a playlist on request, storing each
 * step's status in SharedPreferences and reporting results through local broadcasts.
 * onHandleIntent takes queued intents one at a time on a worker thread. The playlist it works on
 * lives in a static field: load and expand replace it, and save reads it. A cancel intent is
 * caught earlier in onStartCommand on the main thread, which marks the loader and expander as
 * cancelled so the worker's later checks see it. Static helpers read the stored status, so callers
 * holding any ContextWrapper can ask about progress.
 */
package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1604367978_620a3205a6_PlaylistManager extends IntentService {
  private static final String ACTION_PREFIX = "com.valdelio.lgushintagisulofln.Audioplayer_1604367978_620a3205a6.PlaylistManager.";
  
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  
  static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  
  static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  
  static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  
  private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  
  private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
  
  static final String EXTRA_FILENAME = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILENAME";
  
  private static final String EXTRA_STATUS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.STATUS";
  
  private static final String EXTRA_PLAYLIST_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.PLAYLIST_ID";
  
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  static final String EXTRA_TITLES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.TITLES_RES_ID";
  
  static final String EXTRA_FILES_RES_ID = "com.valdelio.lgushintagisulofln.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * Shared by every instance of the service. It is set only after a load or expand succeeds, or
   * through setCurrentPlaylist, and it is read by expand and save.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * Volatile because onStartCommand and onDestroy on the main thread change its state while the
   * worker thread is using it.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  /**
   * Mirrors the value stored under the "STATUS" preference key, and broadcastError reads this
   * copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Only a cancel intent sets this, and this class never clears it. Later load and expand intents
   * handled by the same instance therefore report cancellation.
   */
  private volatile boolean cancelled;
  
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  
  public Audioplayer_1604367978_620a3205a6_PlaylistManager() {
    super("Audioplayer_1604367978_620a3205a6_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
   * onHandleIntent falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1604367978_620a3205a6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. The cancelled
   * path leaves status at LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        // The time is taken before the load starts, so the age is measured from when the request
        // began.
        long age, now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        } 
        age = now - this.loader.timestamp;
        // Worked example: with a max age of 86400000 and a timestamp 3600000 ms before now, the
        // age is 3600000 and the playlist counts as fresh. A negative age, where the timestamp is
        // later than now, counts as stale.
        if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent checks for
          // cancellation or sends its own broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        } 
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. Stored values always come from
   * PlaylistStatus.name(), so valueOf gets an existing constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valdelio.lgushintagisulofln.Audioplayer_1604367978_620a3205a6.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    } 
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
   * playlist is wrapped in a new loader that replaces this.loader, and onDestroy leaves that
   * loader alone while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return; 
    try {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } 
  }
  
  /**
   * Updates the in-memory copy and the stored copy together, so instance code and the static
   * getStatus readers see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.valdelio.lgushintagisulofln.Audioplayer_1604367978_620a3205a6.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the stored status is on disk before
        // the next step runs.
        editor.commit();
      } 
    } 
  }
  
  /**
   * The current status goes into the broadcast, so receivers can tell which stage failed. The
   * filename and id are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename); 
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Reads the stored status, so this works from any component without a reference to the service.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return PlaylistStatus.SAVING.equals(playlistStatus) || PlaylistStatus.EXPANDING.equals(playlistStatus);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return PlaylistStatus.EXPANDING.equals(getStatus(context));
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus playlistStatus = getStatus(context);
    return PlaylistStatus.LOADING.equals(playlistStatus) || PlaylistStatus.EXPANDING.equals(playlistStatus);
  }
  
  public void onCreate() {
    super.onCreate();
    // Every broadcast goes through this instance, so it must be set before any intent is handled.
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy() {
    // The loader is not cancelled while the status is SAVING, which lets a save in progress
    // finish. Otherwise a running or pending loader is cancelled by setting its state directly.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return; 
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is stored before the filename is checked, so isLoading reports true as soon as
      // handling starts.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } 
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation takes priority over the result. Even if a playlist was loaded and
      // AudioService was already told, the outcome is CANCELLED_LOADING and currentPlaylist stays
      // unchanged. The expander check covers an expander left over from an earlier expand in this
      // instance.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on a successful, uncancelled load.
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcaster.sendBroadcast(broadcast);
        } 
      } else {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, so
        // receivers can tell why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(broadcast);
      } 
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a snapshot of the shared field, so the rest of this branch works on one playlist
      // even if the field changes.
      Playlist source = currentPlaylist;
      if (source == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      // The id is kept here so the later error broadcasts can name the source playlist.
      String id = source.id;
      // All four ids fall back to 0, so callers must supply every one of them for getStringArray
      // to find a resource.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename turns saving off. A null filename passes this test, but savePlaylist
      // then rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expanded = null;
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
      } else {
        Resources resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expanded playlist keeps the source's description, imageUri, author and category.
            this.expander.description = source.description;
            this.expander.imageUri = source.imageUri;
            this.expander.author = source.author;
            this.expander.category = source.category;
            // addTracks takes the four arrays from the resources, which hold files, titles,
            // descriptions and track types.
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          } 
        } 
      } 
      // Checked after building because a cancel from onStartCommand can arrive while addTracks or
      // build is running.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, id);
        return;
      } 
      if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the broadcast goes out and before currentPlaylist is
        // replaced.
        AudioService.onPlaylistExpanded(expanded);
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        this.broadcaster.sendBroadcast(broadcast);
        // Saving runs inside the same intent, so the stored status goes from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expanded, fileName); 
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, id);
      } 
    } else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again, unless the playlist or filename is invalid, in which case
      // the status becomes ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    } 
  }
  
  /**
   * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
   * waiting behind queued work. The cancel intent is still passed to super and queued, and
   * onHandleIntent does nothing with it.
   */
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
