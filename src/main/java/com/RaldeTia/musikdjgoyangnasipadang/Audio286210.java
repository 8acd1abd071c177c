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

public class Audio286210 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Lower-cased and suffixed by getAudioEventName, so "Audio" yields "audio_event".
     */
    private static final String   EVENT_NAME_PREFIX
        = "Audio";
    /**
     * Name of the shared preference file that holds PLAYLIST_MODE and REPEAT_MODE as enum names;
     * the list scroll position is kept apart, in the activity's own getPreferences file.
     */
    private static final String   PREFERENCES_NAME
        = "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity";

    static private boolean        firstLaunch
        = true;
    /**
     * Static, so every instance of this screen shares one reachability record; isParentReachable
     * queries it with the "material" key.
     */
    static private AndromoActivity.ParentReachability
                                  parentReachability
                                      = new AndromoActivity.ParentReachability();

    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in onCreate; a
     * key renamed on one side only would silently restore null, false or 0.
     */
    static final String           SHOWING_TRACK_INFO
        = "ShowingTrackInfo";
    static final String           LAST_BAD_HTML
        = "LastBad7Html";
    static final String           GETTING_TRACK_INFO
        = "GettingTrackInfo";
    static final String           TRACK_INFO_TITLE
        = "TrackInfoTitle";
    static final String           TRACK_INFO_ALBUM
        = "TrackInfoAlbum";
    static final String           TRACK_INFO_ARTIST
        = "TrackInfoArtist";
    static final String           TRACK_INFO_YEAR
        = "TrackInfoYear";
    static final String           TRACK_INFO_SHOUTCAST
        = "TrackInfoShoutcast";
    static final String           TRACK_INFO_DESCRIPTION
        = "TrackInfoDescription";
    static final String           TRACK_INFO_SCROLL_Y
        = "TrackInfoScrollY";
    static final String           STATUS_TEXT
        = "StatusText";
    static final String           REFRESH_PENDING
        = "NeedRefreshAction";
    static final String           PROGRESS_PENDING
        = "StartProgressWhenActionReady";
    static final String           PLAYLIST_IS_EXPANDABLE
        = "PlaylistIsExpandable";

    /**
     * These three values serve both as permission request codes and as pendingRequestType values,
     * and saveTrackWithPermission and onRequestPermissionsResult map each to one RingtoneManager
     * type; REQUEST_SETTINGS_PERMISSION is a separate activity-result code for the system
     * write-settings screen.
     */
    static final int              REQUEST_AUDIO_PERMISSION_FOR_RINGTONE = 1;
    static final int              REQUEST_AUDIO_PERMISSION_FOR_NOTIFICATION = 2;
    static final int              REQUEST_AUDIO_PERMISSION_FOR_ALARM = 3;
    static final int              REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    static final int              TRACK_INFO_PROGRESS_DIALOG
        = 3;
    static final int              TRACK_INFO_DIALOG
        = 2;

    private int                   controlsColor;
    private String                statusText;
    private AudioService          audioService;
    private AudioServiceReceiver  audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; while cacheService is null the cache menu actions fall back
     * to sending intents to AudioCacheService.
     */
    private boolean               cacheBound;
    private AudioCacheService     cacheService;
    private SetRingtoneReceiver   ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a pass over the playlist does not outlive the visible
     * screen.
     */
    private CacheStatusTask       cacheSyncTask;
    /**
     * Inflated once per dialog creation in onCreateDialog and reused by onPrepareDialog to fill
     * the sections and by onSaveInstanceState to read the description scroll offset.
     */
    private View                  trackInfoView;
    /**
     * Text and scroll state shown by the track-info dialog; filled by setTrackInfo, read by
     * onPrepareDialog and carried through recreation in the bundle.
     */
    int                           trackInfoScrollY;
    String                        trackInfoTitle;
    String                        trackInfoAlbum;
    String                        trackInfoArtist;
    String                        trackInfoYear;
    String                        trackInfoShoutcast;
    String                        trackInfoDescription;
    /**
     * The track whose info is being fetched; it must be set before
     * showDialog(TRACK_INFO_PROGRESS_DIALOG), since onPrepareDialog starts the fetch from it, and
     * it is parcelled into the bundle so a recreated screen knows a fetch was under way.
     */
    AudioItem                     currentTrackInfoItem;
    TrackInfoTask                 currentTrackInfoTask;
    /**
     * URI of the last live stream that gave no metadata; differsFromLastBadHtml compares against
     * it so that stream skips the network fetch next time. Volatile makes a write on one thread
     * visible to reads on others.
     */
    volatile String               lastBadHtml;
    private boolean               playlistExpandable;
    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected or
     * setupRecyclerAdapter first finds both a playlist and a service makes the single autoplay try
     * and clears it.
     */
    private boolean               initialLoadPending;
    private boolean               retainingInstance;
    protected RecyclerView        recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem              refreshMenuItem;
    /**
     * Records a request to show the refresh progress while the refresh menu item does not exist
     * yet; onCreateOptionsMenu replays it once the item is found.
     */
    private boolean               progressPending;
    /**
     * Decides whether the refresh menu item is kept at all; set only when the playlist can be
     * expanded.
     */
    private boolean               refreshActionNeeded;
    boolean                       showingTrackInfo;
    private Playlist              playlist;
    private CacheConnectionHolder cacheConnectionHolder;
    private SeekBar               seekBar;
    private TextView              currentTimeView;
    private TextView              totalTimeView;
    private TextView              trackTitleView;
    private ImageButton           playButton;
    private ImageButton           pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppLabelHelper, and the share text falls
     * back to the label it names.
     */
    int                           appLabelResId
        = -1;
    /**
     * The sound request awaiting a permission answer, kept in fields because the answer arrives
     * later in a different callback; -1 in both means nothing is pending, and every outcome,
     * granted or refused, resets both.
     */
    private int                   pendingRequestType
        = -1;
    private int                   pendingTrackIndex
        = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType            playbackMode
        = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast                 statusToast
        = null;
    /**
     * Starting tint only; applyThemeColors replaces both colors in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int                   activeColor
        = -536870913;
    private int                   inactiveColor
        = -536870913;
    /**
     * serviceBound follows the connection callbacks, while serviceBindRequested stops onStart and
     * playTrackAt from calling bindService a second time while a bind is still pending; onStop
     * clears both after unbinding.
     */
    private boolean               serviceBound
        = false;
    private boolean               serviceBindRequested
        = false;

    /**
     * Gates for the context menu entries and the share action; the context menu builder and the
     * item handler both check the same flag, so turning one off removes the entry and ignores
     * stale clicks on it.
     */
    private boolean ringtoneMenuEnabled
        = true;
    private boolean notificationMenuEnabled
        = true;
    private boolean alarmMenuEnabled
        = true;
    private boolean shareMenuEnabled
        = true;
    private boolean shareActionEnabled
        = true;
    private boolean blinkVisible
        = false;

    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run where dialogs and views may be touched.
     */
    private final Handler         uiHandler
        = new Handler();
    private int                   lastRotation
        = -1;

    /**
     * Binds the activity to AudioService and reconciles the two playlists when the connection
     * comes up.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so the activity calls
            // it directly instead of through messages.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs after audioService is set because updateSeekBar reads position, duration and
            // state from it.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Adopt the service's playlist if it is the same one, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // A service with a non-empty list keeps it; the activity adopts it only when it is
                // the same playlist, and a different list is left playing untouched. A service
                // with no list, or an empty one, is given this screen's list.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Swapping in the service's own object makes the current index, playback
                        // state and shuffle order shared instead of copied between two lists.
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // initialLoadPending is only set on a fresh launch. It is cleared after the first
                // autoplay try so later rebinds, for example after onStop and onStart, do not restart
                // track 0. Only a stopped service, or one paused on another list, starts it.
                if (initialLoadPending) {
                    // && binds tighter than ||, so this reads: stopped, or (paused and holding
                    // another list). A service paused on this same list keeps its place.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
                        playTrackAt(0);
                    initialLoadPending = false;
                }
            }

            // Indicators read the persisted modes, not the adopted playlist's fields, so
            // preferences win over whatever the service list carried.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Asks the cache service for this screen's own cache record file, by fixed name.
            cacheService.requestFile("Audio286210_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The holder is dropped along with the connection flag so nothing keeps reaching a
            // gone service through it.
            cacheConnectionHolder = null;
        }
    };

    /**
     * Each tick sets the current-time label to the stored state and then flips it, so successive
     * ticks alternate visible and invisible while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the playback position once a second and reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop; a position of -1 shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share and status line: title followed by whichever of artist, album and year
     * exist, comma-separated in brackets. With title "Song", no artist, album "Live" and year
     * "1999" the text is "Song (Live, 1999)"; with only a title it is just "Song". Items that show
     * their URL get a space and the URI appended. With no title the URI alone is used, and with
     * neither an empty string; the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text;

        if (item != null) {
            text = item.title;

            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;

                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text = text + " ";

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        } else
            text = "";

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a track as a sound, after write-settings access is settled: it stores
     * the request, then either performs it at once when storage permission is held or asks for the
     * permission and lets onRequestPermissionsResult finish the job. When the platform says a
     * rationale is due, an explanation dialog comes first and only its OK button goes on to the
     * system prompt.
     */
    private void saveTrackWithPermission(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, so the eventual
                                        // result is routed to the sound type that was pending when
                                        // the user pressed OK.
                                        ActivityCompat.requestPermissions(Audio286210.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        } else {
            // Permission already held: map the request type to its RingtoneManager type and act
            // now; unknown types do nothing, and the pending fields are cleared either way.
            switch (requestType) {
                case REQUEST_AUDIO_PERMISSION_FOR_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_AUDIO_PERMISSION_FOR_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_AUDIO_PERMISSION_FOR_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * MAX_AGE_MILLISECS is the file age threshold. Callers pass 0 or DateUtils.DAY_IN_MILLIS.
     */
    protected void loadPlaylistIfStale(final long ageThreshold) {
        // The manager service receives the file name and the maximum age; PlaylistManagerReceiver
        // handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it listens for, the
        // latter by expanding the playlist from resources.
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.LOAD",
            null, this, Audio286210_PlaylistManager.class);

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
            "Audio286210_playlist.json");
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ageThreshold);
        startService(intent);
    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Both null and the object returned by TrackMetadata.empty(), compared by identity, take
        // the plain branch with no station figures.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty stream song title is appended below the item title after a blank line:
            // the separator is written twice.
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines of station figures: online or offline by whether online is non-zero, then
            // current and unique listeners, peak, maximum and bitrate, each from a formatted
            // string resource.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // This path never fills artist, album or year, so onPrepareDialog hides those three
        // sections; only title, station figures and description can appear.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishing step of every track-info fetch, reachable from a task callback on any thread: the
     * task and item fields are cleared at once, and the view work is posted to uiHandler. There
     * the progress dialog is removed before the info dialog opens, the scroll offset is reset to
     * the top and showingTrackInfo is set so onPrepareDialog fills the sections.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        currentTrackInfoTask = null;
        currentTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A live URL that gave no figures is not fetched again.
                    if (differsFromLastBadHtml(item.uri) && (metadata == null || metadata == TrackMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    // Track-info steps used by the callback classes; showTrackInfoDialog does the same inline.
    void clearTrackInfoFields() {
        currentTrackInfoTask = null;
        currentTrackInfoItem = null;
    }

    /**
     * Only resets the stored offset, so the next onPrepareDialog scrolls the description back to
     * its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
    void refreshTrackInfoLayout() {
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and dim it; SHUFFLE only switches the
     * tint to the active color and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then persists it. When
     * both fields point at the same object, adopted in onServiceConnected, the local shuffle
     * already reorders the service list, hasSameOrder then holds and the service list is not
     * shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so a loadShuffleMode call right after, such as the next tap
        // on the indicator, reads the new value.
        SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK swaps in the repeat-one icon with the active tint,
     * ALL_TRACKS shows the plain icon with the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local list, redraws the indicator and persists
     * the name under REPEAT_MODE; a null or empty message shows no toast, which the options menu
     * relies on.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showPermissionDialog(final String message,
        final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers switch on the button id; the cancel
        // listener covers back presses and taps outside the dialog, which reach neither button.
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playback is on and the service holds this screen's list; otherwise
     * play is shown. Exactly one of the two buttons is visible after each call, and both views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs a bound cache service and a non-empty URI; the answer is whether a file exists at the
     * local path the cache service maps that URI to. CacheStatusTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(final String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0
            && new File(cacheService.getLocalPath(uriString)).exists();
    }

    private boolean differsFromLastBadHtml(String urlString) {
        // A null URL gives false, so such an item is never fetched; while lastBadHtml is null
        // every non-null URL gives true.
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound on API 23 and later when write-settings access is missing: the
     * pending request is stored, a dialog explains, and OK opens the system page for this package.
     * onActivityResult picks up the stored request on return.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings page for this app
                                // alone rather than the whole list of apps.
                                intent.setData(Uri.parse("package:com.RaldeTia.musikdjgoyangnasipadang"));
                                startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before comparing playlists, with no arguments and no use of its result.
                Playlist.init();

                // When the service already holds the activity's own list the index search is
                // skipped; when it holds an unrelated list the method returns without touching the
                // service, which keeps playing that list.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // Reuses the service's index when it still points at the service's current
                    // item, for example index 3 holding that very item; otherwise the current item
                    // is searched in the new list, first as an item and then by its URI, and -1
                    // means not found.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else
                            index = -1;
                    }

                    // An invalid index, including -1, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the state makes the new list report the same playing, paused or stopped
                // state the service is in.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single reused Toast gets the new text and
     * is shown again.
     */
    public void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * A swatch color of -1 means none is available, so the active color comes from the toolbar
     * theme; any other value is used as is. The inactive color defaults to the active one and is
     * derived from the theme when the theme id resolves to non-zero. Transport buttons and time
     * and title texts get the active color, while the shuffle and repeat indicators are reset to
     * the inactive one.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            int brightThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (brightThemeId != 0)
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.themeFor(this, brightThemeId));
        } else
            activeColor = swatchColor;

        inactiveColor = activeColor;

        int dimThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (dimThemeId != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, dimThemeId), activeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackAsSound(final int trackIndex, final int soundType) {
        // Setting a sound needs mounted external storage, a playlist and a valid index; each
        // missing condition gets its own long toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;

                if (audioItem != null) {
                    // Live streams are refused, and a ringtone is refused on devices without
                    // telephony; notification and alarm sounds are still allowed there.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The work happens in SetRingtoneService, which receives the item, the
                        // playlist folder and the RingtoneManager type; its RINGTONE_SET and ERROR
                        // broadcasts are caught by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects the track in the local list even when nothing can be played, then, only if the
     * adapter has an item at that index and a service object exists, hands the list to the service
     * and sends a play intent carrying the index.
     */
    public void playTrackAt(final int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();

        if ((listAdapter != null ? listAdapter.getItem(trackIndex) : null) != null
            && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            playIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // rewrite the title from the service, because it writes the title only when this view
            // is null.
            trackTitleView = null;

            // While unbound the same play intent is used to bind, so the seek bar is brought up to
            // date by onServiceConnected; when already bound it is updated right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAudioEventName() {
        return EVENT_NAME_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this screen are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String soundTypeName;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private void setTrackTitle(final String title) {
        // The text is kept in statusText so it can be saved in the bundle and compared with the
        // no_track string by the service receiver.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying the path, origin, persisted modes and owner class is stored in the manager before
     * the intent goes out, and SAVE_AFTER_EXPANDING asks for the result to be written to the JSON
     * file. The refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio286210_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio286210/playlist_772165_417767_286210";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio286210_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio286210_track_files);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio286210_track_titles);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio286210_track_descriptions);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio286210_track_types);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
            "Audio286210_playlist.json");
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new list, and the list scrolls to
     * the position saved by saveListPosition, 0 when none was saved. The autoplay block mirrors
     * the one in onServiceConnected: each needs both a playlist and a service, so whichever of
     * playlist loading or service connection finishes second makes the try.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio286210));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (initialLoadPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);

                initialLoadPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (appPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // with no stored value the default OFF is used, so mode stays null only when no
            // preferences object is returned.
            mode = Playlist.RepeatMode.valueOf(
                appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences appPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (appPreferences != null) {
            // Same lookup as loadRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
            mode = Playlist.ShuffleMode.valueOf(
                appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible;
            // setupRecyclerAdapter scrolls back to it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The playback state name and current index of the local list are saved
                    // alongside the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Answers whether the service holds this screen's list, not whether it is playing; a paused or
     * stopped service on this list still counts.
     */
    public boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) write-settings access comes with installation, so it is reported as
        // held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            // The label is forced visible so blinking never leaves the current time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // True unless the device reports no telephony (PHONE_TYPE_NONE).
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony service is counted as having telephony, so only a device that
        // reports PHONE_TYPE_NONE loses the ringtone option.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without a menu yet the
        // request is remembered in progressPending.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else
            progressPending = true;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressPending = false;
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void updateSeekBar() {
        // The seek bar is looked up on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this list; otherwise it is disabled
            // and nothing else is changed.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Before the player is prepared there is no duration, so only the progress is
                // zeroed; once prepared, max, position and both time labels are set and the
                // once-a-second updater starts if playing.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    final int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on every call. User drags seek the service only while it
                // holds this list, but the current-time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    private void savePlaylist() {
        // The manager is given the current list before the SAVE intent, which names the same JSON
        // file that LOAD reads.
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.action.SAVE",
            null, this, Audio286210_PlaylistManager.class);

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
            "Audio286210_playlist.json");
        Audio286210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Both indicators are redrawn from the persisted modes rather than from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes such as RecyclerView.NO_POSITION are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onTrackContextMenu(final ContextMenu menu, int trackIndex) {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected decodes both. An invalid index adds nothing, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.itemAt(trackIndex);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only when the device has telephony, matching the refusal
            // in setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the static record shared by all instances of this screen.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            // The result code is not read; write access is checked directly, and when granted the
            // stored request moves on to the storage permission step.
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                    saveTrackWithPermission(pendingRequestType, pendingTrackIndex);
            } else {
                // Access still missing: the pending request is dropped so a later result cannot
                // act on it.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();

            // Play resends the local list to the service with the current index and player type 0;
            // a list without a current index passes its -1 index on as is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent resumeIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    resumeIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    resumeIntent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
                    startService(resumeIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service; otherwise
                // only the local selection moves and the rows are redrawn, with nothing played.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, deciding from the persisted value rather
                // than the playlist field.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the track index set in onTrackContextMenu; -1 is left to the base
        // class.
        final int trackIndex = item.getItemId();
        boolean handled;

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one pattern: with write-settings access the storage
                // permission step runs at once; without it the settings prompt runs first and
                // onActivityResult resumes from there.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_AUDIO_PERMISSION_FOR_RINGTONE, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_AUDIO_PERMISSION_FOR_RINGTONE, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_AUDIO_PERMISSION_FOR_NOTIFICATION, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_AUDIO_PERMISSION_FOR_NOTIFICATION, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_AUDIO_PERMISSION_FOR_ALARM, trackIndex);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_AUDIO_PERMISSION_FOR_ALARM, trackIndex);
                    }
                    break;

                // Shares the track's now-playing text as plain text through the system chooser for
                // ACTION_SEND.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.itemAt(trackIndex);

                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                String shareText = nowPlaying.length() == 0
                                    ? getString(R.string.listening_to,
                                        AppLabelHelper.getAppLabel(this, appLabelResId))
                                    : nowPlaying;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            currentTrackInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        // Only cacheable, non-live items are downloaded. Group 11 asks for
                        // autoplay and group 12 does not, and the fallback intent to
                        // AudioCacheService carries the same choice when no cache service is
                        // bound.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null)
                                cacheService.download(audioItem.uri, false, true);
                            else {
                                Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one this action does
                    // nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                    playTrackAt(trackIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only when the service holds this list and the chosen
                    // track is its current one; other rows ignore them.
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // Restart seeks the service to 0 when the track is the current one of the
                        // list it holds; in every case with a bound cache service the cached index
                        // for the track's URI is reset to 0. The rows are redrawn only when one of
                        // these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setIndex(playlist.getUri(trackIndex), 0);

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else
                            changed = false;

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(trackIndex);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes directly to a bound cache service or else by a
                                // DELETE intent naming the URI.
                                cacheService.deleteCache(audioItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio286210_activity_title);

        // The transport controls live in a ViewStub that is inflated once here; if inflation
        // yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the
            // stub's.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1)
            appLabelResId = AppLabelHelper.getAppLabelId(this);

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            currentTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // Track info is being restored when a fetch was running at save time or the info
            // dialog was open.
            restoringTrackInfo = currentTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);

            // Restores the visible title at once, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
            refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else
            restoringTrackInfo = false;

        initialLoadPending = savedInstanceState == null;

        // When the manager is idle the playlist is either requested from it, if the list is
        // expandable, or built directly from the four resource arrays and shown. When the manager
        // is busy its current list is shown and refresh progress appears if it is expanding.
        if (!Audio286210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio286210_track_types,
                R.array.Audio286210_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;

                // Reload right away when track info is being restored, otherwise only once a day.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo
                    ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Audio286210/playlist_772165_417767_286210";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio286210_track_files, R.array.Audio286210_track_titles,
                    R.array.Audio286210_track_descriptions, R.array.Audio286210_track_types);

                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                // The resource-built list takes the persisted shuffle and repeat modes, so they
                // survive between launches.
                playlist = resourceBuilder.build();

                setupRecyclerAdapter();
            }
        } else {
            // On a fresh launch the expandable flags are computed here; after recreation the
            // restored values stand.
            if (savedInstanceState == null)
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio286210_track_types,
                    R.array.Audio286210_track_files);

            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audio286210_PlaylistManager.getCurrentPlaylist();

            if (playlist != null)
                setupRecyclerAdapter();

            if (Audio286210_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch yet; onToolbarSwatchReady calls this again with the real color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept for onPrepareDialog, which fills it each time the
                // dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a closed dialog is not
                            // restored or saved as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog builds it anew and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTrackInfoTask != null) {
                            currentTrackInfoTask.cancel(true);
                            currentTrackInfoTask = null;
                            currentTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action on, the share item shows in the toolbar when there is room;
        // otherwise it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a progress request made
        // before the menu existed is replayed now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshAction();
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
        blinkController.stop();

        // A running fetch is cancelled so its callback finds no task or item to act on.
        if (currentTrackInfoTask != null) {
            currentTrackInfoTask.cancel(true);
            currentTrackInfoTask = null;
        }

        currentTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position before the list is rebuilt, so
                // setupRecyclerAdapter can return to it.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";

                // With a prepared player the text comes from the service, ignoring the no_track
                // placeholder and adding the URI for items that show it; otherwise the local
                // list's current item is used. An empty result falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";

                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                    ? getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId))
                    : shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the position survives whether the screen is stopped, recreated
        // or destroyed.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, station figures, description) shows its heading,
            // divider and text only when its field is non-empty, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the view is laid out; the restored
                            // offset would not apply to an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Starts the fetch that ends in showTrackInfoDialog: live streams fetch station
            // metadata unless their URI last failed, asset tracks read the packaged file, and
            // other tracks read the stream.
            final AudioItem trackItem = currentTrackInfoItem;

            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (differsFromLastBadHtml(trackItem.uri)) {
                        currentTrackInfoItem = trackItem;

                        MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfoDialog(trackItem, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);

                        currentTrackInfoTask = task;
                        task.execute(new String[]{ trackItem.uri });
                    } else {
                        // A stream already known to give no metadata opens the dialog at once with
                        // empty figures.
                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                    }
                } else {
                    currentTrackInfoItem = trackItem;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoReady(AudioItem info) {
                            // The fetched info argument is not read; the dialog is built from the
                            // item itself with empty metadata.
                            showTrackInfoDialog(trackItem, TrackMetadata.empty());
                        }
                    };

                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        currentTrackInfoTask = task;

                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "music" and URI "a.mp3" the asset path is "music/a.mp3";
                            // a null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the dialog still opens, with the
                            // item's own fields only.
                            ex.printStackTrace();
                            currentTrackInfoTask = null;
                            currentTrackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfoDialog(trackItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);

                        currentTrackInfoTask = task;
                        task.execute(new String[]{ trackItem.uri });
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is about to show.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode mode = loadRepeatMode();
                int menuItemResId;

                switch (mode) {
                    case OFF:
                        menuItemResId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemResId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemResId = R.id.repeat_mode_all;
                        break;

                    default:
                        menuItemResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(menuItemResId);

                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSION_FOR_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_AUDIO_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_AUDIO_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the base class, so a stale
        // request never runs later.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return, an expanded playlist is expanded again. A saved one is reloaded only if its file
     * is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio286210_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retained configuration change; onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is saved only while a fetch is pending, so onCreate reads null otherwise.
        if (currentTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, currentTrackInfoItem);

        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressPending);
        outState.putBoolean(REFRESH_PENDING, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start. Binding does not deliver the intent's action to the service as a
        // start command; playback starts through the play intents sent elsewhere.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null,
                this, AudioService.class);

            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so repeated starts never
        // register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Brings the bar up to date in case playback changed while the screen was stopped.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio286210_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both bind flags are reset so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so the next lookups find fresh ones.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int firstColor, final int secondColor) {
        // The first swatch color, when not -1, becomes the controls background; the second is
        // handed to applyThemeColors, where -1 selects the theme default.
        if (firstColor != -1) {
            controlsColor = firstColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        applyThemeColors(secondColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. On PLAYLIST_LOADED and PLAYLIST_EXPANDED it takes the
     * manager's list, restores the persisted modes, syncs it to the service, rebinds the adapter
     * and redraws the indicators. PLAYLIST_NOT_LOADED falls back to expanding from resources, and
     * an ERROR broadcast with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingThisPlaylist = true;
            String action = intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Decided before the playlist field is replaced: no service, or a service holding
                // a different non-null list, means this is not the playing list, while a service
                // with no list counts as this one.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingThisPlaylist = false;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio286210_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIndicators();
                    // Only the loaded list is saved here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A service paused on this list makes the time label blink again after the
                    // swap.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                expandPlaylist();
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    playingThisPlaylist = false;

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio286210_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIndicators();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");

                if (statusValue != null) {
                    // valueOf needs an exact PlaylistManagerStatus name; only ERROR_EXPANDING
                    // changes the screen.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts on screen, but only while the service holds this list;
     * broadcasts about another list change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");

                    intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState name, since valueOf rejects
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Stopping blanks the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so per-row playing marks follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes no_track; text arriving while the service is
                    // stopped is blanked instead, unless the title already shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    } else
                        nowPlayingText = getString(R.string.no_track);

                    setTrackTitle(nowPlayingText);
                } else if (!"com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action)
                    && "com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with what the
     * service is playing, off the main thread, then redraws the rows when anything changed. The
     * activity field must be set before execute, as every step reads through it.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio286210 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;

            if (activity.playlist != null && activity.cacheService != null) {
                final boolean caching = CachePolicy.isCachingEnabled();
                final boolean queueing = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    changed = false;

                    // The loop checks cancellation before each item, so onStop's cancel ends a
                    // long pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String itemUriString = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(itemUriString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUriString);

                                // A cached entry whose file is gone (or caching is off) is no longer cached.
                                if (cacheItem.cached && !(caching && activity.isCachedFileAvailable(itemUriString))) {
                                    activity.cacheService.setDownloaded(itemUriString, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued cacheable non-live items are
                                // downloaded; entries marked playing or streaming that are no
                                // longer the service's current item of this list are set to
                                // STOPPED.
                                if (queueing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setState(itemUriString, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(itemUriString, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(itemUriString, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(itemUriString, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the stale-file check runs.
                    final int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.itemAt(i);

                        if (item != null) {
                            final String itemUriString = item.uri;

                            if (activity.cacheService.containsItem(itemUriString)
                                && activity.cacheService.getItem(itemUriString).cached
                                && !(caching && activity.isCachedFileAvailable(itemUriString)))
                            {
                                activity.cacheService.setDownloaded(itemUriString, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;

            // Cancellation is checked again because it may happen after the background work ends.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
