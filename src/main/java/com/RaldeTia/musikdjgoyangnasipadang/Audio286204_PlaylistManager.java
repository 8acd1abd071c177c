package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService manages playlist operations. 
 * 
 * It runs on its own background thread, and coordinates its operations with other components via Intents.
 * 
 * It publishes its status in its SharedPreferences, where other components can read it
 * via getStatus(ContextWrapper), and reports the results of its operations by broadcasts.
 * 
 * The three possible operations and their associated Intents are:
 * <ol>
 *   <li>The LOAD action loads a Playlist from storage. If successful, the playlist becomes the
 *     current playlist and a PLAYLIST_LOADED broadcast is sent; otherwise a PLAYLIST_NOT_LOADED
 *     or ERROR broadcast is sent.
 *   <li>The EXPAND action expands the current Playlist from string-array resources into a new
 *     Playlist. If successful, the expanded playlist becomes the current playlist and a
 *     PLAYLIST_EXPANDED broadcast is sent; it may then also be saved.
 *   <li>The SAVE action saves the current playlist to a file in storage. If successful, a
 *     PLAYLIST_SAVED broadcast is sent.
 * </ol>
 * 
 * LOAD and EXPAND operations are cancellable, via the CANCEL action, which is handled
 * immediately in onStartCommand.
 */
public class Audio286204_PlaylistManager extends IntentService {

  /**
   * The current Playlist, which PlaylistManager is managing.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Storage used by the current load or save operation.
   */
  private volatile Playlist.PlaylistStorage storage = null;
  /**
   * Expander used by the current expand operation.
   */
  private volatile Playlist.PlaylistBuilder expander = null;
  
