/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, keeps
 * the resulting playlist in a process-wide static field and reports each outcome by broadcast.
 * Each step records its status both in a field and in a private preferences file, so other
 * components can poll it through the static read helpers without binding to the service. A load
 * accepts a stored playlist only if its timestamp is within the requested age. An expand rebuilds
 * the current playlist with tracks from four string-array resources and can save it afterwards,
 * while a cancel request is caught in onStartCommand on the main thread and flags the running
 * storage or builder.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio286213_PlaylistManager extends IntentService {
    /**
     * Set by a successful load or expand and read by expand and save; being static, it outlives
     * any single service instance within the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in a field so onDestroy and a cancel request on the main thread can reach the builder
     * used by the worker thread; volatile makes the worker's write visible there.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the storage object of the current load or save for the same cross-thread cancellation
     * as the builder.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    /**
     * Set only by a cancel request and never reset in this instance, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError reads it for its status
     * extra.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio286213_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Audio286213_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none was stored; valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PLAYLIST_MANAGER_PREF_KEY_STATUS))
            result = PlaylistManagerStatus.valueOf(sharedPrefs.getString(PLAYLIST_MANAGER_PREF_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (PlaylistManagerStatus.EXPANDING == readStatus(context));
    }

    /**
     * Each helper rereads the preferences file, so the answer reflects the latest committed status
     * rather than a cached one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus currentStatus = readStatus(context);
        return (PlaylistManagerStatus.LOADING == currentStatus) || (PlaylistManagerStatus.EXPANDING == currentStatus);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus currentStatus = readStatus(context);
        return (PlaylistManagerStatus.SAVING == currentStatus) || (PlaylistManagerStatus.EXPANDING == currentStatus);
    }

    /**
     * Writes the playlist through a new storage object and ends in SAVED with a saved broadcast,
     * or in ERROR_SAVING with an error broadcast. A null playlist, a null or empty filename, or an
     * IOException from save all count as errors.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the field so onDestroy can see it, though onDestroy leaves it alone while
            // the status is SAVING.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    // Status is committed before broadcasting, so a receiver calling readStatus
                    // already sees SAVED.
                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            } else {
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only if the read finished and the stored timestamp is within the age
     * limit; otherwise it returns null and leaves a status explaining why. An expiresAfterMillis
     * of zero or less disables the age check.
     */
    private Playlist loadPlaylist(String filename, long expiresAfterMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore != null) {
            try {
                // Taken before reading, so the time spent loading does not add to the measured
                // age.
                long currentEpoch = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled read changes no status, so it stays LOADING and null is returned. A
                // failed one is a loading error.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with an 86,400,000 ms limit and a timestamp 3,600,000 ms old,
                    // offset is 3,600,000, within range, so FRESH. A timestamp in the future gives
                    // a negative offset and STALE.
                    long offset = currentEpoch - playlistStore.timestamp;
                    if (expiresAfterMillis <= 0 || (offset >= 0 && offset <= expiresAfterMillis)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first; a
                // missing file yields NOT_FOUND instead of a loading error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Puts the current status field into the extra, so callers set the status before calling; null
     * filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so the new value is on disk for
     * readStatus once this returns.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(PLAYLIST_MANAGER_PREF_KEY_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage job is cancelled here unless a save is in progress, so a save is never
        // interrupted by shutdown; the builder is cancelled whenever it is pending or running.
        if (status != PlaylistManagerStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so an empty filename moves LOADING straight
                // to ERROR_LOADING.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME);
                // Without the extra the age limit is twenty-four hours.
                final long expiresAfterMillis = intent.getLongExtra(PLAYLIST_MANAGER_ACTION_EXTRA_MAX_AGE_MILLISECS, TWENTY_FOUR_HOURS_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, expiresAfterMillis);
                    // The cancel check comes before the result check, so a playlist that finished
                    // loading after a cancel is discarded and never published.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before broadcasting so receivers can fetch
                            // the playlist with getCurrentPlaylist; the status here is FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // if the read was cancelled.
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Local snapshot, so the build uses one base playlist even if the static field
                // changes meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_MANAGER_ACTION_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_MANAGER_ACTION_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_MANAGER_ACTION_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and the status ends as ERROR_SAVING after
                    // EXPANDED.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_MANAGER_ACTION_EXTRA_SAVE_AFTER_EXPANDING, false));
                    boolean error = false;
                    Playlist playlist = null;
                    if (!cancelled) {
                        if (basePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new playlist keeps the base id and name; description,
                                // metadata, author and extras are copied onto the builder before
                                // the new tracks are added.
                                playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                                if (playlistExpander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder builder = playlistExpander;
                                    builder.description = basePlaylist.description;
                                    builder.metadata = basePlaylist.metadata;
                                    builder.author = basePlaylist.author;
                                    builder.extras = basePlaylist.extras;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // Returning here skips the save step and the error check below.
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }
                    // A builder cancelled during the build reports cancellation even if build
                    // still returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        // A null result without cancellation, as when getResources returns null,
                        // becomes ERROR_EXPANDING below.
                        error = true;
                    } else {
                        // After this the optional save moves the status on through SAVING to SAVED
                        // or ERROR_SAVING.
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_MANAGER_ACTION_EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    if (error) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; the playlist saved is whatever the static
                // field holds when this intent is handled.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    /**
     * Preferences file holding the single status key written by setStatus and read by readStatus.
     */
    protected static final String PLAYLIST_MANAGER_PREF_FILE_NAME = "com.ExampleStudio.musikdjgoyangnasipadang.Audio286213.PlaylistManager";
    protected static final String PLAYLIST_MANAGER_PREF_KEY_STATUS = "STATUS";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_STATUS = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_PLAYLIST_ID = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_FILENAME = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_FILES_RES_ID = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_TITLES_RES_ID = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_DESCRIPTIONS_RES_ID = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_TRACK_TYPES_RES_ID = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Long extra in milliseconds; zero or less turns off the freshness check in loadPlaylist.
     */
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_MAX_AGE_MILLISECS = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String PLAYLIST_MANAGER_ACTION_EXTRA_SAVE_AFTER_EXPANDING = "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each broadcast adds CATEGORY_DEFAULT alongside one of these actions.
     */
    protected static final String ACTION_PLAYLIST_LOADED = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String ACTION_PLAYLIST_EXPANDED = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String ACTION_PLAYLIST_SAVED = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String ACTION_PLAYLIST_NOT_LOADED = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String ACTION_ERROR = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions: load, expand and save are handled in onHandleIntent, cancel in
     * onStartCommand.
     */
    protected static final String ACTION_LOAD = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.SAVE";
    protected static final String ACTION_CANCEL = "com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.CANCEL";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, small enough for int arithmetic before widening to long.
     */
    public static final long TWENTY_FOUR_HOURS_MILLISECS = (1000 * 60 * 60 * 24);

    /**
     * Runs on the main thread before super queues the intent, so a cancel reaches the job already
     * running instead of waiting behind it; the queued cancel intent later does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without an id stops the service even with requests still queued, which
                // leads to onDestroy and its own cancellation step.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
