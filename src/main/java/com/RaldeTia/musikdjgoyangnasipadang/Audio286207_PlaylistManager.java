/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistManagerStatus in a field and
 * also in private SharedPreferences under "STATUS", so the static helpers can check progress from
 * any ContextWrapper without a service instance. A loaded or expanded playlist goes into a static
 * field, which SAVE writes out, so EXPAND and SAVE rely on an earlier LOAD or setCurrentPlaylist.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the volatile fields that
 * the worker checks after loading or expanding.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286207_PlaylistManager extends IntentService {
	/**
	 * storage and expander hold the current file operation and builder, so onStartCommand and
	 * onDestroy on the main thread can cancel them; volatile makes the worker's writes visible
	 * there.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it is shared across service instances and read through the static accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	// Constructor
	public Audio286207_PlaylistManager() {
		super("Audio286207_PlaylistManager");
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, missing file or stale data, and sets a matching status. A
	 * maxage of zero or less accepts any age. With the default 86,400,000 ms, a file stamped 25
	 * hours ago gives an age of 90,000,000, which is over maxage, so the status becomes STALE. A
	 * timestamp in the future gives a negative age, which is also STALE unless maxage is zero or
	 * less.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist result = null;
	    
		storage = new Playlist.PlaylistStorage();
		if(storage == null)
			return result;

		try {
			// Taken before the load, so the time spent loading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load leaves the status as the caller set it; a failed one is an error.
			if(storage.hasFailed())
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			if(storage.isCancelled() || storage.hasFailed())
				return result;
		    
			long age = now - storage.timestamp;
			if(maxage <= 0L || (age >= 0L && age <= maxage)) {
				result = storage.readPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
			}
			else
				setStatus(PlaylistManagerStatus.STALE);
		} catch(FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first or
			// missing files would be reported as ERROR_LOADING.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);				
		}
		
		return result;
	}
	
	/*
	 * Ugly bottleneck that is used by various static methods
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context)
	{
		// A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored
		// string is not a constant name.
		PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences state = context.getSharedPreferences( //
				"com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager", //
				Context.MODE_PRIVATE);
		if(state != null)
			if(state.contains("STATUS"))
				result = PlaylistManagerStatus.valueOf(state.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null, empty or unusable input ends in ERROR_SAVING and an ERROR broadcast. Success sends
	 * PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Setting SAVING before the storage exists keeps onDestroy from marking this save as
		// cancelled.
		setStatus(PlaylistManagerStatus.SAVING);

		storage = new Playlist.PlaylistStorage(playlist);
		if(storage == null)
			return;
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistManagerStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Helper method for various file IO service methods.
	private void setStatus(PlaylistManagerStatus status) {
		// commit() writes synchronously, so once this returns the static getStatus readers see the
		// new value.
		this.status = status;
		SharedPreferences state = getSharedPreferences( //
			"com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager", //
			Context.MODE_PRIVATE);
		if(state != null) {
			SharedPreferences.Editor editor = state.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status first.
	 * Filename and playlist id are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null)
			broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
			
		if(playlistId != null)
			broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
		sendBroadcast(broadcast);
	}
	
	/*
	 * Ugly bottleneck that is used by various static methods
	 * Returns true if EXPANDING status only
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}
	
	/*
	 * Ugly bottleneck that is used by various static methods
	 * Returns true if LOADING or EXPANDING status only
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	/*
	 * Ugly bottleneck that is used by various static methods
	 * Returns true if SAVING or EXPANDING status only
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if(status != PlaylistManagerStatus.SAVING) {
			// A save in progress is left to finish
			if(storage != null && (storage.isRunning() || storage.isPending()))
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		// Unlike storage, the builder is cancelled whatever the status is.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handle action in the provided background thread with the provided
	 * parameters.
	 * Each method ends with setting the correct state and broadcasting
	 * the results.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
			
		final String action = intent.getAction(); 
		// LOAD path: status LOADING, validate filename, load, check for cancel, then broadcast
		// loaded or not loaded.
		if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistManagerStatus.LOADING);
			String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
			// When the extra is absent, the default maximum age is 24*60*60*1000 = 86,400,000 ms,
			// one day.
			long maxage = intent.getLongExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxage);
			
			// Checked after loading, so a CANCEL that arrives during the load reports
			// CANCELLED_LOADING even if a playlist was read.
			if(cancelRequested  || (storage != null && storage.isCancelled()) //
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// PLAYLIST_NOT_LOADED carries the status that loadPlaylist left, such as NOT_FOUND,
			// STALE or ERROR_LOADING, so receivers can tell why.
			if(playlist == null) {
				Intent broadcast = new Intent();
				broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			} else {
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
		} else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistManagerStatus.EXPANDING);
			// EXPAND works on the playlist already held; with none it fails at once with
			// ERROR_EXPANDING.
			Playlist playlist = getCurrentPlaylist();
			if(playlist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = playlist.id;
			// Each resource id falls back to 0 when its extra is absent.
			int filesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// A failed expansion leaves playlist null and falls through to the checks below; a
			// cancelled one ends here
			if(cancelRequested) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				playlist = null;
				return;
			} else {
				Resources resources = getResources();
				if(resources == null) {
					playlist = null;
				} else {
					// The builder keeps the current playlist's id, name, description, metadata,
					// author and extras, and adds tracks from four parallel string arrays.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if(expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						expander.description = playlist.description;
						expander.metadata = playlist.metadata;
						expander.author = playlist.author;
						expander.extras = playlist.extras;
						playlist = expander.addTracks(files, titles, descriptions, types).build();
					} else {
						playlist = null;
					}
				}
			}

			// Catches a cancel that reached the builder during the build, which the
			// cancelRequested check above could not see.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if(playlist == null) {
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistManagerStatus.EXPANDED);
				if(playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread, after the EXPANDED broadcast has gone
				// out.
				if(saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
		} else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever playlist is current at the time; savePlaylist reports a missing
			// one as ERROR_SAVING.
			setStatus(PlaylistManagerStatus.SAVING);
			savePlaylist(currentPlaylist, //
					intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME"));
		} else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.CANCEL".equals(action)) {
			//NOTE: This block is handled directly by onStartCommand.
		}
	}
	
	/**
	 * Handles the CANCEL intent right away, before queued work runs.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while earlier
		// queued work is still running. super still queues the CANCEL intent, and onHandleIntent
		// ignores it. cancelRequested stays true for this instance, so any LOAD or EXPAND intents
		// still queued also end as cancelled.
		if(intent != null) {
			String action = intent.getAction();
			if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if(storage != null)
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
