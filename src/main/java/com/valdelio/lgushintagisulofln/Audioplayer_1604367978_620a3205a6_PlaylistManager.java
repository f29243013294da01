package com.valdelio.lgushintagisulofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand, save and cancel requests one at a time on the IntentService worker thread.
 * Status is kept in shared preferences so the static helpers can read it from other components.
 */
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
   * Static so the loaded or expanded playlist outlives each service instance. It is replaced only
   * after a successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * The volatile fields are written on the worker thread and read or changed by onStartCommand and
   * onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile Playlist.PlaylistBuilder expander;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private volatile boolean cancelled;
  
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  
  public Audioplayer_1604367978_620a3205a6_PlaylistManager() {
    super("Audioplayer_1604367978_620a3205a6_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets a
   * 24-hour limit instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent intent = new Intent(ACTION_LOAD, null, paramContext, Audioplayer_1604367978_620a3205a6_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, paramString);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. The cancelled
   * and failed paths leave status at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
      try {
        long l1, l2 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
          if (this.loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        } 
        // Age is now minus the file timestamp. Example: a 86400000 ms limit and a file saved 25 h
        // ago gives an age of 90000000, so it is STALE.
        l1 = l2 - this.loader.timestamp;
        // A limit of zero or less accepts any age. Otherwise a negative age, from a timestamp in
        // the future, counts as stale.
        if (paramLong <= 0L || (l1 >= 0L && l1 <= paramLong)) {
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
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
   * Returns UNKNOWN when nothing is stored yet. A stored name that matches no enum constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences("com.valdelio.lgushintagisulofln.Audioplayer_1604367978_620a3205a6.PlaylistManager", 0);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      String str = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(str);
    } 
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty name fails fast with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if (paramPlaylist == null || paramString == null || "".equals(paramString)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return; 
    try {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(paramString);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
    } 
  }
  
  /**
   * commit() writes synchronously, so readers of getStatus see the new value once this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus) {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.valdelio.lgushintagisulofln.Audioplayer_1604367978_620a3205a6.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(paramString, paramPlaylistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * Always carries the current status name. The file name and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String paramString1, String paramString2) {
    Intent intent = new Intent();
    intent.setAction(ERROR_BROADCAST_ACTION);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (paramString1 != null)
      intent.putExtra(EXTRA_FILENAME, paramString1); 
    if (paramString2 != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, paramString2); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String paramString) {
    Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, paramString);
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    boolean bool = true;
    if (!PlaylistStatus.SAVING.equals(playlistStatus) && !PlaylistStatus.EXPANDING.equals(playlistStatus))
      bool = false; 
    return bool;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    boolean bool = false;
    if (PlaylistStatus.EXPANDING.equals(playlistStatus))
      bool = true; 
    return bool;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistStatus playlistStatus = getStatus(paramContextWrapper);
    boolean bool = true;
    if (!PlaylistStatus.LOADING.equals(playlistStatus) && !PlaylistStatus.EXPANDING.equals(playlistStatus))
      bool = false; 
    return bool;
  }
  
  public void onCreate() {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Marks a running or pending load as cancelled, but lets a save in progress finish.
   */
  public void onDestroy() {
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent == null)
      return; 
    String str1 = paramIntent.getAction();
    if (ACTION_LOAD.equals(str1)) {
      setStatus(PlaylistStatus.LOADING);
      String str = paramIntent.getStringExtra(EXTRA_FILENAME);
      // When the caller omits the extra, files older than 86400000 ms (24 h) are treated as stale.
      long l = paramIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (str == null || "".equals(str)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str, (String)null);
        return;
      } 
      Playlist playlist = loadPlaylist(str, l);
      // Cancellation is checked after loading, so a cancel wins even when the file was read.
      // currentPlaylist is then left unchanged.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str, (String)null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          Intent intent = new Intent();
          intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
          intent.addCategory("android.intent.category.DEFAULT");
          // Assigned before the broadcast, so receivers calling getCurrentPlaylist get the new
          // playlist.
          currentPlaylist = playlist;
          intent.putExtra(EXTRA_FILENAME, str);
          intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcaster.sendBroadcast(intent);
        } 
      } else {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, str);
        this.broadcaster.sendBroadcast(intent);
      } 
    } else if (ACTION_EXPAND.equals(str1)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expanding needs a playlist already in currentPlaylist, from an earlier load or expand.
      Playlist source = currentPlaylist;
      if (source == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String)null, (String)null);
        return;
      } 
      // The id is kept so error broadcasts after this point still name the source playlist.
      String id = source.id;
      // The resource ids default to 0, and getStringArray(0) throws Resources.NotFoundException.
      int filesResId = paramIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = paramIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = paramIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = paramIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = paramIntent.getStringExtra(EXTRA_FILENAME);
      // An empty file name turns saving off. A null name does not, and savePlaylist then reports
      // ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && paramIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expanded = null;
      if (this.cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError((String)null, source.id);
      } else {
        Resources resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder playlistExpander = this.expander;
            // The expanded playlist keeps the source's description, imageUri, author and category.
            playlistExpander.description = source.description;
            playlistExpander.imageUri = source.imageUri;
            playlistExpander.author = source.author;
            playlistExpander.category = source.category;
            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          } 
        } 
      } 
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError((String)null, id);
        return;
      } 
      if (expanded != null) {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
        intent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = expanded;
        intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        this.broadcaster.sendBroadcast(intent);
        // The save runs after the expanded broadcast, so status moves EXPANDED, then SAVING, then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
          savePlaylist(expanded, fileName); 
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError((String)null, id);
      } 
    } else if (ACTION_SAVE.equals(str1)) {
      // savePlaylist may overwrite SAVING with ERROR_SAVING if its inputs fail its checks.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra(EXTRA_FILENAME));
    } else if (ACTION_CANCEL.equals(str1)) {
      // cancellation is handled in onStartCommand
    } 
  }
  
  /**
   * Cancel must act here on the main thread, because intents queued for onHandleIntent wait behind
   * the current job. The cancelled flag is never cleared, so later work in this instance reports
   * as cancelled.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    if (paramIntent != null && ACTION_CANCEL.equals(paramIntent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
