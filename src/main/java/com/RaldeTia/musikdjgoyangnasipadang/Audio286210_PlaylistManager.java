/*
 * Runs playlist load, expand and save jobs as an IntentService, whose queued intents are handled
 * one at a time on a worker thread and chosen by the intent action. Each job moves a status
 * through updateStatus, which keeps it in memory and in private SharedPreferences so other
 * components can poll it with the static getStatus helpers. Each job then reports its outcome by
 * broadcast. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE read, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the running job through the volatile fields.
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

// Tatacara memuat / menyimpan playlist
public class Audio286210_PlaylistManager
  extends IntentService
{
  private static final String PREFS_NAME = "com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager";
  private static final String STATUS_PREF = "STATUS";

  /**
   * Shared by every instance of the service in the process; replaced only after a successful load
   * or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
   * onHandleIntent writes them on the worker thread.
   */
  private volatile Playlist.PlaylistStorage playlistStorage = null;
  private volatile Playlist.PlaylistBuilder playlistBuilder = null;
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  /**
   * Set by CANCEL and never reset in this code, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled = false;

  public Audio286210_PlaylistManager()
  {
    super("Audio286210_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static PlaylistManagerStatus getStatus(ContextWrapper ctx)
  {
    PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_PREF))) {
			// updateStatus stores newStatus.name(), so valueOf maps the text back to its constant;
			// a name that is not a constant would make valueOf throw IllegalArgumentException.
			result = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistManagerStatus.UNKNOWN.name()));
		}
    return result;
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    boolean result = false;
		if (getStatus(ctx) == PlaylistManagerStatus.EXPANDING) {
			result = true;
		}
    return result;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    boolean result = true;
    PlaylistManagerStatus currentStatus = getStatus(ctx);
		if ((currentStatus != PlaylistManagerStatus.LOADING) && (currentStatus != PlaylistManagerStatus.EXPANDING)) {
			result = false;
		}
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    boolean result = true;
    PlaylistManagerStatus currentStatus = getStatus(ctx);
		if ((currentStatus != PlaylistManagerStatus.SAVING) && (currentStatus != PlaylistManagerStatus.EXPANDING)) {
			result = false;
		}
    return result;
  }

  /**
   * Returns a playlist only when open succeeds, is neither cancelled nor failed, and the file is
   * young enough. Otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or
   * still LOADING after a cancelled open.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistStorage = new Playlist.PlaylistStorage();
		if (this.playlistStorage != null) {
			try {
				// The clock is read before load, so the time spent reading the file does not count
				// toward the age.
				long now = System.currentTimeMillis();
				this.playlistStorage.load(this, fileName);
				if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.hasFailed())) {
					long age = now - this.playlistStorage.timestamp;
					// A non-positive maxAgeMillis turns the age check off. With the default
					// 86400000 ms, a file saved 90000000 ms ago gives age 90000000 > 86400000 and
					// goes STALE; a timestamp in the future gives a negative age and also goes
					// STALE.
					if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
						playlist = this.playlistStorage.readPlaylist(this);
						updateStatus(PlaylistManagerStatus.FRESH);
					} else {
						updateStatus(PlaylistManagerStatus.STALE);
					}
				} else if (this.playlistStorage.hasFailed()) {
					updateStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				updateStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				updateStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
    return playlist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void updateStatus(PlaylistManagerStatus newStatus) {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, newStatus.name());
				// commit writes synchronously, so the stored status is in place before any
				// broadcast that follows, and receivers calling getStatus see the new value.
				editor.commit();
			}
		}
  }

  private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
		{
			updateStatus(PlaylistManagerStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistStorage(playlist);

			if (this.playlistStorage == null) {
				return;
			}

			try {
				this.playlistStorage.save(this, fileName);

				// Reached only when save returned without an IOException.
				updateStatus(PlaylistManagerStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(savedIntent);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}

		// Reached when playlist or fileName is null, fileName is empty, or save threw IOException.
		updateStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(fileName, null);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra comes from this.status, so callers set the failure status with updateStatus
    // before calling this.
    errorIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
    sendBroadcast(errorIntent);
  }

  public void onCreate()
  {
    super.onCreate();
  }

  public void onDestroy()
  {
		// A job in SAVING is left to finish so the file gets written; otherwise a running or
		// pending storage job is marked cancelled.
		if ((this.status != PlaylistManagerStatus.SAVING) && (this.playlistStorage != null) && ((this.playlistStorage.isRunning()) || (this.playlistStorage.isPending()))) {
			this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if ((this.playlistBuilder != null) && ((this.playlistBuilder.isRunning()) || (this.playlistBuilder.isPending()))) {
			this.playlistBuilder.cancel();
		}
    super.onDestroy();
  }

  // Tindakan menangani / memproses intent. Eksekusi diautomasi pada subthread.
  protected void onHandleIntent(Intent intent)
  {
		if (intent != null) {
			String action = intent.getAction();
			// Tindakan PlaylistManager.action.LOAD
			if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.LOAD".equals(action))
			{
				// update
				updateStatus(PlaylistManagerStatus.LOADING);
				String fileName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
				// MAX_AGE_MILLISECS defaults to 86400000 ms, which is one day, when the extra is
				// absent.
				long maxAgeMillis = intent.getLongExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((fileName != null) && (!"".equals(fileName)))
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

					// Cancel is checked before the result, since a cancelled open returns null
					// with the status still LOADING; the flag, the storage state or the builder
					// state set by onStartCommand can each signal it.
					if ((this.cancelled) || ((this.playlistStorage != null) && (this.playlistStorage.isCancelled())) || ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled()))) {
						updateStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(loadedIntent);
					}
				} else { // Tidak bisa
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries why nothing was loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						notLoadedIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(notLoadedIntent);
					}
				} else { // ERROR
						// FILENAME was null or empty; a null name is left out of the error
						// broadcast, while an empty one is sent.
						updateStatus(PlaylistManagerStatus.ERROR_LOADING);
						broadcastError(fileName, null);
				}
			// Tindakan PlaylistManager.action.EXPAND
			} else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistManagerStatus.EXPANDING);

				Playlist source = getCurrentPlaylist();

				// With no playlist from an earlier LOAD, EXPAND or setCurrentPlaylist, this fails
				// with ERROR_EXPANDING and a broadcast carrying no ids.
				if (source != null) {
					String playlistId = source.id;
					// Each resource id extra defaults to 0 and must name a string-array resource,
					// since getStringArray throws Resources.NotFoundException for an id it cannot
					// resolve.
					int filesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
					// An empty FILENAME forces no save; a null one still reads the flag, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false : intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// Catches a cancel that arrived before the build starts.
					if (this.cancelled) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
								if (this.playlistBuilder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// The expanded playlist keeps the source's id, name,
									// description, author, metadata and extras, and gets tracks
									// added from the four arrays.
									this.playlistBuilder.description = source.description;
									this.playlistBuilder.author = source.author;
									this.playlistBuilder.metadata = source.metadata;
									this.playlistBuilder.extras = source.extras;
									expanded = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A builder cancelled from the main thread during the build takes this branch
					// whatever build returned.
					if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
						updateStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						updateStatus(PlaylistManagerStatus.EXPANDED);

						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs on this worker thread right after the EXPANDED broadcast,
						// moving the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, fileName);
					} else {
						updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Tindakan PlaylistManager.action.SAVE
			else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistManagerStatus.SAVING);
				// A null currentPlaylist or a missing FILENAME ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME"));
			} else { // Tindakan PlaylistManager.action.CANCEL
				if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.CANCEL".equals(action));
			}
		}
  }

  public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
		// of waiting behind the job that onHandleIntent is running.
		if ((intent != null) && ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			this.cancelled = true;

			if (this.playlistStorage != null) {
				this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, reaching onHandleIntent, where it
		// starts no job.
		return super.onStartCommand(intent, flags, startId);
  }
}
