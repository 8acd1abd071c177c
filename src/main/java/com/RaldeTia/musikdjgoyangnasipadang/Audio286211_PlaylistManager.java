/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A LOAD intent reads a
 * stored playlist unless it is older than a maximum age. EXPAND rebuilds the current playlist with
 * tracks from four string-array resources, and SAVE writes the current playlist to a file. All
 * three share the static currentPlaylist, so a LOAD or a setCurrentPlaylist call must come first
 * for EXPAND or SAVE to have input. Each step records its progress through setStatus in
 * SharedPreferences, which the static is* queries read from any context, and announces its outcome
 * by broadcast; CANCEL is acted on in onStartCommand on the main thread.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.RaldeTia.musikdjgoyangnasipadang.Playlist.PlaylistBuilder;
import com.RaldeTia.musikdjgoyangnasipadang.Playlist.PlaylistStorage;
import com.RaldeTia.musikdjgoyangnasipadang.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286211_PlaylistManager extends IntentService
{
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile. It
     * is never reset, so once set, every later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty. It is the input to EXPAND and SAVE and the output of LOAD and EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last value passed to setStatus; it fills the STATUS extra of
     * broadcasts and is checked in onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * The current load or save job and the current expand job are held in fields so that
     * onStartCommand and onDestroy, on the main thread, can cancel them while the worker uses
     * them.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistBuilder expander;
    public Audio286211_PlaylistManager()
    {
        // The name labels the worker thread that IntentService creates.
        super("Audio286211_PlaylistManager");
    }

    /**
     * Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
     * storage sets no status, so the status stays LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long playlistCacheTimeout)
    {
        Playlist playlist = null;
        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long timeNow = System.currentTimeMillis();
                storage.load(this, fileName);
                if ( !( storage.isCancelled() || storage.hasFailed() ) ) {
                    // For example, with the default timeout of 86400000 ms and a file stamped
                    // 90000000 ms ago, the age exceeds the limit, so the playlist is marked STALE
                    // and never read. A timeout of zero or less skips the age check.
                    long ageMillisecs = timeNow - storage.timestamp;
                    // a stored playlist older than the allowed age (or dated in the future) is stale
                    if (playlistCacheTimeout > 0
                        && (ageMillisecs < 0 || ageMillisecs > playlistCacheTimeout)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                // A missing file gets no error broadcast here; onHandleIntent reports it as
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status lives in SharedPreferences so other components can query it without a service
     * instance. valueOf throws IllegalArgumentException if the stored text is not a PlaylistManagerStatus
     * name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistManagerStatus.valueOf( prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()) );
        }
        return result;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Any of these falls through to ERROR_SAVING and an error broadcast: a null playlist, a null
     * or empty file name, or an IOException from save.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            storage = new PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates both the field and the shared preference. commit writes synchronously, so a
     * readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so each caller sets the failure status first. The file name
     * and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * These queries read the stored status, so they need no reference to the service. They report
     * the last status written, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus stat = readStatus(context);
        return stat == PlaylistManagerStatus.LOADING || stat == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus stat = readStatus(context);
        return stat == PlaylistManagerStatus.SAVING || stat == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running save is not cancelled here; only a pending or running storage job outside
        // SAVING is, plus any active expansion.
        if (status != PlaylistManagerStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                // Setting the state field marks the storage cancelled; onHandleIntent tests
                // isCancelled after load returns.
                storage.state = StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.LOAD".equals(action)) {    // LOAD entire playlist
                // LOADING is stored first, so isLoadingOrExpanding is true while the file is read.
                setStatus(PlaylistManagerStatus.LOADING);
                playlist = null;
                String fileName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms, one day, when the intent has no
                // MAX_AGE_MILLISECS extra.
                long playlistCacheTimeout = intent.getLongExtra(
                        "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if ((fileName != null) && !("".equals(fileName))) {
                    playlist = loadPlaylist(fileName, playlistCacheTimeout);
                    // Any of the three cancel markers turns the result into CANCELLED_LOADING,
                    // even if a playlist was read. In that case currentPlaylist is left unchanged.
                    if (!cancelled
                        && (storage == null || !storage.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist replaces currentPlaylist before the
                                // broadcast, so receivers can fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {    // playlist == null
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status, as set by loadPlaylist, tells receivers why nothing was
                            // loaded, for example STALE or NOT_FOUND.
                            broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(broadcast);
                        }
                    } else {    // cancelled
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {    // fileName invalid
                    // A null or empty file name is reported as ERROR_LOADING without creating any
                    // storage.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.EXPAND".equals(action)) {   // EXPAND tracks
                setStatus(PlaylistManagerStatus.EXPANDING);
                playlist = null;
                // The playlist to expand comes from the static field, so it must already have been
                // supplied by a LOAD or setCurrentPlaylist.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // The four ids are read as given, with 0 when an extra is absent; they must
                    // name string-array resources for getStringArray below.
                    int filesResourceId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a file name that
                    // is not empty. A null name passes this test and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    boolean saveAfterExpanding = !("".equals(fileName)) &&
                        intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before this point ends the expansion with
                    // CANCELLED_EXPANDING before any building starts.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the old playlist's id and name and copies
                            // its description, metadata, author and extras, while the tracks come
                            // from the four resource arrays.
                            expander = new PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                expander.description = unexpandedPlaylist.description;
                                expander.metadata = unexpandedPlaylist.metadata;
                                expander.author = unexpandedPlaylist.author;
                                expander.extras = unexpandedPlaylist.extras;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {    // expander == null
                                playlist = null;
                            }
                        } else {    // res == null
                            playlist = null;
                        }
                    } else {    // unexpandedPlaylist == null
                        playlist = null;
                    }
                    // A cancel during building wins over a built playlist: currentPlaylist stays
                    // as it was and no save happens.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist, so the save below
                            // and any later SAVE intent write the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs on the same worker thread right away, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {    // playlist == null
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {    // no current playlist
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.SAVE".equals(action)) {    // SAVE playlist
                setStatus(PlaylistManagerStatus.SAVING);
                String fileName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
                // Writes whatever currentPlaylist holds; a null playlist or a null or empty file
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * can reach work already running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id asks the service to stop even while intents are
                // still queued; onDestroy then cancels any active jobs as well.
                stopSelf();
            }
        }
        // Calling super still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