  /**
   * The status of the PlaylistManager, mirrored in its SharedPreferences.
   * See static method getStatus(ContextWrapper context) for reading it from other components.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * Set to true when the CANCEL action is received in onStartCommand. Once set, LOAD and
   * EXPAND operations of this service end with a CANCELLED status and an ERROR broadcast.
   */
  private volatile boolean cancelled = false;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Loads a playlist from storage, and sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
   * 
   * @param filename Filename of the playlist to load from storage
   * @param maxAgeMillis Maximum age, in milliseconds, of a playlist which may be retrieved from storage,
   * or 0 or less for no limit
   * @return the loaded playlist, or null if it was not loaded
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist result = null;
    // Assigned to the field before loading so that CANCEL in onStartCommand and onDestroy, both on
    // the main thread, can mark it cancelled mid-load.
    storage = new Playlist.PlaylistStorage();
    if (storage != null) {
      try {
        // The time is taken before loading, so a slow load does not make the file look older than
        // it was.
        long now = System.currentTimeMillis();
        storage.load(this, filename);
        // A cancelled storage gives no read and no status change here; the caller's cancellation
        // checks decide the outcome. A failed one is a loading error.
        if (!storage.isCancelled() && !storage.hasFailed()) {
          long age = now - storage.timestamp;
          // A negative age (modified in the future) only passes when there is no limit. With the
          // default 86400000 ms, a file modified 25 hours ago has age 90000000 and is STALE.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            result = storage.readPlaylist(this);
            setStatus(PlaylistManagerStatus.FRESH);
          } else {
            setStatus(PlaylistManagerStatus.STALE);
          }
        } else if (storage.hasFailed()) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        }
        //else cancelled or stopped
      } catch (FileNotFoundException x) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException x) {
        x.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * Fetches the current status (current playlist lifecycle state) from PlaylistManager
   * via its SharedPreferences.
   * 
   * @param context A ContextWrapper, typically an activity, used to open the SharedPreferences
   * @return the last status saved in the PlaylistManager's SharedPreferences, or UNKNOWN if no status is currently saved. 
   */
  static PlaylistManagerStatus getStatus(ContextWrapper context) {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    
    // Name and "STATUS" key must match setStatus, or other components read UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored string is not a current constant
        // name.
        result = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
      }
    }
    
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Saves a Playlist to a file in storage.
   * 
   * On success, sets the status to SAVED and sends a PLAYLIST_SAVED broadcast with
   * an Intent extra of FILENAME set to the specified filename.
   * 
   * If the playlist is null, or the specified filename is null or empty, or writing
   * fails, sets the status to ERROR_SAVING and sends an ERROR broadcast with the
   * specified filename.
   * 
   * @param playlist The playlist to save.
   * @param filename Name of the file to save the playlist to. 
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistManagerStatus.SAVING);
      storage = new Playlist.PlaylistStorage(playlist);
      // storage not created? That would be weird, but check here anyway.
      if (storage == null) {
        return;
      }
      try {
        storage.save(this, filename);
        setStatus(PlaylistManagerStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(broadcastIntent);
        return;
      } catch (IOException x) {
        x.printStackTrace();
      }
    }
    //If anything above failed, failure result is the same:
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Sets the status property, and synchronizes the status value with SharedPreferences
   * 
   * @param newStatus The new status
   */
  private void setStatus(PlaylistManagerStatus newStatus) {
    // The field is set first because broadcastError reads it. commit() is synchronous, so the
    // stored status is visible to getStatus before any broadcast that follows.
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends an ERROR broadcast with the current status, and with extras for
   * the given parameters that are not null.
   * 
   * @param filename The filename to add, or null if not used.
   * @param playlistId The playlistId to add, or null if not used.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);  
    // Sends the status field, so callers set the status before calling this.
    broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null) {
      broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Reads SharedPreferences, so it works without a reference to the service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context)==PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = getStatus(context);
    return (status==PlaylistManagerStatus.LOADING || status==PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistManagerStatus status = getStatus(context);
    return (status==PlaylistManagerStatus.SAVING || status==PlaylistManagerStatus.EXPANDING);
  }
  
  public Audio286204_PlaylistManager() {
    // Name of the worker thread that runs onHandleIntent.
    super("Audio286204_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to complete. A running or pending load is marked cancelled.
    if (status != PlaylistManagerStatus.SAVING 
        && storage != null 
        && (storage.isRunning() || storage.isPending())) {
      storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the LOAD, EXPAND and SAVE actions; CANCEL is handled in onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistManagerStatus.LOADING);
        
        String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
        // The default is 86400000 ms, 24 hours. An extra of 0 or less turns off the age check.
        final long maxAgeMillis = 
            intent.getLongExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // Rejected before any loading. A null filename is left out of the ERROR broadcast.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        
        // Cancellation can arrive through the flag, the storage or the expander. Any one of them
        // ends the load as CANCELLED_LOADING.
        if (!cancelled && 
            (storage==null || !storage.isCancelled()) &&
            (expander==null || !expander.isCancelled())) {
          if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending, so receivers calling getCurrentPlaylist see the new
              // playlist.
              setCurrentPlaylist(loadedPlaylist);
              broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
              this.sendBroadcast(broadcastIntent);
            }
          } else { //not loaded; the status tells why
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(broadcastIntent);
          }
        } else { //cancelled
          setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);

        Playlist playlist = getCurrentPlaylist();
        String playlistId = null;
        Playlist expandedPlaylist = null;
        
        if (playlist != null) {
          playlistId = playlist.id;
          // All four resource ids are needed. A missing extra leaves 0, and getStringArray throws
          // for that id.
          final int filesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0); 
          final int descrsResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
          final int typesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
          final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
          // A null filename passes this test. With the flag set it reaches savePlaylist and ends
          // in ERROR_SAVING.
          final boolean saveAfterCreate = 
              !"".equals(filename) 
              && intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          // CANCEL may have arrived while this intent waited in the queue, so it is checked before
          // any work starts.
          if (cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            
            Resources res = this.getResources();
            if (res != null) {
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
              
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descrsResId);
                String[] types = res.getStringArray(typesResId);

                // Metadata is carried over from the current playlist before expanding.
                expander.description = playlist.description; 
                expander.metadata = playlist.metadata;
                expander.extras = playlist.extras;
                expander.author = playlist.author;

                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
              }
            } 
          }
          
          // Cancellation is tested before success, so a cancelled expansion never replaces the
          // current playlist, even if it produced one.
          if (expander != null && expander.isCancelled()) { 
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            if (expandedPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.sendBroadcast(broadcastIntent);
            }
            // Runs after the EXPANDED broadcast. The status then moves on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterCreate) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else { //[expand error.]
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else { //no current playlist
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again on valid input, or goes straight to ERROR_SAVING on
        // invalid input.
        setStatus(PlaylistManagerStatus.SAVING);
        
        Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.CANCEL".equals(action)) {
        // already handled in onStartCommand...
      }
    } //end if (intent != null)
  } //end onHandleIntent(...)

  /**
   * Handles the CANCEL action as soon as it arrives, without waiting in the intent queue
   * behind other requests.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Handled here on the main thread because onHandleIntent takes queued intents one at a time
      // and would only see CANCEL after the current work. The flag is per instance, so a later new
      // instance starts uncancelled.
      if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (storage != null) {
          storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // CANCEL is still passed on and queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
