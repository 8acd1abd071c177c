/*
 * Runs as a queued background service that loads, expands and saves one shared current playlist,
 * reporting progress through a status name in shared preferences and through broadcasts.
 * onHandleIntent handles LOAD, EXPAND and SAVE intents one at a time on the worker thread. LOAD
 * reads a file through PlaylistStorage under an age limit, EXPAND builds a new playlist from the
 * current one plus string-array resources and can then save it, and SAVE writes the current
 * playlist. A CANCEL intent is caught in onStartCommand on the main thread, which sets flags that
 * the worker checks after its long steps. The static is* methods read the stored status, so other
 * components can query progress without reaching the service instance.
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

public class Audio286208_PlaylistManager extends IntentService {

		/**
		 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
		 * them on the main thread to cancel work in progress.
		 */
		private volatile Playlist.PlaylistBuilder playlistExpander;
		private volatile Playlist.PlaylistStorage playlistStore;

		/**
		 * Set only by a CANCEL intent and never reset, so it affects every later LOAD or EXPAND
		 * this instance handles.
		 */
		private volatile boolean cancelled;
		/**
		 * In-memory copy of the last status written by setStatus; onDestroy reads it to avoid
		 * cancelling a save, and broadcasts send its name.
		 */
		private volatile PlaylistManagerStatus status;
		/**
		 * Static so it outlives a single service instance; LOAD and EXPAND replace it, while
		 * EXPAND and SAVE read it.
		 */
		private static Playlist currentPlaylist;

		public Audio286208_PlaylistManager() {
			super("Audio286208_PlaylistManager");

			status = PlaylistManagerStatus.UNKNOWN;
		}

		/**
		 * EXPANDING counts as loading here and also as saving in isSaving, so during an expansion
		 * both checks return true.
		 */
		static boolean isLoading(ContextWrapper context) {
			PlaylistManagerStatus status = readStatus(context);
			return (   status == PlaylistManagerStatus.LOADING
			        || status == PlaylistManagerStatus.EXPANDING
			);
		}

		static boolean isExpanding(ContextWrapper context) {
			return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
		}

		static boolean isSaving(ContextWrapper context) {
			PlaylistManagerStatus status = readStatus(context);
			return (   status == PlaylistManagerStatus.SAVING
			        || status == PlaylistManagerStatus.EXPANDING
			);
		}

		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}
		
		/**
		 * Returns null on any failure, and the caller reads status to learn why. Cancelled storage
		 * returns before any status change, so status stays at whatever the caller set (LOADING);
		 * failed storage sets ERROR_LOADING.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
			playlistStore = new Playlist.PlaylistStorage();
			if (playlistStore == null) return null;
			Playlist playlist = null;
			try {
				// Taken before load() so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.hasFailed()) setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if (   playlistStore.isCancelled()
				    || playlistStore.hasFailed()
				) return null;
				// Example: with the default one-day limit of 86,400,000 ms, a file stamped 100,000
				// ms ago is fresh, one stamped 90,000,000 ms ago is stale, and a timestamp after
				// now gives a negative age, which is also stale. A limit of zero or less skips the
				// check.
				long age = now - playlistStore.timestamp;
				// A playlist older than the given maximum age (or from the future) is stale
				if (   maxAgeMillisecs > 0L
				    && (   age < 0L
				        || age > maxAgeMillisecs
				       )
				) {
					setStatus(PlaylistManagerStatus.STALE);
					playlist = null;
				} else {
					// The playlist is only read from storage once the age check passes, and FRESH
					// is set after the read succeeds.
					playlist = playlistStore.readPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
				}
        } catch (FileNotFoundException e) {
  				// This catch must precede the IOException one, since FileNotFoundException is a
  				// subclass; it lets callers tell a missing file apart from a read error.
  				setStatus(PlaylistManagerStatus.NOT_FOUND);
  				playlist = null;       	
        } catch (IOException e) {
        	e.printStackTrace();
  				setStatus(PlaylistManagerStatus.ERROR_LOADING);
  				playlist = null;
        }

			return playlist;
		}
		
		/**
		 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. Success
		 * broadcasts PLAYLIST_SAVED and returns early; an IOException falls through to the same
		 * error path as invalid input.
		 */
		private void savePlaylist(Playlist playlist, String filename) {
			if (   playlist != null
			    && filename != null
			    && ! "".equals(filename)
			) {
				// Setting SAVING here also covers a save that follows an expansion, and it keeps
				// onDestroy from cancelling the write.
				setStatus(PlaylistManagerStatus.SAVING);
				
				// Replaces the shared store, so a later CANCEL or onDestroy acts on this write and
				// not on an earlier load.
				playlistStore = new Playlist.PlaylistStorage(playlist);
				if (playlistStore == null) return;
				
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}

			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		/**
		 * Returns UNKNOWN when nothing has been stored. The stored string must be a PlaylistManagerStatus
		 * name, since valueOf throws IllegalArgumentException for any other.
		 */
		static PlaylistManagerStatus readStatus(ContextWrapper context) {
			PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

			SharedPreferences pref = context.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager", Context.MODE_PRIVATE);

			if (   pref != null
			    && pref.contains("STATUS")
			) {
				String statusName = pref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());

				result = PlaylistManagerStatus.valueOf(statusName);
			}

			return result;
		}

		/**
		 * The field is updated first, then the name is committed; commit writes synchronously, so
		 * readStatus in another component sees the new value once this returns.
		 */
		private void setStatus(PlaylistManagerStatus newStatus) {
			status = newStatus;
		
			String statusString = status.name();
			SharedPreferences prefs = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putString("STATUS", statusString);
					prefsEditor.commit();
				}
			}
		}

		/**
		 * Sends status.name(), so setStatus must already hold the outcome. A null filename or id
		 * is simply left out.
		 */
		private void broadcastError(String filename, String playlistId) {
			Intent intent = new Intent();
			
			intent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.ERROR");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
			sendBroadcast(intent);
		}

		// ========================================================================
		// Android methods
		// ========================================================================
		
		@Override
		public void onCreate() {
			// Called before onStartCommand(), onStart(), onHandleIntent()
			super.onCreate();
		}

		/**
		 * Runs on the main thread and may see the worker mid-task; the fields it reads are
		 * volatile for that reason.
		 */
		@Override
		public void onDestroy() {
			/**
			 * Cancel any playlist file I/O that is in progress, unless the
			 * playlist is being saved, and cancel any running expansion.
			 */
			if ( status != PlaylistManagerStatus.SAVING
			 && playlistStore != null
			 && (   playlistStore.isRunning()
			     || playlistStore.isPending()
			    )
			) {
				// Marks the storage cancelled, which loadPlaylist then sees through isCancelled
				// and returns null.
				playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			
			if (   playlistExpander != null
			    && (   playlistExpander.isPending()
			        || playlistExpander.isRunning()
	           )
	      ) {
				playlistExpander.cancel();
			}

			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();

				if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.LOAD".equals(action)) {
					// LOADING is stored before the filename is checked, so an invalid filename
					// moves the status from LOADING to ERROR_LOADING.
					setStatus(PlaylistManagerStatus.LOADING);
		    
			    final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
			    // When the extra is absent, the maximum age defaults to 86,400,000 ms, one day.
			    final long maxAgeMillisecs = intent.getLongExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
					if (   filename == null
					    || "".equals(filename)
					) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}

		  			// Cancellation is checked even when a playlist came back, so a cancelled load
		  			// discards its result and sends an ERROR broadcast with CANCELLED_LOADING
		  			// instead of PLAYLIST_NOT_LOADED.
		  			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		  			// Check for cancellation
		  			if (   cancelled
		  			    || (   (   playlistStore != null
		  			            && playlistStore.isCancelled()
		  			            )
		  				      || (   playlistExpander != null
		  					          && playlistExpander.isCancelled()
		  				      )
		  			    )
		  			) {
		  				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
		  				broadcastError(filename, null);
		  				return;
		  			}

				    // On success the status stays FRESH from loadPlaylist. On failure the
				    // broadcast carries NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist
				    // stored.
				    if (playlist != null) {
			        currentPlaylist = playlist;
    
	    				Intent broadcastIntent = new Intent();
	    				
	    				broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
	    				sendBroadcast(broadcastIntent);
				    } else {
				    	// Playlist didn't load
				    	Intent broadcastIntent = new Intent();
				    	
				    	broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  	broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
					  	broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
				    	sendBroadcast(broadcastIntent);
				    }
					} else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.EXPAND".equals(action)) {
						setStatus(PlaylistManagerStatus.EXPANDING);
						
						Playlist originalPlaylist = getCurrentPlaylist();
						// playlistId stays null when there is no current playlist, and the error
						// broadcast then has no PLAYLIST_ID.
						String playlistId = originalPlaylist != null ? originalPlaylist.id : null;
						if (originalPlaylist == null) {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						
  		    final int filesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
  		    final int titlesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0);
  		    final int descriptionsResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    		  final int trackTypesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
  		    final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
		    	// Saving is requested only when the flag is set and the filename is not empty; a
		    	// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
		    	final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;

					// Check cancellation
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the original id and name, so the expanded playlist
							// keeps the original's id, which the EXPANDED broadcast reports.
							playlistExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (playlistExpander != null) {
			      		String[] files = res.getStringArray(filesResId);
			      		String[] titles = res.getStringArray(titlesResId);
			      		String[] descriptions = res.getStringArray(descriptionsResId);
  					  	String[] trackTypes = res.getStringArray(trackTypesResId);
			      		// The original playlist's author, description, metadata and extras are
			      		// assigned to the builder before the resource tracks are added and the
			      		// playlist is built.
			      		Playlist.PlaylistBuilder expander = playlistExpander;
			      		expander.author = originalPlaylist.author;
			      		expander.description = originalPlaylist.description;
			      		expander.metadata = originalPlaylist.metadata;
			      		expander.extras = originalPlaylist.extras;
			      		playlist = expander
			      		    .addTracks(files, titles, descriptions, trackTypes)
  			      		  .build();
							}
						}
					}

					// Final check for interrupting events
					if (   playlistExpander != null
					    && playlistExpander.isCancelled()
					) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
			    // The status becomes EXPANDED before the optional save. A save then moves it to
			    // SAVING and on to SAVED or ERROR_SAVING, so after a saved expansion isExpanding
			    // returns false.
			    if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
		        currentPlaylist = playlist;
  					
    				Intent broadcastIntent = new Intent();
    				
    				broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
    				sendBroadcast(broadcastIntent);
    				
    				if (saveAfterExpanding) savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
				    }
					} else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.SAVE".equals(action)) {
						// Stored before the filename is read; savePlaylist sets SAVING again, or
						// ERROR_SAVING when the current playlist or the filename is missing.
						setStatus(PlaylistManagerStatus.SAVING);
						
			    	String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
						savePlaylist(currentPlaylist, filename);
					} else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.CANCEL".equals(action)) {
						// Cancellation is handled in onStartCommand()
						;
					}
				}
			}

		/**
		 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		 * worker is still busy with an earlier intent.
		 */
		@Override
		public int onStartCommand(Intent intent,
				                      int          flags,
				                      int          startId) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.CANCEL".equals(action)) {
					cancelled = true;
				
			    // The store and builder are reached directly because the worker is blocked inside
			    // their load, save or build calls.
			    if (playlistStore != null) playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			    if (playlistExpander != null) playlistExpander.cancel();
			    
					stopSelf();
				}
			}
			
			// The CANCEL intent is still passed on and queued; when the worker reaches it,
			// onHandleIntent does nothing with it.
			return super.onStartCommand(intent, flags, startId);
		}

}
