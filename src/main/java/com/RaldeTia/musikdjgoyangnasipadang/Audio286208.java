/*
 * Shows one playlist of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar, and drives a bound AudioService through start intents while
 * reacting to its broadcasts. The playlist is either built straight from resource arrays or
 * requested from Audio286208_PlaylistManager, which loads a saved JSON list or expands the
 * resources and answers through PlaylistManagerReceiver. Because the service connection and the
 * playlist can arrive in either order, onServiceConnected, refreshPlaylistAdapter and the playlist
 * receiver each reconcile the two and share the needsInitialRefresh flag. Shuffle and repeat modes
 * live in a shared preferences file, while scroll position and current track go to this activity's
 * own preferences. A long press on a track offers track info, ringtone, notification or alarm
 * sound after permission checks, sharing, and cache commands sent to AudioCacheService.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the AudioListAdapter rows, so all user actions arrive at methods of
 * this class.
 */
public class Audio286208
        extends TrackInfoHost
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * One checker is shared by every instance; isParentReachable() asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    // Preference keys
    private final static String PREF_KEY_PLAYLIST_STATE = "playerState";
    private final static String PREF_KEY_CURRENT_TRACK = "currentTrack";
    private final static String PREF_KEY_LIST_INDEX = "listIndex";
    /**
     * The repeat and shuffle keys are written to and read from the preferences file named
     * "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", so a later instance sees the last
     * mode; the scroll index, playback state and current track keys go into this activity's own
     * getPreferences() file.
     */
    private final static String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private final static String PREF_KEY_SHUFFLE_STATE = "PLAYLIST_MODE";

    // Current instance state (from savedInstanceState)
    int appLabelResId = -1;
    /**
     * permissionRequestCode and pendingItemIndex hold a sound request while a permission dialog or
     * the system settings screen is open; -1 in both means nothing is pending, and the codes 1, 2
     * and 3 stand for ringtone, notification and alarm sound.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the track resources must go through the playlist manager; it decides whether
     * onStop saves the list and onRestart reloads it, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only for an onCreate without saved state; whichever of refreshPlaylistAdapter() and
     * onServiceConnected() first sees both a playlist and the service may start the first track
     * and then clears it.
     */
    private boolean needsInitialRefresh;

    // True after onRetainCustomNonConfigurationInstance() until the next onPause()
    private boolean retainingInstance;

    // Services
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects; menu actions fall back to start intents for
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    // Current instance UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced by the service's own Playlist instance in onServiceConnected() when both
     * describe the same playlist, after which activity and service share one object and its
     * current index.
     */
    private Playlist playlist;
    private CacheConnectionHolder cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Both tints start as the same color; applyColorTheme() replaces them from the toolbar theme
     * or the toolbar swatch.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private View trackInfoView;

    // Current instance state
    private PlayerType playerType = PlayerType.STREAM;
    private boolean startProgressWhenReady; // True if should start the progress spinner when the actionBar is ready

    /**
     * Created on the thread that builds the activity, so work posted here from task callbacks runs
     * on that thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Last text passed to setTrackTitle(); it survives recreation through the instance state and
     * is compared with R.string.no_track before the title is cleared.
     */
    private String statusText;
    /**
     * Flipped on every blink tick to alternate showing and hiding the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Null until onCreateOptionsMenu() finds the refresh item, and null again when
     * needRefreshAction removes that item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the options menu keeps its refresh item; set whenever the playlist is expandable and
     * kept in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is set by the connection callback, while serviceBindingRequested marks a bind
     * that has been asked for but not yet connected, so onStart() does not bind twice; onStop()
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingRequested = false;
    /**
     * Non-null only while registered; onStart() and onStop() use null as the "not registered"
     * marker.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionVisible = true;

    // Toggles the visibility of the current time display
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips
            // the flag; as the flag starts false, the first tick after start hides the time and
            // later ticks alternate.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, then adds the url if the item
     * shows it. For example, title "Intro", album "Live" and year "1999" with no artist give
     * "Intro (Live, 1999)". With no title only the url is used. A null item, or one with neither,
     * gives an empty string; any other result is wrapped in R.string.listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (item.showsUrl()) {
                    String url = item.uri;

                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += url;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is held: if not, it asks for it,
     * first through a rationale dialog when the system says one should be shown, and
     * onRequestPermissionsResult() finishes the work. If it is already granted, setAsRingtone()
     * runs at once with the type for the code: 1 ringtone, 2 notification, 3 alarm; any other code
     * does nothing.
     */
    private void requestSoundPermission(int requestCode, final int itemIndex) {
        // Save current request code and index
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Write external storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read when the button is pressed, so the
                                        // code stored at the start of this method is what reaches
                                        // onRequestPermissionsResult().
                                        ActivityCompat.requestPermissions(Audio286208.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // showPermissionDialog() passes this one listener to both
                                    // buttons, so the negative button lands here and drops the
                                    // pending request.
                                    default:
                                        // Clear flag
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear flag
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already held no result callback will come, so the action runs
            // now and the pending state is cleared right after.
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear flag
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    // Asks the playlist manager to load the saved playlist if it is not older than maxAge
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.LOAD",
                null,
                this,
                Audio286208_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                "Audio286208_playlist.json");
        // onCreate passes 0 when track info was showing or being fetched and one day (1000 * 60 *
        // 60 * 24 = 86,400,000 ms) otherwise; onRestart always passes one day.
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Task to reconcile the cached items with the current playlist
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground() and onPostExecute() reach the activity's playlist, services and list
         * only through this field.
         */
        Audio286208 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every playlist item and returns true if any cache state was written, which makes
         * onPostExecute() redraw the list. Without the audio service it only resets "downloaded"
         * flags whose file no longer counts as cached; with the service it also starts queued
         * downloads when auto-download is on, stops stale PLAYING or STREAMING marks, and copies
         * the service's state onto the current track.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changedSomething;
            Audio286208 a = activity;

            if (a.playlist != null && a.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean fetchQueue = CachePolicy.isAutoDownloadEnabled();

                if (a.audioService != null) {
                    // When the service plays some other list, currentTrack is AudioItem.empty()
                    // and every current-track branch below is also gated on playsThisPlaylist.
                    boolean playsThisPlaylist = a.playlist.isSamePlaylist(a.audioService.getPlaylist());
                    AudioItem currentTrack = playsThisPlaylist
                            ? a.audioService.getCurrentItem() : AudioItem.empty();

                    int size = a.playlist.size();
                    changedSomething = false;
                    // The loop checks cancellation on each item; if cancelled midway,
                    // changedSomething keeps what was already done, but onPostExecute() then skips
                    // the redraw.
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = a.playlist.itemAt(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (a.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = a.cacheService.getItem(uri);

                                // Remove any obsolete cache files
                                if (cacheItem.cached && !(cachingEnabled && a.isCachedFile(uri))) {
                                    a.cacheService.setDownloaded(uri, false);
                                    changedSomething = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only when auto-download is on and
                                // the item is cacheable and not live; starting a download is not
                                // counted as a change.
                                if (fetchQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        a.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playsThisPlaylist || !isCurrentTrack)) {
                                    a.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changedSomething = true;
                                }
                            }

                            // Mark current track progress
                            if (playsThisPlaylist && isCurrentTrack) {
                                if (a.audioService.isPlaying()) {
                                    if (a.audioService.isStreaming()) {
                                        a.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changedSomething = true;
                                    } else {
                                        a.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changedSomething = true;
                                    }
                                } else if (a.audioService.isPaused()) {
                                    a.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = a.playlist.size();
                    changedSomething = false;
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = a.playlist.itemAt(j);
                        if (item != null) {
                            String uri = item.uri;

                            // Remove obsolete cache files
                            if (a.cacheService.containsItem(uri) && a.cacheService.getItem(uri).cached
                                    && !(cachingEnabled && a.isCachedFile(uri))) {
                                a.cacheService.setDownloaded(uri, false);
                                changedSomething = true;
                            }
                        }
                    }
                }
            } else {
                if (a.playlist != null) {
                    AudioCacheService service = a.cacheService;
                }
                changedSomething = false;
            }

            return new Boolean(changedSomething);
        }

        @Override
        protected final void onPostExecute(Object o) {
            final Boolean result = (Boolean) o;
            // Runs on the main thread; the list is redrawn only when some state changed, the task
            // was not cancelled and the list view exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * local path the service maps that uri to.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getLocalPath(uri)).exists();
    }

    // Shows the track info dialog for the item with the given stream metadata
    void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Clearing these first marks the fetch as finished, so a later cancel of the progress
        // dialog or onPrepareDialog() does not act on it again.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler because metadata callbacks can arrive from
            // a background task, while removeDialog() and showDialog() belong on the handler's
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_PROGRESS_DIALOG_ID);

                    // Metadata equal to the shared TrackMetadata.empty() instance, or null, is
                    // treated as no data.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            // For example, station title "Radio" with song "Tune" gives "Radio",
                            // two line separators, then "Tune"; without a song title only the item
                            // title is used.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, joined with the platform line
                        // separator.
                        trackInfoShoutcast
                                = (metadata.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + lineSep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + lineSep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no artist, album or year, so those sections are
                    // emptied and onPrepareDialog() hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(METADATA_DIALOG_ID);

                    // A live URL that gave no figures is not fetched again.
                    if (isNewBadHtml(item.uri) && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Vertical scroll of the track info dialog; read from the live view in onSaveInstanceState()
     * and applied again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; set when the info entry is chosen, cleared when the
     * result or a failure arrives, and saved as a Parcelable across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live item whose metadata came back empty; isNewBadHtml() compares against
     * it, and volatile makes a write from one thread visible to others.
     */
    volatile String lastBadHtml;

    // Steps of the track-info flow for the helper classes; the inline flows above do the same.
    @Override
    void clearTrackInfoFields() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Only the stored scroll is reset here; the views themselves are filled in onPrepareDialog().
     */
    @Override
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
    @Override
    void refreshTrackInfoLayout() {
    }

    /**
     * SEQUENTIAL and unknown modes set the shuffle icon with the inactive tint; SHUFFLE only
     * recolors with the active tint, keeping whatever icon was set before.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, then on the service's
     * playlist, which is shuffled only when there is no activity playlist or hasSameOrder()
     * reports a different order. The indicator is then redrawn, the mode name stored, and the
     * toast shown if text was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persist across activity instances
        SharedPreferences sharedPrefs
                = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();

            if (edit != null) {
                edit.putString(PREF_KEY_SHUFFLE_STATE, shuffleMode.name());
                // commit() writes synchronously, which matters because getShuffleMode() reads the
                // mode back from the preferences, for example on the next shuffle button press.
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor
                            = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themeColor);
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the activity's playlist, then the indicator is redrawn and
     * the mode name committed so getRepeatMode() reads it back; the toast appears only for
     * non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist across activity instances
        SharedPreferences sharedPrefs
                = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();

            if (edit != null) {
                edit.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button constant it
     * receives; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String messageText,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and while the service
     * plays this activity's playlist. Buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentlyPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false. For example,
     * with lastBadHtml "u1", uri "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String uri) {
        boolean result;

        if (uri != null && !uri.equals(lastBadHtml)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Before Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install, so the
     * result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Records the request, then explains why the permission is needed; the positive button opens
     * the system screen for this package's write-settings access with request code 50, and
     * onActivityResult() checks the access again and continues with requestSoundPermission().
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        // Save current request code and index
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent changeAccessIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeAccessIntent.setData(Uri.parse("package:"
                                        + "com.RaldeTia.musikdjgoyangnasipadang"));
                                startActivityForResult(changeAccessIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear flag
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear flag
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track if possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.init();
                // When the service's list fails the sameAs() check, the new list is handed over
                // only if it is the same playlist as the service's one, carrying the service's
                // position across; a different playlist makes the method return without touching
                // the service.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playIndex = servicePlaylist.getCurrentIndex();

                    // If the service's index is missing or points at a different track than the
                    // one playing, the playing item is found in the new list by item and then by
                    // uri. For example, a track at index 4 of the old list and index 2 of the new
                    // one yields 2.
                    if (playIndex == -1 || !AudioItem
                            .sameTrack(servicePlaylist.itemAt(playIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            playIndex = newPlaylist.indexOf(serviceItem);

                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // Copying the service's state lets the list rows show playback status right away.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service that has no playlist yet also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty and null text is ignored; otherwise the shared Toast is created once and its text
     * replaced.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means "no swatch": the active color is then taken from the toolbar theme,
     * when one resolves. The int -1 equals 0xFFFFFFFF, so an opaque white swatch is also read as
     * "no swatch".
     */
    private void applyColorTheme(int swatch) {
        // Find sensible colors
        if (swatch == -1) {
            int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                activeTint = ThemeUtils.getActiveColor(ThemeUtils.themeFor(this, resolvedId));
            }
        } else {
            activeTint = swatch;
        }

        // inactiveTint starts as a copy of activeTint. It must be derived after activeTint is
        // final, because getInactiveColor() takes the active color.
        inactiveTint = activeTint;

        int resolvedId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolvedId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, resolvedId), activeTint);
        }

        // Repaint the play/pause buttons and status text
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeTint);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeTint);
        }

    }

    /**
     * Needs mounted external storage, a playlist and a valid index; a live stream is refused, and
     * a ringtone is refused on a device without a phone radio. Otherwise SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type, and its result
     * comes back as a broadcast to SetRingtoneReceiver. Each failure shows a long toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Make sure external storage is writable
        String storageState = Environment.getExternalStorageState();
        boolean writable = Environment.MEDIA_MOUNTED.equals(storageState);

        if (writable) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.itemAt(itemIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getSoundTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Communicate with the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events from another playlist are of no interest here
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
                intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant, since valueOf() throws for
                // any other name and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing is shown as playing: the now-playing text is set, the blink is
                    // stopped with the time visible, and the seek bar and time restart from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar field is cleared in onStop(), so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title is cleared only if it shows something other than the no-track
                        // text; the no-track message stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // updateSeekBar() sets the duration and position and restarts the
                    // once-a-second progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // A paused track makes the current time blink until another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their playing or paused marks follow the
                // service; recyclerView is set in onCreate().
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updateSeekBar()
                // takes from the service's duration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no-track message; a non-empty text is blanked while the
                // service is stopped and the current title is not the no-track message, so a
                // stopped player does not show a new track name.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText
                                .equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title; a missing message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef; get() gives the running
            // AudioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the screen connects starts the blinking time
            // at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Adopt the service's playlist if it is the same one; otherwise give the service ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service list is given this activity's list without autoplay;
                // a non-empty service list is adopted only when it is the same playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing the service's instance keeps its current index and order, so the
                        // rows show the track that is really playing.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // needsInitialRefresh is true only after a fresh create, so the first track starts
                // once, and only on a stopped service or one paused on another list.
                // refreshPlaylistAdapter() may consume the flag first.
                if (needsInitialRefresh) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    needsInitialRefresh = false;
                }
            }

            // The indicators follow the stored modes, since the service's list may have been
            // adopted with its own settings.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy().
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Once bound, the service is told the cache file name this screen uses.
            cacheService.requestFile("Audio286208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Receives the answers to the LOAD, EXPAND and SAVE requests sent to the playlist manager; the
     * playlist itself is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the list is replaced: true only when the service is bound and
                // either has no list or already plays this activity's list, so a service busy with
                // another playlist is left alone.
                boolean shouldChange = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldChange = false;
                }

                // The stored modes win over those saved in the loaded list, so a mode changed in
                // another instance applies here too.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio286208_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list that was just loaded is saved back; the expanded list below is not,
                    // as the expand request already asks the manager to save after expanding.
                    savePlaylist();

                    if (shouldChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list was usable, so the tracks are expanded from the resource arrays
                // instead.
                loadExpandedPlaylist();
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldChange = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldChange = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio286208_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldChange) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not an expanded list was available.
                hideRefreshSpinner();
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The track title is not touched here.
                String statusName = intent.getStringExtra(
                        "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf() throws if the status name is not a PlaylistManagerStatus constant;
                    // only ERROR_EXPANDING ends the spinner.
                    PlaylistManagerStatus errorStatus = PlaylistManagerStatus.valueOf(statusName);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Puts an empty default playlist with this screen's path, modes and owner class into the
     * manager before starting it, passes the resource arrays of file names, titles, descriptions
     * and types, and asks for the result to be saved. The spinner runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio286208_PlaylistManager.class);

        // Build and set the default playlist in the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio286208/playlist_772165_417767_286208";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio286208_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio286208_track_files);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio286208_track_titles);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio286208_track_descriptions);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio286208_track_types);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                "Audio286208_playlist.json");
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * The adapter is created once, with this activity as context and both listeners; later calls
     * only hand it the current playlist. The scroll index saved by savePlaylistState() is then
     * restored, 0 if none was saved.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio286208));

            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt(PREF_KEY_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If the activity is newly created, play the first track
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean isServiceMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so the first track starts when the service is stopped,
                // or paused on another playlist; a service paused on this list keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !isServiceMatch) {
                    playTrackAt(0);
                }

                needsInitialRefresh = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF, so whenever the preferences exist the result is non-null
     * and the fallbacks run only if getSharedPreferences() returns null; a stored name that is not
     * a RepeatMode constant makes valueOf() throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPrefs
                = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs != null) {
            String name = sharedPrefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Same order as getRepeatMode(): stored name, defaulting to SEQUENTIAL, then the playlist, the
     * service and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedPrefs
                = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);

        if (sharedPrefs != null) {
            String name = sharedPrefs
                    .getString(PREF_KEY_SHUFFLE_STATE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the state of the playlist so we can reset it the same way the next time we enter the UI
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION means no item is completely visible, for example in an empty list, so 0
            // is saved instead.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);

            if (sharedPrefs != null) {
                SharedPreferences.Editor edit = sharedPrefs.edit();

                if (edit != null) {
                    edit.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString(PREF_KEY_PLAYLIST_STATE, playlist.playbackState.name());
                        // getCurrentIndex() is stored as it is, including -1 when nothing is
                        // selected.
                        edit.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's list is the same
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A device with no TelephonyManager is treated as having telephony; otherwise any phone type
     * except PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshSpinner() {
        // Expands the refresh item's action view and clears the pending flag, as nothing is left
        // to start later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start the spinner in onCreateOptionsMenu()
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also drops a spinner requested before the menu existed, so
     * onCreateOptionsMenu() will not start it.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up each time, disables it unless the service plays this list, and when
     * the player is prepared sets the maximum to the duration, shows position and duration (-1
     * shown as "0:00"), and schedules progressUpdater while playing. Its listener seeks only for
     * changes made by the user on this list, though the time text follows the thumb in both cases.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title view is null only after onStop() or playTrackAt() cleared it, so
                    // the now-playing text is set again when the view has to be looked up anew.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // User has caused progress change: seek there
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager saves the playlist held in its static slot, so the list must be placed there
     * before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.action.SAVE",
                null, this, Audio286208_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                "Audio286208_playlist.json");
        Audio286208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored; any other position goes to playTrackAt(), which does
        // nothing without an adapter item there.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286208_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The group id names the action and the item id carries the track index, which
     * onContextItemSelected() reads back: 6 info (only for a non-null item), 1 ringtone (only with
     * telephony), 2 notification, 3 alarm, 4 share, each also gated by its enabled flag.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.itemAt(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 goes straight to the superclass. Groups 1 to 3 ask for write-settings
     * access and storage permission, 4 shares, 6 shows track info, and 11 to 19 send cache and
     * player commands; onTrackContextMenu() does not add groups 11 to 19. Any handled group
     * returns true, an unknown one returns what the superclass returns.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        boolean result;

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; when it is held, the break skips
                        // the settings request and only the storage permission is checked.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            AudioItem selected = playlist.itemAt(itemIndex);

                            if (selected != null) {
                                String text = getNowPlayingText(selected);
                                // An item with no usable text is shared as "listening to" followed
                                // by the app label.
                                String message = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppLabelHelper.getAppLabel(this, appLabelResId)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemIndex);

                        if (selected != null) {
                            selected.source.isLive();
                            pendingTrackItem = selected;
                            // Showing the progress dialog triggers onPrepareDialog(), which starts
                            // the fetch for pendingTrackItem.
                            showDialog(METADATA_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                // Group 11 downloads with autoplay and group 12 without; a bound cache service
                // gets the call directly, otherwise AudioCacheService is started with a DOWNLOAD
                // intent. Live or non-cacheable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemIndex);

                        if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemIndex);

                        if (selected != null && selected.isCacheable() && !selected.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent(
                                    "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.itemAt(itemIndex);

                        if (selected != null) {
                            // Cancelling needs the bound cache service; without it nothing is
                            // sent.
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Restarts a track from the beginning: the current track of this list is sought to
                // 0, and the cache service's index for the track's uri is reset to 0 if bound; the
                // rows are redrawn only if something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setIndex(playlist.getUri(itemIndex), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(itemIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent to
                // AudioCacheService when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.itemAt(itemIndex);

                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(selected.uri);
                                break;
                            }

                            Intent intent = new Intent(
                                    "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", selected.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Only the three RingtoneManager types are accepted; setAsRingtone() receives them from the
     * request codes 1 to 3, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String s;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return s;
    }

    /**
     * statusText always follows the last text set, even when the view cannot be found, so it can
     * be saved and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio286208_activity_title);

        // The music controls stub is inflated with the music_controls layout; if inflation gives
        // no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With no inflated id set, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Initialize the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view; it is used without a null check here and in
        // later methods.
        recyclerView.setHasFixedSize(true);

        // Initialize layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is resolved once, for the fallback share text.
        if (appLabelResId == -1) {
            appLabelResId = AppLabelHelper.getAppLabelId(this);
        }

        boolean hadTrackInfoTask;

        // Restore the track info state from a previous instance
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A saved pending item or a showing dialog means track info was active, which makes
            // the saved playlist acceptable at any age below.
            hadTrackInfoTask = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            hadTrackInfoTask = false;
        }

        // Only a fresh start may start the first track automatically; a recreated activity keeps
        // whatever the service is doing.
        needsInitialRefresh = savedInstanceState == null;

        // When the manager is idle, an expandable list is requested from it and a plain one is
        // built directly from the resource arrays. When it is busy, its running work is left alone
        // and its answer arrives through the receiver that onStart() registers.
        if (!Audio286208_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio286208_track_types,
                    R.array.Audio286208_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Don't accept an older saved playlist than one day unless track info was being shown
                long updateTime = 0;

                if (!showingTrackInfo && !hadTrackInfoTask) {
                    updateTime = 1000 * 60 * 60 * 24; // one day
                }

                loadPlaylist(updateTime);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio286208/playlist_772165_417767_286208";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio286208_track_files,
                        R.array.Audio286208_track_titles,
                        R.array.Audio286208_track_descriptions,
                        R.array.Audio286208_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // while the manager is busy.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable
                        = Playlist.isExpandable(this,
                        R.array.Audio286208_track_types, R.array.Audio286208_track_files);
            }

            if (Audio286208_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // The rotation of the default display at creation is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // Tints come from the toolbar theme until onToolbarSwatchReady() supplies a swatch color.
        applyColorTheme(-1);
    }

    private int lastRotation = -1;

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Save the show/hide track info dialog settings
        if (pendingTrackItem != null) {
            // The pending item is stored only when non-null, so onCreate() reads null back
            // otherwise.
            state.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        state.putString(LAST_BAD_7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live dialog view only while track info is showing; otherwise
        // the key is not written and onCreate() uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Needed to create the UI correctly in onCreate()
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATUS, statusText);
    }

    /**
     * Bundle keys for the instance state written in onSaveInstanceState() and read in onCreate().
     */
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS = "StatusText";

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case METADATA_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                result = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so a
                                // recreated activity does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case METADATA_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and removes the dialog so the next
                        // showDialog() builds a fresh one; without a running task nothing more is
                        // done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(METADATA_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs on each showDialog(). For the info dialog it fills the title, with a fallback text, and
     * shows each of artist, album, year, stream data and description only when its text is
     * non-empty. For the progress dialog it starts the fetch for pendingTrackItem: stream metadata
     * for a live item, asset info for an asset, stream info otherwise.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == METADATA_DIALOG_ID) {
            // After recreation showingTrackInfo and the saved fields let the dialog be rebuilt
            // with the same content.
            if (showingTrackInfo && trackInfoView != null) {
                // Show the persistent track info
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text just set has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == METADATA_PROGRESS_DIALOG_ID) {
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;

                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);

                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // A live uri known to give no figures is shown at once with empty metadata
                        // instead of fetching again.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Start the track info task
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);

                        trackInfoTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
                            // null or empty folder opens the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Without a pending item the progress dialog is removed and an error toast shown.
                handler.post(new MissingTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with the share icon or removed from the
        // menu.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now that the refresh item is
            // known.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking ticks hold this screen, so they end with it.
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Dropping the service reference after the task is cancelled keeps later callbacks from
        // using it.
        audioService = null;
    }


    /**
     * Ids used by showDialog(), removeDialog(), onCreateDialog() and onPrepareDialog() for the
     * track info dialog and its progress dialog.
     */
    private final static int METADATA_DIALOG_ID = 2;
    private final static int METADATA_PROGRESS_DIALOG_ID = 3;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // The shuffle items leave result false, so the superclass also receives them after
                // the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                // This item only shows a message.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:
                String message = "";

                // A prepared service gives "listening to" plus its now-playing text, unless that
                // text is the no-track message, and appends the current item's uri if it shows
                // urls; otherwise the playlist's selected item is described by
                // getNowPlayingText(), and if the message is still empty the app label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        String url = currentItem.uri;

                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = playlist.getCurrentItem();
                    message = getNowPlayingText(nowPlaying);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppLabelHelper.getAppLabel(this, appLabelResId));
                }

                // Share message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;

            case R.id.refresh:
                // The scroll is saved before the list is replaced, so refreshPlaylistAdapter() can
                // restore it for the expanded list.
                savePlaylistState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Before the menu opens, the radio item matching the stored shuffle and repeat modes is
     * checked; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure the correct shuffle mode is checked
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = shuffleMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Ensure the correct repeat mode is checked
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;

                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the sound type to the track stored in pendingItemIndex when the first
     * permission was granted; a denial does nothing. The pending request is cleared in every case,
     * also for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear flag
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the state of the playlist so we can reset it the same way the next time we enter the UI
        savePlaylistState();

        // Cleared here so the flag set in onRetainCustomNonConfigurationInstance() lasts only
        // until the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen; its resultCode is not used, the access is
        // checked again, and a pending request then continues with the storage permission or is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Allowed, continue process
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestSoundPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only an expandable list is reloaded: an EXPANDED manager status expands the resources again,
     * SAVED loads the saved list if it is at most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio286208_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                loadExpandedPlaylist();

            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24); // one day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause() clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound once with a START intent carrying player type 0; the request flag
        // stops a second bind before the connection arrives.
        if (!serviceBound && !serviceBindingRequested) {
            serviceBindingRequested = true;
            Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop() unregisters it and
        // nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            // Define the broadcasts to process
            IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Define the broadcasts to process
            IntentFilter filter = new IntentFilter(
                    "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is already bound the seek bar is updated now; otherwise
        // onServiceConnected() does it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the list if it is not being saved already
        if (playlistExpandable && !Audio286208_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next setTrackTitle() or updateSeekBar() looks them
        // up again, and the spinner is hidden because its menu item may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int savedPixelColor, int swatchColor) {
        // A saved pixel color of -1 means none, so the controls background is left unchanged; the
        // swatch always goes on to applyColorTheme().
        if (savedPixelColor != -1) {
            toolbarColor = savedPixelColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(swatchColor);
    }

    /**
     * Cancelled and cleared in onStop().
     */
    private CacheSyncTask cacheCheckTask;
    private int toolbarColor;

    /**
     * Play hands this playlist to the service and plays its current index, which may be -1 when
     * nothing is selected and 0 without a playlist. Pause and stop forward the action. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Let the service skip if it plays this playlist; otherwise just move the selection
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Let the service skip if it plays this playlist; otherwise just move the selection
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Null while not registered; onStart() registers and onStop() unregisters them.
     */
    PlaylistManagerReceiver playlistReceiver;
    SetRingtoneReceiver ringtoneReceiver;

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playbackPosition = audioService.getPosition();

                    // A position of -1 shows "0:00" as the time.
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText(TimeFormatter.format(playbackPosition));
                    } else {
                        seekBar.setProgress(playbackPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The updater reschedules itself only while the service is playing, so a pause
                    // or stop ends the chain until updateSeekBar() posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The total time view is looked up on first use.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the index in the activity's playlist, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts play at that index. The title
     * view is cleared so updateSeekBar() writes the new now-playing text; a service that is not
     * yet bound is bound with the same play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The current time view is looked up on first use and kept, as the blinker also uses it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Shows the fetched stream metadata of a live item
    static final class MetadataCallback implements MetadataFetchTask.Listener {
        private final Audio286208 activity;
        private final AudioItem item;

        MetadataCallback(Audio286208 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataReady(TrackMetadata metadata) {
            // Both data and an empty result go through showTrackInfo(), which posts the dialog
            // work to the activity's handler.
            activity.showTrackInfo(item, metadata);
        }
    }

    // Shows the track info read from a file or stream
    static final class TrackInfoCallback implements TrackInfoTask.Callback {
        private final Audio286208 activity;
        private final AudioItem item;

        TrackInfoCallback(Audio286208 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(AudioItem info) {
            // A null result falls back to the playlist item's own title, artist, album and year.
            AudioItem source = info != null ? info : item;

            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
            activity.removeDialog(METADATA_PROGRESS_DIALOG_ID);
            activity.trackInfoTitle = source.title;
            activity.trackInfoArtist = source.artist;
            activity.trackInfoAlbum = source.album;
            activity.trackInfoYear = source.year;
            activity.trackInfoShoutcast = "";
            // The description always comes from the playlist item, as the fetched info is not used
            // for it.
            activity.trackInfoDescription = item.description;
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            // The progress dialog is removed before the info dialog is shown, so the two never
            // stay open together.
            activity.showDialog(METADATA_DIALOG_ID);
        }
    }

    // Shows what is known about an asset whose file could not be opened
    static final class AssetFailureRunnable implements Runnable {
        private final Audio286208 activity;
        private final AudioItem item;

        AssetFailureRunnable(Audio286208 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    // Closes the progress dialog when there is no item to get the info for
    static final class MissingTrackRunnable implements Runnable {
        private final Audio286208 activity;

        MissingTrackRunnable(Audio286208 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(METADATA_PROGRESS_DIALOG_ID);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


}
