/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a broadcast. Every step writes a status both to a field and to
 * SharedPreferences, so other components can poll it through readStatus, isLoading, isSaving and
 * isExpanding. The playlist itself is kept in the static currentPlaylist: LOAD and EXPAND replace
 * it and SAVE writes it, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread, which is why the fields it touches are
 * volatile.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286203_PlaylistManager extends IntentService
{
    /**
     * Last status set; broadcastError copies it into the STATUS extra, and onDestroy reads it to
     * decide whether to cancel the loader.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared by every request and every
     * getCurrentPlaylist caller.
     */
    private static Playlist currentPlaylist;

    public Audio286203_PlaylistManager() {
        super("Audio286203_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless a cached file is found, read without failure and within the age limit;
     * the reason is left in status. A maxCacheAgeMillis of zero or less turns off the age check.
     * Example: 24-hour limit and a file saved 25 hours ago gives delta 90,000,000 ms, which is
     * over 86,400,000, so STALE.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStorage();

        if (playlistLoader != null) {
            try {
                // Sampled before loading; a stored timestamp later than this gives a negative
                // delta, which also counts as STALE.
                final long time = System.currentTimeMillis();
                playlistLoader.load(Audio286203_PlaylistManager.this, filename);

                // A cancelled load that has not failed leaves the status as is; onHandleIntent
                // then sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long deltaMillis = time - playlistLoader.timestamp;

                    if (maxCacheAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxCacheAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(Audio286203_PlaylistManager.this);
                        setStatus(PlaylistManagerStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the value setStatus stores under "STATUS" as an enum name; returns UNKNOWN if nothing
     * has been stored yet.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager", MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist fails with ERROR_SAVING before any storage is
     * created; success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistManagerStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStorage(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio286203_PlaylistManager.this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);
                    final Intent intent = new Intent();

                    intent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistManagerStatus s) {
        status = s;

        SharedPreferences settings = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager", MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure from the STATUS extra; the filename and playlist id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading; isSaving below counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistManagerStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistManagerStatus.LOADING || playlistStatus == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistManagerStatus playlistStatus = readStatus(contextWrapper);

        return playlistStatus == PlaylistManagerStatus.SAVING || playlistStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is not marked cancelled, so a save in progress can finish; the
        // expander is cancelled in every status.
        if (status != PlaylistManagerStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");
                // Default age limit is 24 hours, 86,400,000 ms.
                final long maxCacheAgeMillis = intent.getLongExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxCacheAgeMillis);

                    // Cancellation is checked before the null result, so a cancelled load reports
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // The STATUS extra carries the reason loadPlaylist recorded, such as STALE
                        // or NOT_FOUND.
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                // Local copy, so the playlist used for the whole request stays the same even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist != null) {
                    final Playlist playlist;
                    final String playlistId = existingPlaylist.id;

                    // All four resource ids must come in the intent; a missing extra reads as 0,
                    // which is passed on to getStringArray as is.
                    final int filesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final boolean saveAfterExpanding;
                    final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test, so a save can be requested with it;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    } else {
                        saveAfterExpanding = false;
                    }

                    // Stops before building: the status, error broadcast and return all happen
                    // without touching currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        playlist = null;
                        return;
                    } else if (existingPlaylist == null) {
                        // Cannot happen; checked above
                        playlist = null;
                    } else {
                        final Resources resources = Audio286203_PlaylistManager.this.getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The new builder keeps the existing playlist's id and name; metadata,
                            // description, author and extras are copied next.
                            playlistExpander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder expander = playlistExpander;

                                // Carry the source playlist's properties over to the expanded one
                                expander.metadata = existingPlaylist.metadata;
                                expander.description = existingPlaylist.description;
                                expander.author = existingPlaylist.author;
                                expander.extras = existingPlaylist.extras;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }

                    // The builder's own cancellation, set by CANCEL or onDestroy while tracks were
                    // added, takes priority over the null-result error.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting; the broadcast
                            // carries only the playlist id.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // A save runs after the EXPANDED broadcast, so the status moves on through
                        // SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);

                final String filename = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy, so CANCEL can flag the current load or
     * expand at once. stopSelf() then stops the service, which runs onDestroy's cancellation as
     * well; the CANCEL intent itself is still passed to super and handled as a no-op in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
