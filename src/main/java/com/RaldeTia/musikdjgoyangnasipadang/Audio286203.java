/*
 * Shows one fixed playlist in a list with player controls, and drives a separately bound audio
 * playback service by sending it start-service intents whose action strings the service itself
 * supplies. onCreate builds the playlist straight from resource arrays, or asks a playlist manager
 * service to load or expand it and waits for the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
 * onStart binds the player service and registers three broadcast receivers, and onStop undoes
 * both. playerConnection and refreshPlaylistView share the needsInitialLoad flag so that, on a
 * fresh start, the first track is auto-started once, whichever of the two runs last. Track info
 * and ringtone setting are multi-step flows kept in fields: managed dialogs with background tasks
 * for the first, and a write-settings screen then a storage permission request for the second.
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
import android.text.format.DateUtils;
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
 * The activity is the click listener for its own control buttons, and it receives row taps and row
 * context-menu requests from AudioListAdapter, whose rows it builds from the same playlist field.
 */
@SuppressWarnings("unused")
public class Audio286203 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentReachability sharedHelper = new AndromoActivity.ParentReachability();

    /**
     * Returned by getActivityTypeForAnalytics as the activity type; the toolbar title comes from a
     * string resource instead.
     */
    private static final String DEFAULT_TITLE = "Audio";

    /**
     * Bundle key for statusText, so the title line survives recreation without waiting for the
     * service to broadcast it again.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * These keys name the saved-instance Bundle entries written in onSaveInstanceState and read
     * back in onCreate; a key added on one side must be added on the other.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Shared preferences file that holds only the shuffle and repeat modes; list position, player
     * state and current track go to the activity-private file from getPreferences instead.
     */
    private static final String FILENAME_PREFERENCES =
            "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity";
    /**
     * The first three keys belong to the getPreferences file, and the two mode keys belong to
     * FILENAME_PREFERENCES; savePlaybackState writes the former, setPlaylistMode and setRepeatMode
     * the latter.
     */
    private static final String PREFERENCES_LIST_INDEX = "listIndex";
    private static final String PREFERENCES_PLAYER_STATE = "playerState";
    private static final String PREFERENCES_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCES_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCES_REPEAT_MODE = "REPEAT_MODE";

    /**
     * File names handed to the playlist manager and cache services, which do the reading and
     * writing; this class never opens them itself.
     */
    private static final String FILENAME_PLAYLIST = "Audio286203_playlist.json";
    private static final String FILENAME_CACHE = "Audio286203_cache.dat";
    /**
     * Set as the path of every Playlist this class builds, both from resources and before
     * expanding.
     */
    private static final String PLAYLIST_PATH = "Audio286203/playlist_772165_417767_286203";

    /**
     * Ids for the managed dialogs: showDialog with one of these leads to onCreateDialog once, then
     * onPrepareDialog on every show.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onTrackContextMenu puts the track index in the item id, and
     * onContextItemSelected switches on the group to pick the action for that index.
     */
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_CACHE_PLAY = 11;
    private static final int CONTEXT_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_CACHE_CLEAR = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_RESUME = 15;
    private static final int CONTEXT_CACHE_PAUSE = 16;
    private static final int CONTEXT_CACHE_STOP = 17;
    private static final int CONTEXT_CACHE_REFRESH = 18;
    private static final int CONTEXT_CACHE_DELETE = 19;

    /**
     * Set in onCreate; playTrackAt, the receivers and the context actions read its adapter without
     * a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the last text given to the track title view, is saved across recreation, and is
     * compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Last non-default status bar color from onToolbarSwatchReady, painted behind the music
     * controls.
     */
    private int toolbarColor;

    /**
     * View references are looked up lazily by findViewById when null; onStop drops trackTitleView
     * and seekBar, so the next lookup picks up fresh views.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Looked up again on every updateSeekBar call; progressUpdater stops re-posting while it is
     * null.
     */
    private SeekBar seekBar;

    /**
     * Only one of the two is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track-info dialog is meant to be on screen; OK or cancel clears it, and
     * onSaveInstanceState stores it so the flag survives rotation.
     */
    boolean showingTrackInfo;

    /**
     * String resource id of the app label, used for share text when nothing better is known.
     */
    int appLabelResId = -1;

    /**
     * Texts for the track-info dialog. The fetch callbacks fill them, onPrepareDialog reads them,
     * and they are saved in the Bundle so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, and onCreate treats a
     * restored value as a fetch in progress when choosing the playlist load age.
     */
    AudioItem trackInfoPendingItem;
    /**
     * Holds whichever info task is running (metadata, asset or stream), so onDestroy and the
     * progress dialog's cancel can stop it through one field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch gave nothing; it is volatile because it is
     * written in a posted runnable and read when the next fetch is chosen.
     */
    volatile String lastBadHtml;

    /**
     * -1 means no permission flow is pending. The request field holds 1, 2 or 3; the index field
     * holds the track index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingConfig;
    /**
     * Whether the resource track types call for the playlist manager; it decides whether onStop
     * saves and onRestart reloads, and it is kept in the Bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when onCreate had no saved state; it allows one automatic start of track 0, after
     * which both refreshPlaylistView and onServiceConnected clear it.
     */
    private boolean needsInitialLoad;

    /**
     * The refresh action from the options menu, or null when that menu is not built yet or has no
     * refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to expand the refresh item that came before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list shown in the RecyclerView. It may be replaced by the manager's loaded list, or by
     * the very object the service holds (see onServiceConnected), after which both sides share one
     * instance.
     */
    private Playlist playlist;

    private View trackInfoView;
    /**
     * One Toast is kept and re-texted by showToast, so a quick series of messages updates one
     * toast instead of creating many.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls; applyToolbarColors recomputes both before any indicator uses
     * them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Taken from the binder on connection. onStop unbinds without clearing it, and only onDestroy
     * sets it back to null.
     */
    private AudioService audioService;
    /**
     * bindRequested is set just before bindService, so onStart and playTrackAt do not bind twice
     * while the connection is pending; onStop clears both flags together.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the context-menu entries and their handlers; the share-action flag also decides whether
     * the toolbar share item stays.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * A non-null receiver means it is registered: onStart registers only when null and onStop
     * unregisters and nulls, so the pair stays balanced.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * audioCacheService is set only in cacheConnection.onServiceConnected; while it is null, the
     * cache actions fall back to start-service intents or do nothing.
     */
    private CacheConnectionHolder cacheConnectionHolder;
    private CacheStateSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Current phase of the paused-time blink; each tick flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted runnables run on the main thread; background task
     * callbacks use it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for a track. The title comes first, then whichever of artist, album
     * and year are non-empty, in parentheses and comma separated, then the URI if the item shows
     * its URL; the whole is formatted with the listening_to string. Example: title "Rain", artist
     * "Ana", no album, year "1999" gives "Rain (Ana, 1999)"; with year only it gives "Rain
     * (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        // A null item leaves the inner text empty, but it is still passed through listening_to at
        // the end.
        if (item != null) {
            result = item.title;

            if (result != null && result.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";

                    if (hasArtist) {
                        result = result + artist;

                        if (hasAlbum) {
                            result = result + ", " + album;
                        }

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;

                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }

                    result = result + ")";
                }

                if (item.showsUrl()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }

                    result = result + item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * First step of the ringtone-type flow, reached once settings are writable. The code (1
     * ringtone, 2 notification, 3 alarm) and the track index are kept in fields, because the
     * answer comes back later through onRequestPermissionsResult. If the permission is already
     * granted, the sound is set at once and the pending fields are cleared; otherwise a rationale
     * dialog or the system prompt follows.
     */
    private void requestStoragePermissionFor(int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // The same code-to-type mapping as onRequestPermissionsResult; any other code sets
            // nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The system says an explanation is due, so the user confirms first; only the positive
            // button goes on to the system prompt.
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored field is passed as the request code, so
                                    // onRequestPermissionsResult sees the same 1, 2 or 3 this
                                    // method was given.
                                    ActivityCompat.requestPermissions(
                                            Audio286203.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;

                                // Negative or any other button ends the flow; the pending fields
                                // go back to -1 so onActivityResult will not resume it.
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                        }
                    }
            );
        } else {
            // No rationale is needed, so the system prompt is shown directly; the pending fields
            // stay set until the result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error toasts; callers pass only
     * those three constants.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            // Any other type throws IllegalArgumentException rather than showing a blank name.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Reports whether the app may change system settings, which setting a ringtone needs.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        // Only from Android M is this a runtime grant, checked through Settings.System.canWrite;
        // below M the method reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Asks the playlist manager service to load the playlist file, accepting a stored copy no
     * older than maxAge milliseconds. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles; not-loaded triggers
     * expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.LOAD",
                null,
                Audio286203.this,
                Audio286203_PlaylistManager.class);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        // Started, not bound, so the load continues even if the activity stops before it finishes.
        startService(intent);
    }

    /**
     * OK and cancel share one listener and are told apart by the which argument; dismissing with
     * back goes to cancelListener, so both listeners must clear any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system screen where the user allows this package to change settings, with request
     * code 50. onActivityResult then checks the grant itself and, if allowed, continues with the
     * storage step using the saved code and index.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI makes the screen open on this app's own entry.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.RaldeTia.musikdjgoyangnasipadang"));
                                // The code 50 is what onActivityResult matches on.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text, then
     * re-texted and shown on each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause only when the service is playing and its playlist matches this activity's
     * playlist; in every other case play is shown. Example: the service playing another screen's
     * playlist gives a play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved text and the no_track
     * comparisons stay correct.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
     * the list position saved by savePlaybackState (0 if none) and may start the first track.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is given this activity three times: as context, row-click listener and
            // context-menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio286203));
            } else {
                AudioListAdapter adapter =
                        (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Read from the activity-private preferences file, where savePlaybackState writes it
            // on every onPause.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final int index = prefs.getInt(PREFERENCES_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Fresh-start autoplay: track 0 starts when the service is stopped, or paused on a
            // different playlist. It needs both the playlist and the service, so whichever arrives
            // later performs it; onServiceConnected has the matching branch.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean differentFolder =
                        !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentFolder)) {
                    playTrackAt(0);
                }

                // Cleared after the first check whether or not anything started, so a later
                // refresh never auto-starts again.
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Moves the playlist's current index, hands the playlist to the service, and sends the play
     * action with the index as TRACK_INDEX. startService keeps playback alive after the activity
     * unbinds.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The row comes from the adapter. If it has no item at the index, nothing is sent,
        // although the playlist index has already moved.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        // startIndex 0 and autoplay off are set before every play request, matching what the other
        // playback paths send.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio286203.this,
                    audioService.getClass());
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", index);
            // Starting comes before binding, so the service already holds the request when the
            // connection arrives.
            startService(intent);

            // Cleared so the next updateSeekBar re-reads the service's now-playing text, which it
            // does only when this view is null.
            trackTitleView = null;

            // If the bind is still pending, onServiceConnected refreshes the seek bar instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Writes the first fully visible row, the playback state name and the current index to the
     * activity-private preferences; NO_POSITION, for example an empty list, becomes row 0. It is
     * called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // A half-visible top row is skipped, so the restored scroll lands on a row the user
            // fully saw.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREFERENCES_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(
                                PREFERENCES_PLAYER_STATE,
                                playlist.playbackState.name());
                        editor.putInt(
                                PREFERENCES_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes a newly loaded playlist reflect what the service is doing. If the service holds a
     * different object for the same playlist, the service's current track is located in the new
     * list and the playback state is copied over; then the new list is handed to the service. If
     * the service holds some other playlist, the method returns and hands nothing over.
     */
    private void syncPlaylistWithService(Playlist active) {
        if (audioService != null && active != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.init();

                // When sameAs matches, the index search is skipped and only the playback state is
                // copied.
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(active)) {
                        return;
                    }

                    // The service list's own index is trusted only if it still points at the item
                    // the service is playing.
                    int index = serviceList.getCurrentIndex();

                    // Example: the service's index is 4 but item 4 is not the current item, for
                    // instance after a reorder. The current item is then searched in the active
                    // list, first as an item and then by its URI.
                    if (index == -1 ||
                            !AudioItem.sameTrack(
                                    serviceList.itemAt(index),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = active.indexOf(current);

                            if (index == -1) {
                                index = active.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the active list's current index as it
                    // was.
                    if (active.isValidIndex(index)) {
                        active.setCurrentIndex(index);
                    }
                }

                // Copied whenever the service has a list, so icons and buttons built from the
                // active list show the real state.
                active.playbackState = audioService.getState();
            }

            // Also reached when the service had no list yet, which makes the active list the
            // service's playlist.
            audioService.setPlaylist(active);
            audioService.startIndex = 0;
        }
    }

    /**
     * Gates the seek bar, the pause button, prev/next routing and every AudioServiceReceiver
     * update; it is false until the service is connected and a playlist exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reports true unless the telephony service reports PHONE_TYPE_NONE, so a device without a
     * TelephonyManager counts as having a phone. Ringtone entries and the ringtone action depend
     * on it.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // PHONE_TYPE_NONE is what devices without a cellular radio report.
        if (telephonyManager != null) {
            result =
                    telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Reports false when the cache service is not bound or the URL is null or empty; otherwise it
     * checks that a file exists at the path the cache service assigns to the URL.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0 &&
                new File(audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * Expands the refresh action view while the playlist manager works. If the menu is not built
     * yet, the request is kept in startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item and drops any pending request, so a menu built later does not
     * expand it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, then updates the
     * icon, saves the mode in the shared preferences file and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String messageText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffling happens on every call with SHUFFLE, so choosing shuffle again produces a
            // new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        // The service's list gets the mode even when it belongs to another playlist.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only if its order differs from the activity
                // list's; when both fields hold the same object, as after onServiceConnected
                // adopts the service list, it was shuffled once above and is left alone.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Saved in the shared file, not the activity-private one, so loadShuffleMode reads it from
        // the same place.
        SharedPreferences prefs =
                getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCES_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Only SHUFFLE draws the icon in the active color; every other mode resets the shuffle
     * drawable and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE keeps whatever drawable is set and only changes its tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Picks the icon and tint for a repeat mode: OFF is plain and inactive, ONE_TRACK uses the
     * repeat-one icon in the active color, and ALL_TRACKS uses the plain repeat icon in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                // The only mode with its own drawable, so one-track repeat looks different from
                // all-tracks repeat.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(
                                    this,
                                    R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Lazily finds the total-time view and ignores the call if the layout has none.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads the shuffle mode from the shared preferences file, defaulting to SEQUENTIAL when
     * nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs =
                getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString(
                    PREFERENCES_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf never returns null and throws IllegalArgumentException on an unknown stored
            // name, so the fallbacks below run only if getSharedPreferences returned null.
            result = Playlist.ShuffleMode.valueOf(s);
        }

        // Fallback order: the activity's playlist, then the service, then SEQUENTIAL.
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

    /**
     * The repeat counterpart of loadShuffleMode: the stored name or OFF, with the same fallback
     * order ending at OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs =
                getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            String s = prefs.getString(
                    PREFERENCES_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(s);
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
     * Pushes the mode to the service first, then to the local playlist, redraws the icon, saves it
     * to the shared preferences file and optionally shows a toast. The service is told even when
     * the local playlist is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences(FILENAME_PREFERENCES, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFERENCES_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            showToast(messageText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays, then save it to
     * FILENAME_PLAYLIST. The refresh item stays expanded until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio286203_PlaylistManager.class);

        // A builder without fromResources is used, so the published playlist carries only path,
        // origin, modes and owner; the track arrays travel as resource ids in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_PATH;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Published through the manager's static slot before the service starts, so the service
        // finds it when it handles EXPAND.
        Audio286203_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio286203_track_files);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio286203_track_titles);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio286203_track_descriptions);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio286203_track_types);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The save flag tells the manager to write the file after expanding; onRestart's SAVED
        // branch later loads that file.
        startService(intent);
        showRefreshButton();
    }

    /**
     * Publishes the activity's current playlist through the manager's static slot, then asks the
     * service to write it to FILENAME_PLAYLIST; PLAYLIST_SAVED is received but changes nothing
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.action.SAVE",
                null,
                this,
                Audio286203_PlaylistManager.class);
        intent.putExtra(
                "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
                FILENAME_PLAYLIST);
        // The slot is set before startService so the service saves this list and not an older one.
        Audio286203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It checks,
     * in order, that external storage is mounted, that a playlist exists, that the index is valid,
     * that the track is not a live stream and, for ringtones only, that the device has a phone;
     * each failure shows a long toast naming the problem.
     */
    private void setItemAsSound(int index, final int type) {
        // External storage must be mounted, since the sound type name is used in the toast for
        // this case.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(index) ? playlist.itemAt(index) : null;

                if (item != null) {
                    // Live streams have no fixed length to copy, so they are refused with the type
                    // name in the message.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        boolean ok = true;

                        // Only the ringtone type is blocked on phone-less devices; notification
                        // and alarm sounds still go ahead.
                        if (!hasCellularPhone() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            ok = false;
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        // The playlist folder travels with the item so the service can find the
                        // track's asset. The outcome returns as RINGTONE_SET or ERROR broadcasts
                        // to SetRingtoneReceiver.
                        if (ok) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * True for a non-null URI that differs from the last one that gave no metadata. Example: with
     * "u1" stored, "u1" gives false and the fetch is skipped, while "u2" gives true; null always
     * gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final step for live tracks. It clears the task fields, then posts to uiHandler, which closes
     * the progress dialog, fills the info fields from the metadata and opens the info dialog. Live
     * tracks never show artist, album or year.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackMetadata result) {
        trackInfoTask = null;
        trackInfoPendingItem = null;

        // Posting keeps the dialog calls on the main thread, whatever thread the metadata callback
        // arrives on.
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A null result, or the very TrackMetadata.empty() object, counts as
                            // no metadata.
                            if (result != null && result != TrackMetadata.empty()) {
                                String lineSeparator =
                                        System.getProperty("line.separator");

                                // A non-empty song title goes below the track title after a blank
                                // line, for example "Radio X", blank line, "Song Y".
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            pendingItem.title +
                                                    lineSeparator +
                                                    lineSeparator +
                                                    result.getSongTitle();
                                } else {
                                    trackInfoTitle = pendingItem.title;
                                }

                                // Listener figures, one per line: online or offline, current and
                                // unique listeners, peak, maximum, then bitrate.
                                trackInfoShoutcast =
                                        (result.online != 0 ?
                                                getString(R.string.metadata_status_online) :
                                                getString(R.string.metadata_status_offline)) +
                                                lineSeparator +
                                                getString(
                                                        R.string.metadata_current_listeners,
                                                        result.currentListeners,
                                                        result.uniqueListeners) +
                                                lineSeparator +
                                                getString(
                                                        R.string.metadata_peak_listeners,
                                                        result.peakListeners) +
                                                lineSeparator +
                                                getString(
                                                        R.string.metadata_max_listeners,
                                                        result.maxListeners) +
                                                lineSeparator +
                                                getString(
                                                        R.string.metadata_bitrate,
                                                        result.bitrate);
                            } else {
                                trackInfoTitle = pendingItem.title;
                                trackInfoShoutcast = "";
                            }

                            // Cleared so values left from an earlier non-live dialog do not show.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = pendingItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOWING_TRACK_INFO);
                            // A live URL that gave no figures is not fetched again.
                            if (isNewBadHtml(pendingItem.uri) && (result == null || result == TrackMetadata.empty())) {
                                lastBadHtml = pendingItem.uri;
                            }
                        }
                    }
            );
        }
    }

    // Steps of the track-info flow for the helper classes; the inline flows above do the same.
    void clearTrackInfoFields() {
        trackInfoTask = null;
        trackInfoPendingItem = null;
    }

    /**
     * Only the saved scroll offset is reset, so the next info dialog opens at the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
    void refreshTrackInfoLayout() {
    }

    /**
     * Always returns "audio_event", the lower-cased word followed by "_event".
     */
    private static String buildEventName() {
        String genre = "Audio";
        return genre.toLowerCase() + "_event";
    }

    /**
     * Sets up the controls and the list, restores saved state, then either builds the playlist now
     * or waits for the playlist manager. The order matters: the views must exist before
     * refreshPlaylistView, and restored flags must be read before the load decision.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio286203_activity_title);

        // The controls bar is inflated into the stub; NO_ID leaves the inflated root with the id
        // from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The same lazy lookup as updatePlayPauseButtons, so both end up with the same button
        // objects.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list gets a vertical linear layout; savePlaybackState and refreshPlaylistView use
        // layoutManager for positions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Becomes true when a fetch was running before recreation; it changes the load age below.
        boolean gettingTrackInfo = false;

        // -1 marks "not yet resolved". The app label's string id is looked up once and kept.
        if (appLabelResId == -1) {
            appLabelResId = AppLabelHelper.getAppLabelId(this);
        }

        // Restores the dialog texts, the title, and the refresh and expandable flags. None of the
        // restored track-info flags start any work by themselves.
        if (state != null) {
            showingTrackInfo = state.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = state.getString(LAST_BAD7_HTML);
            // A restored pending item means an info fetch was running when the old instance went
            // away.
            trackInfoPendingItem = state.getParcelable(GETTING_TRACK_INFO);

            if (trackInfoPendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = state.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = state.getString(TRACK_INFO_ARTIST);
            trackInfoYear = state.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = state.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = state.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = state.getInt(TRACK_INFO_SCROLLY, 0);
            // The title is reapplied right away so it shows before any service broadcast arrives.
            statusText = state.getString(EXTRA_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    state.getBoolean(KEY_PROGRESS_ON_ACTION_READY);
            needRefreshAction = state.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistIsExpandable = state.getBoolean(KEY_IS_EXPANDABLE);
        }

        // Only a fresh creation may autoplay; after rotation the previous state stands.
        needsInitialLoad = state == null;

        // While the manager is not loading, the playlist source is decided here: expandable lists
        // are requested from the manager, and fixed lists are built straight from the resource
        // arrays and shown.
        if (!Audio286203_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio286203_track_types,
                    R.array.Audio286203_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is in milliseconds: one day. 0 is passed while a restored
                // track-info dialog is showing or fetching.
                requestPlaylistLoad(
                        showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Fixed list: built synchronously, so the list appears at once and no manager
                // broadcast is awaited.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH;
                builder = builder.fromResources(
                        this,
                        R.array.Audio286203_track_files,
                        R.array.Audio286203_track_titles,
                        R.array.Audio286203_track_descriptions,
                        R.array.Audio286203_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading and its broadcast will bring the list. The flags are
            // worked out again only on a fresh start, because after recreation they came from the
            // Bundle.
            if (state == null) {
                playlistIsExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio286203_track_types,
                        R.array.Audio286203_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // If the manager is in the middle of expanding, progress is shown at once.
            if (Audio286203_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Cast without a null check, since WINDOW_SERVICE is always present for an activity.
        Display defaultDisplay =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take the colors from the toolbar theme until
        // onToolbarSwatchReady provides a real one.
        applyToolbarColors(-1);
    }

    /**
     * Runs after onStop has already unbound and unregistered, so it only stops blinking, cancels
     * any info task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking ticks hold this screen, so they end with it.
        progressBlinker.stop();

        // cancel(true) may interrupt the task's thread, so a fetch does not outlive the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoPendingItem = null;
        audioService = null;
    }

    /**
     * Saves scroll position and playback state every time the activity leaves the foreground, so
     * refreshPlaylistView can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back, including the pending info item and the dialog texts.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Written only while a fetch is in progress; on restore its presence is what onCreate
        // tests.
        if (trackInfoPendingItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, trackInfoPendingItem);
        }

        state.putString(LAST_BAD7_HTML, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR, trackInfoYear);

        state.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh-progress request and the flags go into the Bundle too, so a rotation during
        // expansion keeps the progress shown.
        state.putBoolean(KEY_PROGRESS_ON_ACTION_READY, startProgressWhenReady);
        state.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(KEY_IS_EXPANDABLE, playlistIsExpandable);
        state.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED rebuilds it again, SAVED reloads the saved file if it is no
     * older than a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status = Audio286203_PlaylistManager.readStatus(this);

            // readStatus is checked here because onStop's save or an earlier expansion may have
            // finished while the activity was hidden.
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Binds to the player service, registers the three receivers and refreshes the seek bar. Each
     * step is guarded so running it again after onStop re-creates only what onStop removed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made in preferences takes effect when the user returns.
        playerPreference = PodcastPreferences.getPlayerType(this);
        Intent intent;

        // The bind uses the START action with player type 0; onServiceConnected does the rest.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent(
                    "com.RaldeTia.musikdjgoyangnasipadang.audio.action.START",
                    null,
                    Audio286203.this,
                    AudioService.class);
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Service broadcasts are filtered to five actions in the default category; the receiver
        // drops them all unless the service is playing this activity's playlist.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // All five manager outcomes are received, including PLAYLIST_SAVED, which needs no action.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Covers an already bound service; when the bind is new, onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, then cancels the cache sync, unbinds the player and
     * unregisters all receivers. Playback started through startService keeps running after the
     * unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No second save is queued while the manager is still saving.
        if (playlistIsExpandable && !Audio286203_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) also ends the sync task's item loop, which checks isCancelled on each pass.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing bindRequested as well lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so later lookups find the current ones, and updateSeekBar
        // refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Builds the two managed dialogs once each. The info dialog's view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; the progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHOWING_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent, since the dialog is its container.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
                break;
            }

            // Indeterminate, because the fetch tasks report no progress.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog waitDialog =
                        new ProgressDialog(Audio286203.this);
                dialog = waitDialog;
                waitDialog.setMessage(
                        getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling during a fetch stops the task and removes the dialog,
                                // so the next showDialog creates a fresh one and onPrepareDialog
                                // starts a new fetch.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoPendingItem = null;
                                    removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it copies the fields into the views; for the
     * progress dialog it starts the fetch that later fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        // Every section after the title (artist, album, year, stream stats, description) follows
        // one rule: heading, divider and text are shown when the text is non-empty and hidden
        // otherwise.
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing title shows the track_has_no_title text rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View viewArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewArtistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textViewArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // The artist heading and divider are shown or hidden together with the text, so a
                // hidden section leaves no empty header.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewArtistLine != null) {
                        viewArtistLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setText(trackInfoArtist);
                        textViewArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewArtistHeading != null) {
                        viewArtistHeading.setVisibility(View.GONE);
                    }

                    if (viewArtistLine != null) {
                        viewArtistLine.setVisibility(View.GONE);
                    }

                    if (textViewArtist != null) {
                        textViewArtist.setVisibility(View.GONE);
                    }
                }

                View viewAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View viewAlbumLine = trackInfoView.findViewById(R.id.album_line);
                TextView textViewAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewAlbumLine != null) {
                        viewAlbumLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setText(trackInfoAlbum);
                        textViewAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewAlbumHeading != null) {
                        viewAlbumHeading.setVisibility(View.GONE);
                    }

                    if (viewAlbumLine != null) {
                        viewAlbumLine.setVisibility(View.GONE);
                    }

                    if (textViewAlbum != null) {
                        textViewAlbum.setVisibility(View.GONE);
                    }
                }

                View viewYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View viewYearLine = trackInfoView.findViewById(R.id.year_line);
                TextView textViewYear = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewYearLine != null) {
                        viewYearLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setText(trackInfoYear);
                        textViewYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewYearHeading != null) {
                        viewYearHeading.setVisibility(View.GONE);
                    }

                    if (viewYearLine != null) {
                        viewYearLine.setVisibility(View.GONE);
                    }

                    if (textViewYear != null) {
                        textViewYear.setVisibility(View.GONE);
                    }
                }

                View viewShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textViewShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewShoutcastHeading != null) {
                        viewShoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewShoutcastLine != null) {
                        viewShoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setText(trackInfoShoutcast);
                        textViewShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewShoutcastHeading != null) {
                        viewShoutcastHeading.setVisibility(View.GONE);
                    }

                    if (viewShoutcastLine != null) {
                        viewShoutcastLine.setVisibility(View.GONE);
                    }

                    if (textViewShoutcast != null) {
                        textViewShoutcast.setVisibility(View.GONE);
                    }
                }

                View viewDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View viewDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView textViewDescription = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (viewDescriptionLine != null) {
                        viewDescriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textViewDescription != null) {
                        textViewDescription.setText(trackInfoDescription);
                        textViewDescription.setVisibility(View.VISIBLE);

                        // The scroll view is found only when a description is shown, so the saved
                        // offset is reapplied only in that case.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the text is
                            // measured would stop at 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewDescriptionHeading != null) {
                        viewDescriptionHeading.setVisibility(View.GONE);
                    }

                    if (viewDescriptionLine != null) {
                        viewDescriptionLine.setVisibility(View.GONE);
                    }

                    if (textViewDescription != null) {
                        textViewDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // No-op if nothing is pending; otherwise it picks a fetch by track kind: live
            // metadata, embedded tags from an asset, or tags from a stream URI.
            final AudioItem pendingItem = trackInfoPendingItem;

            if (pendingItem != null) {
                // Live streams: metadata is fetched only for a URI not already known to give
                // nothing.
                if (pendingItem.source.isLive()) { // SHOUTcast
                    // The task is stored so onDestroy and the dialog's cancel can stop it; its
                    // result goes to showTrackInfo.
                    if (isNewBadHtml(pendingItem.uri)) {
                        trackInfoPendingItem = pendingItem;
                        MetadataFetchTask.Listener callback =
                                new MetadataFetchTask.Listener() {
                                    @Override
                                    public void onMetadataReady(TrackMetadata result) {
                                        showTrackInfo(pendingItem, result);
                                    }
                                };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    } else {
                        // The URI is known to give nothing, so the dialog shows basic info at once
                        // with empty metadata.
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    // Non-live tracks share one callback, which closes the progress dialog, fills
                    // the fields from the tags and opens the info dialog.
                    trackInfoPendingItem = pendingItem;
                    TrackInfoTask.Callback callback =
                            new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfoReady(AudioItem item) {
                                    trackInfoTask = null;
                                    trackInfoPendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A null result falls back to the pending item's own fields,
                                    // so the dialog still has a title.
                                    AudioItem info = item != null ? item : pendingItem;
                                    trackInfoTitle = info.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    // The description always comes from the playlist item, since
                                    // tags do not carry it.
                                    trackInfoDescription = pendingItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOWING_TRACK_INFO);
                                }
                            };

                    // Assets are read through a file descriptor, which the task receives instead
                    // of a URI.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String name = pendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder, when set, prefixes the asset name; for example
                            // folder "songs" and URI "a.mp3" open "songs/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }

                            AssetFileDescriptor fd =
                                    getAssets().openFd(name);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the item's own title, or the no-title
                            // text, is shown with empty tags; the work is posted because this runs
                            // inside onPrepareDialog.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoPendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle =
                                                        (pendingItem.title != null && pendingItem.title.length() > 0 ?
                                                                pendingItem.title :
                                                                getString(R.string.track_has_no_title));
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = pendingItem.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_SHOWING_TRACK_INFO);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        // Remote, non-live tracks: tags are read from the URI by a stream task.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {
                // With nothing pending, the dialog is removed in a post, after the current
                // showDialog has finished.
                if (uiHandler != null) {
                    uiHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Inflates the options menu. The share item becomes an always-visible action with an icon, or
     * is removed; the refresh item is kept only while a refresh is possible, and a pending
     * progress request is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu, menu);

        // Follows showShareAction rather than showShareMenu, which only gates the row menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is null whenever the menu has no refresh item, which showRefreshButton
        // uses to defer.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the sub-menu entries that match the stored modes each time the menu opens, so they
     * stay right after icon toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {
                // Any mode other than SEQUENTIAL checks the on entry.
                MenuItem modeItem =
                        shuffleMenu.findItem(
                                loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off :
                                        R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {
                // Starts at the off entry, which stays checked if the switch matches no mode.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem modeItem = repeatMenu.findItem(id);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles row context actions. The item id is the track index and the group is the action; -1
     * ids and unknown groups go to the base class. A known group returns true even when its guards
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The index comes from the item id that onTrackContextMenu set, not from the adapter
        // position at click time.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                // All three sound types use the same two-step flow and differ only by the code 1,
                // 2 or 3.
                case CONTEXT_RINGTONE:
                    if (showRingtoneMenu) {
                        // If settings are already writable, the flow goes straight to the storage
                        // step; otherwise the write-settings screen comes first and
                        // onActivityResult resumes from there.
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case CONTEXT_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case CONTEXT_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Shares the tapped row's text, which need not be the playing track.
                case CONTEXT_SHARE: {
                    if (showShareMenu) {
                        Intent intent = null;
                        String text;

                        if (playlist != null) {
                            AudioItem track = playlist.itemAt(index);

                            if (track != null) {
                                text = buildNowPlayingText(track);
                                // An empty text falls back to the app label with listening_to.
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppLabelHelper.getAppLabel(this, appLabelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the tapped track and opens the progress dialog; onPrepareDialog then
                // starts the fetch.
                case CONTEXT_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);

                        if (track != null) {
                            track.source.isLive();
                            trackInfoPendingItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Play and resume both restart the tapped track through playTrackAt.
                case CONTEXT_PLAY: {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case CONTEXT_RESUME: {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Downloads a cacheable, non-live track with autoplay. It calls the bound cache
                // service directly, or starts it with a DOWNLOAD intent when not bound.
                case CONTEXT_CACHE_PLAY: {

                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);
                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                // The fallback intent carries the same URI and autoplay flag the
                                // direct call uses.
                                Intent intent = new Intent(
                                        "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Same as cache-play but with autoplay off, so the file is only stored.
                case CONTEXT_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);

                        if (track != null && track.isCacheable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Needs a bound cache service; with none, no intent is sent.
                case CONTEXT_CACHE_CLEAR: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.itemAt(index);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }

                // Deletes the cached copy directly when bound, otherwise through a DELETE intent.
                case CONTEXT_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem track = playlist.itemAt(index);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Restarts a track from the start. For the current track of the playing playlist
                // it seeks the player to 0 and resets the cache index; for any other row it resets
                // only the cache index, which needs the cache service bound.
                case CONTEXT_CACHE_REFRESH: {
                    boolean doRefresh = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                            }

                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(index), 0);
                            doRefresh = true;
                        }

                        // Rows are redrawn only when something changed.
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Pause and stop act only on the row that is the current track of the playing
                // playlist; other rows are ignored.
                case CONTEXT_CACHE_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Audio286203.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_CACHE_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Audio286203.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Unknown groups return the base class result directly, skipping the shared result
                // below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every known group reports the selection as handled.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Final step of the storage request. Codes 1 to 3 set the matching sound type for the saved
     * index, but only if the first grant result is granted; an empty result array, as after an
     * interrupted prompt, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Codes outside 1 to 3 belong to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionIndex holds the track index. The sound type comes from the
                    // request code.
                    setItemAsSound(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(
                            pendingPermissionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a stale index is never reused.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Handles the options menu. Entries that leave result false (the shuffle entries, and repeat
     * entries without a playlist) are passed on to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Saves the scroll position first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio286203.this,
                            audioService.getClass());
                    startService(intent);
                }

                result = true;
                break;

            // Only shows the no_current_track message; it does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries need a playlist; without one nothing changes and the base class gets
            // the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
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

            // Builds share text from the best source available: the service's now-playing text
            // when it is prepared, otherwise the activity's current item, and finally the app
            // label.
            case R.id.share: {
                String text = "";

                // Now-playing text equal to the no_track string is not shared; the item URI can
                // still be added.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // A URL-showing item adds its URI after one space, or alone if no title text
                    // was found.
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is not prepared and the playlist has a current
                    // index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: nothing is prepared and there is no current index, so the text is
                // listening_to with the app label.
                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppLabelHelper.getAppLabel(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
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
     * Receives toolbar colors. A real absolute color becomes the controls bar background; the
     * relative color sets the tints, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int absoluteStatusBarColor,
            int relativeStatusBarColor) {
        // -1 means no swatch color, so the bar keeps its background.
        if (absoluteStatusBarColor != -1) {
            toolbarColor = absoluteStatusBarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(relativeStatusBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Routes control-bar clicks. Play and pause always go to the service. Prev and next go to the
     * service only when it plays this activity's playlist; otherwise they move the local current
     * index and redraw. The indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the playlist over again and sends its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio286203.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio286203.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track, so the list updates
                // from its broadcasts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The service is not playing this list, so only the highlighted row moves and
                    // nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL tells the playlist the advance came from the user.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = loadShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = loadRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Asks the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Computes activeColor and inactiveColor, then tints the controls. Play, pause, prev, next,
     * title and both times use the active color; the shuffle and repeat icons start inactive until
     * their update methods recolor them.
     */
    private void applyToolbarColors(int statusBarColor) {
        // -1 takes the active color from the toolbar theme; if that attribute resolves to 0, the
        // previous activeColor stays.
        if (statusBarColor == -1) {
            int preferredThemeId =
                    ThemeUtils.resolveResourceId(
                            this,
                            R.attr.toolbar_theme);

            if (preferredThemeId != 0) {
                activeColor = ThemeUtils.getActiveColor(
                        ThemeUtils.themeFor(this, preferredThemeId));
            }
        } else {
            activeColor = statusBarColor;
        }

        // inactiveColor equals activeColor unless the theme supplies a derived inactive color.
        inactiveColor = activeColor;
        int themeId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        // The inactive color is derived from the theme and the active color together.
        if (themeId != 0) {
            inactiveColor =
                    ThemeUtils.getInactiveColor(
                            ThemeUtils.themeFor(this, themeId),
                            activeColor);
        }

        // Views are looked up fresh, so the method is safe to call before the lazy fields are set.
        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators take the inactive tint here; a SHUFFLE or repeating mode recolors them in
        // their update methods.
        imageView = findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Resumes the ringtone flow after the write-settings screen. The decision rests on
     * canWriteSettings rather than the result code, so a grant counts however the screen was left.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The flow continues only if the pending fields still hold a code and an index.
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestStoragePermissionFor(
                            pendingPermissionRequest,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286203_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return DEFAULT_TITLE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Looks the seek bar up again and enables it only when the service plays this playlist. It
     * then sets max, position and time labels, starts the once-a-second updater while playing,
     * attaches a drag listener and updates the play/pause buttons.
     */
    private void updateSeekBar() {
        // A fresh lookup every time, so it works after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Any other playlist, or no service, leaves the bar disabled and its values unchanged.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Position and duration share one unit, since both feed the same bar and
                    // TimeFormatter.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only after playTrackAt or onStop cleared the view
                    // reference.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 means unknown position and is shown as 0:00.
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

                    // The first tick after one second; progressUpdater re-posts itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromTouch) {
                                // Only user drags seek, and only on this playlist; the label
                                // always follows the thumb.
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(seekPosition);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                                }
                            }
                        }
                );
                // Reached only when audioService is non-null, from the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds the row menu for a valid index. Track info is added only when the row has an item;
     * ringtone needs both the flag and a phone; notification, alarm and share follow their flags.
     * The index goes in every item id for onContextItemSelected.
     */
    @Override
    public void onTrackContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index gets an empty menu, with no header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);

            // A missing item gets a generic header and no info entry, but the sound and share
            // entries are still added.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                        CONTEXT_TRACK_INFO,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone never see the ringtone entry; setItemAsSound refuses it as
            // well.
            if (showRingtoneMenu) {
                if (hasCellularPhone()) {
                    contextMenu.add(
                            CONTEXT_RINGTONE,
                            index,
                            Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
            }

            if (showNotificationMenu) {
                contextMenu.add(
                        CONTEXT_NOTIFICATION_SOUND,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                contextMenu.add(
                        CONTEXT_ALARM_SOUND,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                contextMenu.add(
                        CONTEXT_SHARE,
                        index,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes, such as a no-position value, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Once-a-second progress tick. It updates the bar and the current time, and re-posts itself
     * only while the service is playing, so pause, stop or a cleared seekBar end the chain;
     * updateSeekBar starts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the tick to that view; it stops when onStop
                    // clears the field.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the player service connection. It records the service, shows the current state,
     * reconciles playlists, performs the fresh-start autoplay if refreshPlaylistView has not, and
     * updates the mode icons.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so the service is called
            // directly in-process.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused on connect starts the time blink at once.
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // Reconciling needs a playlist; if it is still loading, PlaylistManagerReceiver syncs
            // it later.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service gets this playlist without starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    // Same playlist: the activity adopts the service's object, so index, order and
                    // state changes are seen by both sides without copying. A different non-empty
                    // playlist is left alone.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Covers the case where the list was built before the service connected.
                // refreshPlaylistView handles the reverse order, with the same check, and the flag
                // keeps the start to a single one.
                if (needsInitialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            // Icons follow the stored modes, not whatever the service list carries.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag changes. audioService stays set, so later calls still reach the old object
        // until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache service connection: records the service and asks it to use FILENAME_CACHE. The context
     * actions use audioCacheService directly once it is set.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestFile(FILENAME_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionHolder = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private final BlinkController progressBlinker = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick flips visibility; the first tick after start hides the time,
                    // because blinkOn starts false.
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        blinkOn = !blinkOn;
                    }
                }
            }
    );

    /**
     * Applies player broadcasts to the UI. Every action is ignored unless the service is playing
     * this activity's playlist, so a broadcast about another screen's playback changes nothing
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state = null;

            // Checked for every action, including errors and position changes.
            if (isPlayingCurrentPlaylist()) {
                if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
                    intent.getIntExtra(
                            "com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE",
                            0);
                    // STATE carries an enum name; the rows are redrawn after any state change so
                    // they show the new state.
                    state = AudioService.PlaybackState.valueOf(s);

                    switch (state) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }

                        // Stopped resets the bar and time, shows play, stops blinking and clears
                        // the title, unless the title is already the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Example: a title "Song A" becomes empty on stop, while "no track"
                            // stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        // Preparing already shows pause and zeroes the progress, before any audio
                        // plays.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        }
                    }

                    // The rows are redrawn after every state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek position in the same units as the bar; it is ignored while the bar is
                    // unknown.
                    if (seekBar != null) {
                        final int seekPosition =
                                intent.getIntExtra(
                                        "com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string. While the service is stopped, new
                    // text is blanked unless the title is already no_track, which keeps the
                    // stopped screen from showing a track name.
                    String text =
                            intent.getStringExtra(
                                    "com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT"
                            );

                    // Example: empty text gives "no track"; while stopped with the title "Song A",
                    // new text is replaced by an empty line.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) {
                        // Same rule as the Stopped branch above.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title as it was.
                    String errorMessage =
                            intent.getStringExtra(
                                    "com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist and
     * reconcile it with the service; NOT_LOADED starts an expansion; an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist: the service is updated only if it had no list or was
                // playing this one.
                boolean update =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(
                                                playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager publishes its result in a static slot; a null slot leaves everything
                // unchanged.
                Playlist active = Audio286203_PlaylistManager.getCurrentPlaylist();

                if (active != null) {
                    playlist = active;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // Written back right after loading through savePlaylist.
                    savePlaylist();
                    // The service gets the new object only when it was playing this playlist or
                    // none, so another screen's playback is not replaced.
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // After the swap, the seek bar and the blink follow the service's state, which
                    // this playlist may now mirror.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources; its result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same before-replacement check as the loaded case; this path does not save,
                // because expandPlaylist asked the manager to save after expanding.
                boolean update =
                        audioService != null &&
                                (
                                        audioService.getPlaylist() == null ||
                                                audioService.getPlaylist().isSamePlaylist(playlist)
                                );
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist active = Audio286203_PlaylistManager.getCurrentPlaylist();

                if (active != null) {
                    playlist = active;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even if the slot was empty, so progress never stays up after an expansion
                // finishes.
                hideRefreshButton();
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286203.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // STATUS carries an enum name; only ERROR_EXPANDING has a response, since only
                // expansion shows progress.
                String s = intent.getStringExtra(
                        "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");

                if (s != null) {
                    PlaylistManagerStatus status =
                            PlaylistManagerStatus.valueOf(s);

                    // Other error statuses leave the screen unchanged.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Background pass that brings each track's cache record in line with files and playback. It
     * clears stale downloaded marks, starts queued downloads when auto-download allows, stops
     * PLAYING or STREAMING marks on tracks no longer current, and marks the current one PLAYING,
     * STREAMING or PAUSED. It returns whether anything changed, and onPostExecute then redraws the
     * rows.
     */
    final class CacheStateSyncTask extends AsyncTask {
        /**
         * Read throughout doInBackground and onPostExecute, so it must be set before execute.
         */
        Audio286203 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] objs) {
            // Becomes true on any change, so one pass can mark several rows and redraw once.
            boolean updateUI = false;

            // Nothing is done without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePolicy.isCachingEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Current-track states are set only when the service plays this same playlist.
                    boolean matchesPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the comparison item is AudioItem.empty(), and
                    // matchesPlaylist keeps every state change below off.
                    AudioItem nowPlaying = matchesPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();

                    // The loop checks isCancelled on each item, so cancel in onStop stops it
                    // quickly.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            String uri = item.uri;
                            // The service's current item is compared with each row by the item's
                            // own sameness rule.
                            boolean isCurrent = item.isSameAs(nowPlaying);

                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached item is marked not downloaded when isCachingEnabled() is false, or when no
                                // cached file exists for it.
                                if (cacheItem.cached && (!cachingEnabled || !activity.hasCachedFile(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    updateUI = true;
                                }

                                // Example: with auto-download on, a QUEUED remote, non-live track
                                // starts downloading without autoplay; a PLAYING track that is no
                                // longer current becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when isAutoDownloadEnabled() allows
                                // it, and only for remote, non-live tracks.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Leaves the playing mark only on the current track of this
                                    // playlist.
                                    if (!matchesPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }

                            // Runs for the current track whether or not the cache service knows
                            // its URI.
                            if (matchesPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updateUI = true;
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updateUI = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // No player service: only the downloaded marks are checked, since no track
                    // counts as current.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        String uri;
                        AudioItem item = activity.playlist.itemAt(i);

                        if (item != null && activity.audioCacheService.containsItem(uri = item.uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached && (!cachingEnabled || !activity.hasCachedFile(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                updateUI = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(updateUI);
        }

        /**
         * Runs on the main thread; rows are redrawn only if the pass changed something and was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateUI = (Boolean)result;

            // A cancelled task, or a missing list view, skips the redraw.
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
