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

import com.RaldeTia.musikdjgoyangnasipadang.Playlist.AdvanceReason;
import com.RaldeTia.musikdjgoyangnasipadang.Playlist.RepeatMode;
import com.RaldeTia.musikdjgoyangnasipadang.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Activity that displays a list of audio files that can be played.
 */
public class Audio286213 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean debugEnabled=true;
    /**
     * Shared by every instance of this screen and consulted by isParentReachable with the
     * "material" key.
     */
    private static AndromoActivity.ParentReachability parentReachability=new AndromoActivity.ParentReachability();
    /**
     * -1 marks the label id as not yet looked up. onCreate resolves it once through
     * AppLabelHelper, and both share paths pass it back to AppLabelHelper to build their fallback
     * "listening to" text.
     */
    int appLabelResId =-1;
    /**
     * Last text given to setTrackTitle. It is kept while the title view reference is dropped, so
     * it can be saved in the bundle and reapplied in onCreate. AudioServiceReceiver compares it
     * with the no_track string to decide whether to blank the title on stop.
     */
    private String statusText;
    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested records that bindService
     * was called, so onStart does not bind a second time while a connection is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound=false;
    private boolean bindRequested=false;
    /**
     * Feature switches read by onTrackContextMenu, onContextItemSelected and onCreateOptionsMenu.
     * This class never assigns them after initialisation, so each context entry, its handler and
     * the toolbar share action follow these initial values.
     */
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    private boolean shareEnabled=true;
    private boolean shareActionEnabled=true;
    /**
     * Background colour received from onToolbarSwatchReady and painted on the music_controls
     * panel.
     */
    private int toolbarColor;

    // audio
    private int pendingSetType=-1;
    /**
     * Together with the line above, holds the context-menu group and playlist index of a
     * set-as-sound request while a permission dialog or the system write-settings screen is open.
     * -1 means nothing is pending, and the dialog, permission-result and activity-result paths
     * reset both to -1 once the request is finished or declined.
     */
    private int pendingIndex=-1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType =PlayerType.STREAM;
    /**
     * The list this screen shows. It stays null until the resource build or a playlist-manager
     * broadcast supplies one. After a sync it is the same object the service and the adapter hold,
     * so index changes made here through previous, advance or setCurrentIndex are seen by both.
     */
    private Playlist currentPlaylist;
    /**
     * Service instance unwrapped from the binder in onServiceConnected. It is null before the
     * first connection and after onDestroy, which is why nearly every command path checks it
     * before building an intent from its action getters.
     */
    private AudioService audioService;
    /**
     * Each receiver is null until onStart registers it and is set back to null in onStop, so the
     * null test in onStart registers it exactly once per start cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Looked up lazily. updatePlayPauseButtons shows exactly one of the pair at a time: pause
     * while this list is playing, play otherwise.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single reused toast, so quick repeated mode changes replace the visible message instead of
     * queueing one toast per tap.
     */
    private Toast toast =null;
    /**
     * updateSeekBar looks this up again on every call, and onStop nulls it; ProgressUpdater and
     * the receivers skip their seek work while it is null.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Tints for the enabled controls and for the idle shuffle and repeat indicators. applyColors
     * replaces both initial values, from the toolbar theme or from the swatch colour.
     */
    private int activeColor=-536870913;
    private int inactiveColor=-536870913;

    /**
     * Created while the activity is constructed, on the main thread, so posts made through it from
     * track-info callbacks run their dialog and toast work on the UI thread.
     */
    private final Handler handler=new Handler();
    private int lastRotation=-1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It selects
     * the load or expand path in onCreate, the status-driven reload in onRestart and the save in
     * onStop, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch. Whichever of onServiceConnected and refreshAdapter first sees
     * both a playlist and a bound service clears it, so track 0 is auto-started at most once per
     * fresh launch.
     */
    private boolean initialPlayPending;
    /**
     * Set true while a retained instance is handed over, and back to false on the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Phase of the pause blink: each tick shows the time when this is true and hides it when
     * false, then flips it, so two ticks make one on-off cycle.
     */
    private boolean blinkVisible =false;

    /**
     * Created in onCreate. The layout manager's first fully visible row is what saveListPosition
     * stores and what refreshAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286213_activity_title);
    }

    /**
     * Builds the analytics event key by lower-casing the type and appending a suffix: "Audio"
     * becomes "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Callbacks run on the main thread after bindService succeeds. onServiceConnected reconciles
     * the service's playlist with the one shown here before any first-play request goes out.
     */
    private ServiceConnection audioConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in its serviceRef holder; the cast relies on the bind
            // intent targeting AudioService.
            audioService=(AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound=true;
            // The seek bar can only read position and duration once the service is known, so it is
            // refreshed here as well as in onStart.
            updateSeekBar();
            // A service that is already paused restarts the blinking time display, matching the
            // Paused branch of AudioServiceReceiver.
            if (audioService.getState()==AudioService.PlaybackState.Paused) {
                if (blinkController!=null) blinkController.start();
            }

            // Sync the current playlist with the one held by the service.
            if (currentPlaylist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                // A missing or empty service playlist is replaced by this one with autoplay off,
                // so binding alone does not start sound.
                if (servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex=0;
                    audioService.setAutoplay(false);
                }
                else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist=servicePlaylist;
                    audioService.startIndex=0;
                    audioService.setAutoplay(false);
                    AudioListAdapter adapter=(AudioListAdapter)recyclerView.getAdapter();
                    if (adapter!=null) adapter.setPlaylist(servicePlaylist);
                }
                // The pending first play waits for a list. If the list is still loading,
                // refreshAdapter handles it later. Both never interrupt playing audio.
                if (initialPlayPending) {
                    // Track 0 starts only when the service is stopped, or when it is paused on a
                    // different playlist. A paused track from this same list is left for the user
                    // to resume; in that case nothing plays, but the flag is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialPlayPending=false;
                }
            }

            // Icons are redrawn from the stored preferences rather than from the service, so they
            // match what the next toggle will read.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. bindRequested stays set, so onStop still calls
            // unbindService for this connection.
            serviceBound=false;
        }
    };

    private ServiceConnection cacheServiceConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService=(AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound=true;
            // The cache file is requested as soon as the cache service connects.
            cacheService.requestFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Drops the bound flag and the holder together, so neither outlives the connection.
            cacheBound=false;
            cacheHolder=null;
        }
    };

    /**
     * Null unless the cache connection has connected. When it is null, the download,
     * download-and-play and delete context actions fall back to start intents sent to
     * AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheConnectionHolder cacheHolder;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Toggles the visibility of the current time display while playback is paused.
    private BlinkController blinkController =new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The null check lets blink ticks arrive before setCurrentTime has looked up the time
            // view for the first time.
            if (currentTimeView!=null) {
                if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
                else              currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible=!blinkVisible;
            }
        }
    });

    /**
     * Builds the long-press menu for one row. Each entry's item id is the playlist index and its
     * group id names the action, which is how onContextItemSelected recovers both. An invalid
     * index adds nothing at all; a null item still gets the sound and share entries under a
     * generic header.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int playlistIndex) {
        if (currentPlaylist!=null && currentPlaylist.isValidIndex(playlistIndex)) {
            AudioItem item=currentPlaylist.itemAt(playlistIndex);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuItem.GROUP_TRACK_INFO, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone: hasTelephony reports false only when the phone type is
            // PHONE_TYPE_NONE.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(ContextMenuItem.GROUP_RINGTONE, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(ContextMenuItem.GROUP_NOTIFICATION_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ContextMenuItem.GROUP_ALARM_SOUND, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(ContextMenuItem.GROUP_SHARE, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Order matters here: the control stub must be inflated before the buttons are looked up, and
     * the RecyclerView and layout manager must exist before refreshAdapter is reached from either
     * playlist branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio286213_activity_title);


        // Setup the media control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating swaps in music_controls. NO_ID keeps the id set on the inflated layout's root
        // instead of assigning a new one, and a null inflation result hides the stub.
        if (stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate()==null) stub.setVisibility(View.GONE);
        }


        // Buttons are looked up only if not already held, and every click lands in onClick, which
        // dispatches on the view id.
        if (playButton ==null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton !=null) playButton.setOnClickListener(this);


        if (pauseButton ==null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton !=null) pauseButton.setOnClickListener(this);



        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton!=null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton!=null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton!=null)  repeatButton.setOnClickListener(this);

        // The recycler has no null check, so audio_main must contain it. A fixed size lets
        // RecyclerView skip re-measuring itself when notifyDataSetChanged redraws the rows.
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once: the -1 sentinel keeps a value found earlier from being looked up again.
        if (appLabelResId== -1) appLabelResId =AppLabelHelper.getAppLabelId(this);

        boolean showingInfo=false;
        // Restores the track-info dialog fields and the refresh state. A saved in-flight
        // track-info item also counts as showing info, which forces the playlist load below to use
        // a max age of 0.
        if (savedInstanceState!=null) {
            showingInfo=showingTrackInfo=savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml=savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            gettingTrackInfoItem=savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem!=null) showingInfo=true;
            trackInfoTitle=savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum =savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist =savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear=savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast=savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription=savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY=savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText=savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            // The saved status text goes straight back into the title view so recreation does not
            // blank it.
            if (statusText!=null) setTrackTitle(statusText);
            refreshSpinnerActive=savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_SPINNER_ACTIVE);
            refreshNeeded=savedInstanceState.getBoolean(BUNDLE_KEY_REFRESH_NEEDED);
            playlistExpandable=savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE);
        }

        // Start playing the first track once the playlist is ready, unless a saved state is restored.
        initialPlayPending=savedInstanceState==null;

        // If a playlist manager is already loading or expanding a playlist, don't expand it
        // now. The receiver will get the new playlist once that is done.
        if (!Audio286213_PlaylistManager.isLoadingOrExpanding(this)) {
            // When Playlist.isExpandable reports true for the type and file arrays, the list is
            // requested from the manager instead of built here, and PlaylistManagerReceiver
            // installs it when the LOADED or NOT_LOADED broadcast arrives.
            playlistExpandable=Playlist.isExpandable(this, R.array.Audio286213_track_types, R.array.Audio286213_track_files);
            if (playlistExpandable) {
                refreshNeeded=true;
                // Max age for the load request: 1000*60*60*24 = 86,400,000 ms, one day, in the
                // normal case, and 0 when track info is being restored.
                long maxAgeMillis=showingInfo ? 0 : 1000*60*60*24;
                requestLoadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored shuffle and repeat modes, and shown at once. expandPlaylist uses the
                // same path, origin and owner, so both routes label the list identically.
                Playlist.PlaylistBuilder b=new Playlist.PlaylistBuilder(this);
                b.path="Audio286213/playlist_772165_417767_286213";
                Playlist.PlaylistBuilder builder=b.fromResources(this, R.array.Audio286213_track_files, R.array.Audio286213_track_titles,
                        R.array.Audio286213_track_descriptions, R.array.Audio286213_track_types);
                builder.origin=Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode=loadShuffleMode();
                builder.repeatMode=loadRepeatMode();
                builder.ownerClassName=getClass().getName();
                currentPlaylist=builder.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the flags restored
            // from the bundle stand.
            if (savedInstanceState==null) {
                playlistExpandable=Playlist.isExpandable(this, R.array.Audio286213_track_types, R.array.Audio286213_track_files);
                refreshNeeded=playlistExpandable;
            }
            // The list the manager already holds shows until its broadcast brings the new one.
            currentPlaylist=Audio286213_PlaylistManager.getCurrentPlaylist();
            // refreshAdapter runs only with a list, since a null adapter playlist would leave
            // nothing to show.
            if (currentPlaylist!=null) refreshAdapter();
            // A running expansion shows the refresh spinner. If the menu is not built yet,
            // startRefreshSpinner only records the request for onCreateOptionsMenu.
            if (Audio286213_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null) lastRotation=display.getRotation();

        // -1 tells applyColors to take the active colour from the toolbar theme, since no swatch
        // has arrived yet.
        applyColors(-1);
    }

    /**
     * Binds the audio service once per start cycle and registers the three receivers. onStop
     * undoes each of these, so any addition here needs a matching removal there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested=true;

            // The START action and player type 0 ride on the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // If not already done, create and register receivers.
        if (audioServiceReceiver==null) {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled in AudioServiceReceiver.
            IntentFilter playbackFilter=new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =new AudioServiceReceiver();
            if (audioServiceReceiver!=null) registerReceiver(audioServiceReceiver, playbackFilter);
        }

        if (ringtoneReceiver==null) {
            // Results from SetRingtoneService, sent after setAsSound starts it.
            IntentFilter ringtoneFilter=new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver=new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver==null) {
            // Playlist manager outcomes for this screen's load, expand and save requests, handled
            // in PlaylistManagerReceiver.
            IntentFilter playlistFilter=new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver=new PlaylistManagerReceiver();
            if (playlistReceiver!=null) registerReceiver(playlistReceiver, playlistFilter);
        }

        // Redrawn on every start, because onStop dropped the seek bar reference.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date from the
     * manager's last recorded status. EXPANDED starts a fresh expansion, SAVED reloads the saved
     * file with a one-day max age, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status= Audio286213_PlaylistManager.readStatus(this);
            if (status==PlaylistManagerStatus.EXPANDED) expandPlaylist();
            else if (status==PlaylistManagerStatus.SAVED) {
                long maxAgeMillis=1000*60*60*24;
                requestLoadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forces the share item into the toolbar with a share icon when enabled and removes it
     * otherwise. The refresh item exists only while refreshNeeded is true, and its reference is
     * what the spinner helpers expand and collapse.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem!=null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem=menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // available.
            if (refreshSpinnerActive) startRefreshSpinner();
        }
        else {
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dispatches control-panel clicks by view id. Play, pause and stop go to the service as start
     * intents. Previous and next go to the service only when it is playing this list; otherwise
     * they just move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v==null) return;

        if (v.getId()==R.id.play) {
            if (audioService!=null) {
                // Play first installs this list in the service, then sends the list's current
                // index, or 0 when there is no list; a current index of 3, for example, asks the
                // service to play track 3.
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex=0;

                Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex=currentPlaylist!=null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (v.getId()==R.id.pause) {
            if (audioService!=null) {
                Intent intent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v.getId()==R.id.stop) {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (v.getId()==R.id.prev) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist!=null) {
                currentPlaylist.previous();
                RecyclerView.Adapter<?> adapter=recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId()==R.id.next) {
            if (isPlayingCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist!=null) {
                currentPlaylist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter<?> adapter=recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId()==R.id.indicator_shuffle) {
            // The button toggles the mode read back from preferences, so the stored value, not the
            // icon, decides the next state.
            ShuffleMode shuffleMode=loadShuffleMode();
            if (shuffleMode== ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (v.getId()==R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and each step is announced
            // by a toast.
            RepeatMode repeatMode=loadRepeatMode();
            switch (repeatMode) {
                case OFF:        setRepeatMode(RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));   break;
                case ONE_TRACK:  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));      break;
                case ALL_TRACKS: setRepeatMode(RepeatMode.OFF,        getString(R.string.repeat_is_off));            break;
                default:         break;
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll row and current track on every pause, so refreshAdapter can scroll
        // back the next time the list is shown.
        saveListPosition();

        retainingInstance=false;
    }

    /**
     * Tears down in reverse order of onStart: save an expandable list, cancel the cache sync,
     * unbind, unregister every receiver, drop the view references that updateSeekBar and
     * setTrackTitle look up again, and collapse the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved only when no manager save or expansion is already running, so this
        // write does not compete with one in flight.
        if (playlistExpandable && !Audio286213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask!=null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        // A bind still connecting, or one whose service went away, is released too.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that is still connecting; both flags reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            serviceBound=false;
            bindRequested=false;
        }

        if (audioServiceReceiver!=null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver=null;
        }

        if (ringtoneReceiver!=null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }

        if (playlistReceiver!=null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }

        // Nulling these forces setTrackTitle and updateSeekBar to find the views again after a
        // restart.
        trackTitleView=null;
        seekBar=null;

        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinking ticks hold this screen, so they end with it.
        blinkController.stop();

        // Any running track-info fetch is cancelled with the screen, and the service reference is
        // dropped.
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        gettingTrackInfoItem=null;
        audioService=null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A background of -1 means no swatch and leaves the panel colour unchanged. The foreground
     * colour always goes to applyColors, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor!=-1) {
            toolbarColor=backgroundColor;
            LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
            if (controls!=null) controls.setBackgroundColor(toolbarColor);
        }
        applyColors(foregroundColor);
    }

    /**
     * Saves everything onCreate reads back. The dialog scroll offset is read from the live view
     * only while the info dialog is up; otherwise none is stored and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem!=null) bundle.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);

        bundle.putString(BUNDLE_KEY_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView!=null) {
            View infoScrollView=trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView!=null) {
                trackInfoScrollY=infoScrollView.getScrollY();
                bundle.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(BUNDLE_KEY_REFRESH_SPINNER_ACTIVE, refreshSpinnerActive);
        bundle.putBoolean(BUNDLE_KEY_REFRESH_NEEDED, refreshNeeded);
        bundle.putBoolean(BUNDLE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        bundle.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Managed dialogs. TRACK_INFO inflates the info layout once and keeps it in trackInfoView for
     * onPrepareDialog to fill on each show. GETTING_TRACK_INFO is an indeterminate progress
     * dialog, and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg=new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btnindex) {
                                // Closing by OK or by back clears showingTrackInfo, which
                                // onSaveInstanceState stores and onPrepareDialog checks before
                                // filling the views.
                                showingTrackInfo=false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo=false;
                            }
                        })
                        .create();
                break;
            case DIALOG_ID_GETTING_TRACK_INFO:
                ProgressDialog pdlg=new ProgressDialog(this);
                dlg=pdlg;
                pdlg.setMessage(getString(R.string.getting_track_info));
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a fetch task exists. removeDialog discards
                        // the managed dialog so the next showDialog builds a new one.
                        if (trackInfoTask!=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            gettingTrackInfoItem=null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * For TRACK_INFO, fills the views from the trackInfo fields each time the dialog is shown. For
     * GETTING_TRACK_INFO, starts the fetch for gettingTrackInfoItem, so the progress dialog
     * appearing is what launches the work; results return through showTrackInfo or the
     * TrackInfoTask callback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        if (id==DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView!=null) {
                TextView titleText=(TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText!=null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if (trackInfoTitle!=null && trackInfoTitle.length()>0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text together, or hides all
                // three with GONE so that no empty section takes space. The same rule repeats for
                // album, year, the trackInfoShoutcast text and the description.
                if (trackInfoArtist !=null && trackInfoArtist.length()>0) {
                    if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine   !=null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText   !=null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
                    if (artistLine   !=null) artistLine.setVisibility(View.GONE);
                    if (artistText   !=null) artistText.setVisibility(View.GONE);
                }

                View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum !=null && trackInfoAlbum.length()>0) {
                    if (albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine   !=null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText   !=null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading!=null) albumHeading.setVisibility(View.GONE);
                    if (albumLine   !=null) albumLine.setVisibility(View.GONE);
                    if (albumText   !=null) albumText.setVisibility(View.GONE);
                }

                View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear !=null && trackInfoYear.length()>0) {
                    if (yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine   !=null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText   !=null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading!=null) yearHeading.setVisibility(View.GONE);
                    if (yearLine   !=null) yearLine.setVisibility(View.GONE);
                    if (yearText   !=null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast !=null && trackInfoShoutcast.length()>0) {
                    if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine   !=null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText   !=null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine   !=null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText   !=null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription !=null && trackInfoDescription.length()>0) {
                    if (descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine   !=null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText   !=null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The restored scroll offset is applied in a post, after layout, because
                        // scrolling before the text is measured would have no content to move
                        // through.
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine   !=null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText   !=null) descriptionText.setVisibility(View.GONE);
                }

            }
        }
        else if (id==DIALOG_ID_GETTING_TRACK_INFO) {
            // The item is copied into a final local, so the callbacks below keep it after the
            // field is cleared.
            final AudioItem audioItem=gettingTrackInfoItem;
            if (audioItem!=null) {
                // Live sources get stream metadata; every other source gets tag info from the file
                // instead.
                boolean isStream=audioItem.source.isLive();
                if (isStream) {
                    // Get stream metadata and display it
                    if (differsFromLastBad(audioItem.uri)) {
                        gettingTrackInfoItem=audioItem;
                        MetadataFetchTask.Listener listener=new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataReady(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };

                        MetadataFetchTask metadataTask=new MetadataFetchTask(listener);
                        trackInfoTask=metadataTask;
                        // The task is kept in trackInfoTask so that the progress dialog's cancel
                        // and onDestroy can stop it.
                        metadataTask.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Get id3 tag information and display it
                    gettingTrackInfoItem=audioItem;
                    // The callback clears the task fields at once and posts the dialog swap
                    // through handler, so it works from whichever thread the task calls it on.
                    TrackInfoTask.Callback callback=new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoReady(final AudioItem info) {
                            trackInfoTask=null;
                            gettingTrackInfoItem=null;
                            if (handler!=null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        if (info!=null) {
                                            showingTrackInfo=true;
                                            // Missing tag fields become empty strings, which
                                            // onPrepareDialog treats as absent and hides; the
                                            // stream metadata text is always empty for tag info.
                                            trackInfoTitle=info.title!=null ? info.title : "";
                                            trackInfoAlbum =info.album!=null ? info.album : "";
                                            trackInfoArtist =info.artist!=null ? info.artist : "";
                                            trackInfoYear =info.year!=null ? info.year : "";
                                            trackInfoShoutcast="";
                                            trackInfoDescription=audioItem.description;
                                            trackInfoScrollY=0;
                                            showDialog(DIALOG_ID_TRACK_INFO);
                                            differsFromLastBad(audioItem.uri);
                                        }
                                        else {
                                            Toast.makeText(Audio286213.this, R.string.error_file_does_not_contain_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened under the playlist folder when one is set: folder "music"
                    // and uri "a.mp3" open "music/a.mp3". A null or empty folder uses the uri as
                    // it stands.
                    if (audioItem.isAsset()) {
                        // Audio item is an asset file
                        AssetInfoTask assetTask=new AssetInfoTask(callback);
                        trackInfoTask=assetTask;
                        try {
                            String uri=audioItem.uri;
                            String audioFolder=currentPlaylist!=null ? currentPlaylist.folder : null;
                            if (audioFolder!=null && !"".equals(audioFolder)) {
                                uri=audioFolder+"/"+uri;
                            }
                            // openFd throws IOException for an asset it cannot open. The catch
                            // below then closes the progress dialog and names the track in an
                            // error toast.
                            assetTask.execute(getAssets().openFd(uri));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask=null;
                            gettingTrackInfoItem=null;
                            if (handler!=null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio286213.this, getString(R.string.error_could_not_get_track_info, audioItem.title), Toast.LENGTH_LONG).show();
                                    }
                                });

                            }
                        }
                    }
                    else {
                        // Any non-asset file is read by uri through StreamInfoTask, with the same
                        // callback.
                        StreamInfoTask streamTask=new StreamInfoTask(callback);
                        trackInfoTask=streamTask;
                        streamTask.execute(audioItem.uri);
                    }
                }
            }
            else if (handler!=null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        Toast.makeText(Audio286213.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    // Creates or updates the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode options
        MenuItem menuItem=menu.findItem(R.id.shuffle_mode);
        // Checks the submenu radio entry that matches the stored shuffle mode: SEQUENTIAL checks
        // shuffle_mode_off, and any other mode checks shuffle_mode_on.
        if (menuItem!=null) {
            SubMenu subMenu=menuItem.getSubMenu();
            if (subMenu!=null) {
                menuItem=subMenu.findItem(loadShuffleMode()==ShuffleMode.SEQUENTIAL ?
                                                        R.id.shuffle_mode_off :
                                                        R.id.shuffle_mode_on);
                if (menuItem!=null) menuItem.setChecked(true);
            }
        }

        // Repeat mode options
        menuItem=menu.findItem(R.id.repeat_mode);
        if (menuItem!=null) {
            SubMenu subMenu=menuItem.getSubMenu();
            if (subMenu!=null) {
                // Repeat maps OFF, ONE_TRACK and ALL_TRACKS to the off, single and all entries,
                // with off as the fallback.
                RepeatMode repeatMode = loadRepeatMode();
                int itemId=R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:        itemId=R.id.repeat_mode_off; break;
                    case ONE_TRACK:  itemId=R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId=R.id.repeat_mode_all; break;
                    default:         itemId=R.id.repeat_mode_off; break;
                }
                menuItem=subMenu.findItem(itemId);
                if (menuItem!=null) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns true for items handled here and otherwise lets the base class handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position first, then starts a new expansion. Its
                // PLAYLIST_EXPANDED broadcast installs the result and stops the spinner.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off: {
                setShuffleMode(item.getItemId()==R.id.shuffle_mode_on ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_all: {
                // Repeat all
                if (currentPlaylist!=null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat off
                if (currentPlaylist!=null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                // Repeat single track
                if (currentPlaylist!=null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share: {
                String msgAppend = "";
                // Share text prefers the service's prepared track: its now-playing title, unless
                // that equals the no_track text, followed by its uri when the item shows urls.
                // Without a prepared track it uses nowPlayingText for this list's current item. If
                // both give nothing, the text falls back to "listening to" plus the app label.
                if (audioService != null && audioService.isPrepared()) {
                    // Get title
                    String title=audioService.getNowPlayingText();
                    if (title!=null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
                        msgAppend=getString(R.string.listening_to, title);
                    }
                    // Get URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem!=null && currentItem.showsUrl()) {
                        if (msgAppend.length()>0) msgAppend=msgAppend+" ";
                        msgAppend=msgAppend+currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex()!=-1) {
                    msgAppend=nowPlayingText(currentPlaylist.getCurrentItem());
                }
                if (msgAppend.length()==0) {
                    msgAppend=getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgAppend);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                // Stop current song
                if (audioService != null) {
                    Intent intent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // Defines what happens when the user clicks on a context menu item
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the playlist index set in
        // onTrackContextMenu. An id of -1 means the entry did not come from that menu, so the base
        // class handles it.
        int position=item.getItemId();
        if (position==-1) return super.onContextItemSelected(item);

        int group=item.getGroupId();

        switch (group) {
            // The three sound types share one path. With system-settings write access they go to
            // requestSetAs; otherwise requestWriteSettings sends the user to the system screen
            // first, and onActivityResult resumes the request.
            case ContextMenuItem.GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(ContextMenuItem.GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettings(ContextMenuItem.GROUP_RINGTONE, position);
                    }
                }
                break;

            case ContextMenuItem.GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(ContextMenuItem.GROUP_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestWriteSettings(ContextMenuItem.GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case ContextMenuItem.GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(ContextMenuItem.GROUP_ALARM_SOUND, position);
                    }
                    else {
                        requestWriteSettings(ContextMenuItem.GROUP_ALARM_SOUND, position);
                    }
                }
                break;

            case ContextMenuItem.GROUP_SHARE: {
                if (shareEnabled) {
                    Intent shareIntent = null;

                    // Shares the long-pressed row rather than the playing track, with the same
                    // app-label fallback as the toolbar share.
                    if (currentPlaylist!=null) {
                        AudioItem audioItem=currentPlaylist.itemAt(position);
                        if (audioItem!=null) {
                            String shareText=nowPlayingText(audioItem);
                            if (shareText.length()==0) shareText=getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent!=null) startActivity(shareIntent);
                }
                break;
            }

            case ContextMenuItem.GROUP_TRACK_INFO: {
                // Track info only records the item and shows the progress dialog; onPrepareDialog
                // then starts the fetch.
                if (currentPlaylist!=null) {
                    AudioItem audioItem=currentPlaylist.itemAt(position);
                    if (audioItem!=null) {
                        boolean isStream=audioItem.source.isLive();
                        gettingTrackInfoItem=audioItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download-and-play applies only to cacheable, non-live items. With no bound cache
            // service, the request is sent as a DOWNLOAD start intent with the autoplay extra set
            // to true.
            case ContextMenuItem.GROUP_DOWNLOAD_PLAY: {
                if (currentPlaylist!=null) {
                    AudioItem audioItem=currentPlaylist.itemAt(position);
                    if (audioItem!=null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService!=null) {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else {
                            Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Same as the case above, with autoplay false in both the direct call and the intent.
            case ContextMenuItem.GROUP_DOWNLOAD:
                if (currentPlaylist!=null) {
                    AudioItem audioItem=currentPlaylist.itemAt(position);
                    if (audioItem!=null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService!=null) {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else {
                            Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancels the item's download through the bound cache service; with no bound service
            // this action does nothing.
            case ContextMenuItem.GROUP_REMOVE_CACHED_FILE: {
                if (currentPlaylist!=null && cacheService!=null) {
                    AudioItem audioItem=currentPlaylist.itemAt(position);
                    if (audioItem!=null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // The two play entries call playTrack the same way.
            case ContextMenuItem.GROUP_PLAY_TRACK:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case ContextMenuItem.GROUP_PLAY_TRACK_IN_BEGINNING:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing, so a long press on another row cannot interrupt playback.
            case ContextMenuItem.GROUP_PAUSE_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ContextMenuItem.GROUP_STOP_TRACK:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restart seeks the playing track to 0 when the row is current in the service's list,
            // and resets the cache entry's index to 0 when the cache service is bound. The rows
            // redraw only if either of these happened.
            case ContextMenuItem.GROUP_RESTART_TRACK: {
                if (audioService != null && currentPlaylist != null) {
                    boolean trackChanged=false;
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        audioService.seekTo(0);
                        if (cacheService!=null) cacheService.setIndex(currentPlaylist.getUri(position), 0);
                        trackChanged=true;
                    }
                    else if (cacheService!=null) {
                        cacheService.setIndex(currentPlaylist.getUri(position), 0);
                        trackChanged=true;
                    }
                    if (trackChanged) {
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the cached copy, directly when the cache service is bound and through a
            // DELETE start intent otherwise.
            case ContextMenuItem.GROUP_REMOVE_FILE: {
                if (currentPlaylist!=null) {
                    AudioItem audioItem=currentPlaylist.itemAt(position);
                    if (audioItem!=null) {
                        if (cacheService!=null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event.
        return true;
    }

    /**
     * Taps on a row play that row; negative positions, such as RecyclerView.NO_POSITION, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position>=0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * File names handed to the cache service and to the playlist manager.
     */
    private static final String CACHE_FILENAME="Audio286213_cache.dat";
    private static final String PLAYLIST_FILENAME="Audio286213_playlist.json";

    /**
     * Keys shared by onSaveInstanceState and onCreate. Renaming a key loses any state saved under
     * the old name.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO="GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD_HTML="LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO="ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE="TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y ="TrackInfoScrollY";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST ="TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM ="TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR="TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST="TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION="TrackInfoDescription";
    private static final String BUNDLE_KEY_REFRESH_SPINNER_ACTIVE="StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_REFRESH_NEEDED="NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_EXPANDABLE="PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT="StatusText";

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_ID_TRACK_INFO=2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO=3;

    private static final String EXTRA_PLAYER_TYPE="com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX="com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI="com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY="com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS=50;

    /**
     * Group ids for the context entries. The ringtone, notification and alarm values also serve as
     * permission request codes in requestSetAs, which is how onRequestPermissionsResult tells the
     * sound types apart.
     */
    private static final class ContextMenuItem {
        public static final int GROUP_TRACK_INFO=6;
        public static final int GROUP_RINGTONE=1;
        public static final int GROUP_NOTIFICATION_SOUND=2;
        public static final int GROUP_ALARM_SOUND=3;
        public static final int GROUP_SHARE=4;
        public static final int GROUP_PLAY_TRACK=14;
        public static final int GROUP_PLAY_TRACK_IN_BEGINNING=15;
        public static final int GROUP_PAUSE_TRACK=16;
        public static final int GROUP_STOP_TRACK=17;
        public static final int GROUP_RESTART_TRACK=18;
        public static final int GROUP_DOWNLOAD_PLAY =11;
        public static final int GROUP_DOWNLOAD =12;
        public static final int GROUP_REMOVE_CACHED_FILE =13;
        public static final int GROUP_REMOVE_FILE =19;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "+soundType);
        }
    }

    /**
     * Looks the view up on first use and keeps it. A layout without the view makes this a no-op;
     * setTotalTime below works the same way.
     */
    private void setCurrentTime(String currentTimeStr) {
        if (currentTimeView==null) currentTimeView=(TextView)findViewById(R.id.time_current);
        if (currentTimeView!=null) currentTimeView.setText(currentTimeStr);
    }

    private void setTotalTime(String totalTimeStr) {
        if (totalTimeView==null) totalTimeView=(TextView)findViewById(R.id.time_total);
        if (totalTimeView!=null) totalTimeView.setText(totalTimeStr);
    }

    /**
     * Before Android 6.0 (API 23) this check does not exist, so older releases are treated as
     * having write access; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings=Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Telephony is assumed when the service is unavailable, and only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony=true;
        TelephonyManager manager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager!=null) {
            int phoneType=manager.getPhoneType();
            if (phoneType==TelephonyManager.PHONE_TYPE_NONE) hasTelephony=false;
        }
        return hasTelephony;
    }

    /**
     * Refreshes position and time once, then reposts itself one second later for as long as the
     * service reports playing. After playback stops, the chain ends until updateSeekBar posts it
     * again.
     */
    private class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int position=audioService.getPosition();
                    // A position of -1 means none is known, and the time then shows 0:00.
                    if (position!=-1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }

    /**
     * The runnable posted by updateSeekBar and reposted by itself.
     */
    private Runnable progressUpdater=new ProgressUpdater();

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts; both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's playlist, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    // The state extra is turned into the enum by valueOf. Preparing and Playing
                    // show the pause button, while Stopped and Paused show play. Paused starts the
                    // blinking time; the other three stop it and leave the time visible.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows redraw after each state change, so the playing row's indicator follows
                    // it.
                    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position comes from the broadcast extra and defaults to 0 when
                    // absent.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTextSpecifiedInIntent = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");
                    String nowPlayingText;
                    // A non-empty text is shown, except while the service is stopped and the title
                    // holds something other than no_track; there it is blanked to match the
                    // Stopped branch. An empty or missing text shows no_track.
                    if (nowPlayingTextSpecifiedInIntent != null && nowPlayingTextSpecifiedInIntent.length() != 0) {
                        nowPlayingText = nowPlayingTextSpecifiedInIntent;
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title until the next title update overwrites
                    // it.
                    String errMsg = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");
                    if (errMsg != null) setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Installs lists produced by the manager. LOADED and EXPANDED both take the manager's static
     * current playlist, apply the stored modes, sync it with the service and refresh the views.
     * NOT_LOADED starts an expansion instead, and an ERROR carrying ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean canSyncService=true;
            String action=intent.getAction();

            if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: the service may take the new list
                // only if it has none or was holding the old one, so a load does not replace a
                // different list's playback.
                canSyncService=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                RepeatMode repeatMode=loadRepeatMode();
                ShuffleMode shuffleMode=loadShuffleMode();

                Playlist newPlaylist=Audio286213_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist!=null) {
                    currentPlaylist=newPlaylist;
                    currentPlaylist.repeatMode=repeatMode;
                    currentPlaylist.shuffleMode=shuffleMode;

                    syncService(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A freshly loaded list is saved back at once. The EXPANDED branch skips this,
                    // since the expand request already asked the manager to save after expanding.
                    savePlaylistState();

                    if (canSyncService) {
                        // canSyncService is true only with a non-null audioService, which this
                        // call relies on.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex=0;
                    }

                    updateSeekBar();

                    // Restores the pause blink if the service holds this list and is paused.
                    if (audioService!=null && isPlayingCurrent() && audioService.getState()==AudioService.PlaybackState.Paused) {
                        if (blinkController!=null) blinkController.start();
                    }
                }
            }
            else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not able to load saved file. Generate it programmatically
                expandPlaylist();
            }
            else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the LOADED branch, taken before the list is replaced.
                canSyncService=audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(currentPlaylist));

                RepeatMode repeatMode=loadRepeatMode();
                ShuffleMode shuffleMode=loadShuffleMode();

                Playlist newPlaylist=Audio286213_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist!=null) {
                    currentPlaylist=newPlaylist;
                    currentPlaylist.repeatMode=repeatMode;
                    currentPlaylist.shuffleMode=shuffleMode;

                    syncService(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (canSyncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex=0;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed with valueOf, and only ERROR_EXPANDING has an effect.
                String statusStr=intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");
                if (statusStr!=null) {
                    PlaylistManagerStatus status=PlaylistManagerStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Background pass that reconciles cache records with the playlist and with playback. Entries
     * lose their downloaded flag when caching is off or their file is gone; queued entries
     * download when auto-download is on; stale PLAYING or STREAMING marks become STOPPED; and the
     * current track is marked PLAYING, STREAMING or PAUSED. It reads everything through the
     * activity field, which must be set before execute, and the adapter redraws only if something
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio286213 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean wantNotifyChanged=false;

            if (activity.currentPlaylist!=null && activity.cacheService!=null) {
                boolean saveTracks=CachePolicy.isCachingEnabled();
                boolean autoDownload=CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService!=null) {
                    // With a different list in the service, AudioItem.empty() is compared instead,
                    // and isCurrentPlaylist keeps the current-track branch from running anyway.
                    boolean isCurrentPlaylist=activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size=activity.currentPlaylist.size();
                    // isCancelled is checked for each item, so onStop's cancel(true) ends the loop
                    // early.
                    for (int i=0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem=activity.currentPlaylist.itemAt(i);
                        if (audioItem!=null) {
                            String loc = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.containsItem(loc)) {
                                CacheItem cacheItem = activity.cacheService.getItem(loc);
                                if (cacheItem.cached) {
                                    // A cached entry is marked not downloaded when caching is off,
                                    // or when caching is on but no file exists at getLocalPath.
                                    boolean shouldDeleteCacheFile = !saveTracks;
                                    if (!shouldDeleteCacheFile) {
                                        shouldDeleteCacheFile =
                                                activity.cacheService == null || loc == null || loc.length() <= 0 || !new File(activity.cacheService.getLocalPath(loc)).exists();
                                    }
                                    if (shouldDeleteCacheFile) {
                                        activity.cacheService.setDownloaded(loc, false);
                                        wantNotifyChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Auto-download acts only on QUEUED entries that are cacheable and
                                // not live. Otherwise a PLAYING or STREAMING mark on anything but
                                // the service's current track is reset to STOPPED.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(loc, CacheItem.CacheState.STOPPED);
                                    wantNotifyChanged = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while it is paused; a stopped service leaves its
                            // mark alone.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(loc, CacheItem.CacheState.STREAMING);
                                        wantNotifyChanged = true;
                                    } else {
                                        activity.cacheService.setState(loc, CacheItem.CacheState.PLAYING);
                                        wantNotifyChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(loc, CacheItem.CacheState.PAUSED);
                                    wantNotifyChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked, and no play states
                    // change.
                    int size=activity.currentPlaylist.size();
                    for (int i=0; i<size && !isCancelled(); i++) {
                        AudioItem audioItem=activity.currentPlaylist.itemAt(i);
                        if (audioItem!=null) {
                            String loc=audioItem.uri;
                            if (activity.cacheService.containsItem(loc)) {
                                CacheItem cacheItem=activity.cacheService.getItem(loc);
                                if (cacheItem.cached) {
                                    boolean deleteCacheFile=!saveTracks;
                                    if (!deleteCacheFile) {
                                        deleteCacheFile=activity.cacheService==null || loc==null || loc.length()<=0 || !new File(activity.cacheService.getLocalPath(loc)).exists();
                                    }
                                    if (deleteCacheFile) {
                                        activity.cacheService.setDownloaded(loc, false);
                                        wantNotifyChanged=true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task is an untyped AsyncTask.
            return new Boolean(wantNotifyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass changed something and was not cancelled.
            Boolean wantNotify=(Boolean)result;
            if (!isCancelled() && wantNotify && activity.recyclerView!=null) {
                RecyclerView.Adapter<?> adapter=activity.recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", album "B", no year,
     * and a shareable URI "u" give "Song (A, B) u", wrapped in the listening_to string. With no
     * title, the URI alone is used, without details or a second URI. A null item gives an empty
     * string.
     */
    private String nowPlayingText(AudioItem audio) {
        String itemText = audio != null ? audio.title : "";
        if (itemText == null || itemText.length() <= 0) {
            itemText =audio != null ? audio.uri : "";
            if (itemText==null || itemText.length()<=0) itemText="";
        }
        else if (audio!=null) {
            String artistStr=audio.artist;
            String albumStr=audio.album;
            String yearStr=audio.year;
            boolean hasArtist=artistStr!=null && artistStr.length()>0;
            boolean hasAlbum =albumStr!=null && albumStr.length()>0;
            boolean hasYear=yearStr!=null && yearStr.length()>0;
            // Details are joined in artist, album, year order, with ", " between the ones present:
            // artist "A" and year "Y" with no album give " (A, Y)".
            if (hasArtist || hasAlbum || hasYear) {
                itemText=itemText+" (";
                if (hasArtist) {
                    itemText = itemText + artistStr;
                    if (hasAlbum) itemText = itemText + ", " + albumStr;
                    if (hasYear) itemText = itemText + ", " + yearStr;
                } else if (hasAlbum) {
                    itemText = itemText + albumStr;
                    if (hasYear) itemText = itemText + ", " + yearStr;
                } else if (hasYear) {
                    itemText = itemText + yearStr;
                }
                itemText = itemText + ")";
            }

            if (audio.showsUrl()) {
                if (itemText.length()>0) itemText = itemText + " ";
                itemText = itemText + audio.uri;
            }
        }
        // The final empty check means a null item, or one with neither title nor uri, returns "",
        // so callers can substitute their own fallback.
        return itemText.length()>0 ? getString(R.string.listening_to, itemText) : "";
    }

    /**
     * Seeds the manager's static current playlist with a list built from this screen's path, modes
     * and owner but without the resource arrays. It then asks the manager to expand the arrays and
     * save the result to the playlist file; the PLAYLIST_EXPANDED broadcast brings the list back.
     */
    private void expandPlaylist() {
        Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286213_PlaylistManager.class);

        Playlist.PlaylistBuilder builder=new Playlist.PlaylistBuilder(this);
        builder.path="Audio286213/playlist_772165_417767_286213";
        builder.origin=Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode=loadShuffleMode();
        builder.repeatMode=loadRepeatMode();
        builder.ownerClassName=getClass().getName();
        Audio286213_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286213_track_files);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286213_track_titles);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286213_track_descriptions);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286213_track_types);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Hands currentPlaylist to the manager's static holder before starting the SAVE action,
     * because the intent carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.SAVE", null, this, Audio286213_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio286213_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll row and performs the pending first play when the service is
     * already bound.
     */
    private void refreshAdapter() {
        if (recyclerView!=null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio286213));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(currentPlaylist);
            }

            SharedPreferences pref=getPreferences(MODE_PRIVATE);
            if (pref!=null) {
                // Row 0 is used when no position was ever saved.
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager!=null) layoutManager.scrollToPosition(listIndex);
            }

            // Same first-play rule as in onServiceConnected: start track 0 only if the service is
            // stopped, or paused on another list.
            if (initialPlayPending && currentPlaylist!=null && audioService!=null) {
                boolean isSameList=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                initialPlayPending=false;
            }
        }
    }

    /**
     * Sets the list's index first, then asks the adapter for that item; with no adapter item or no
     * service, nothing is sent. The service gets this list and a play intent carrying the index.
     * If the service is not yet bound, the same intent is also used to bind, and
     * onServiceConnected refreshes the seek bar.
     */
    private void playTrack(int index) {
        if (currentPlaylist!=null)      currentPlaylist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem=adapter!=null ? adapter.getItem(index) : null;

        if (audioItem!=null && audioService!=null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex=0;
            audioService.setAutoplay(false);
            Intent intent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Clearing the title view makes updateSeekBar fetch the now-playing text again for the
            // new track.
            trackTitleView=null;
            if (!serviceBound) {
                bindRequested=true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever its playback state; most
     * control updates are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService!=null &&
                currentPlaylist!=null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF when the key
     * is unset. The fallbacks after it apply only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode=null;
        SharedPreferences pref=getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (pref!=null) {
            repeatMode=RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode==null) {
            if (currentPlaylist!=null)                            repeatMode= currentPlaylist.repeatMode;
            else if (audioService!=null)                          repeatMode= audioService.getRepeatMode();
            else                                                  repeatMode= RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and to the shown list, redraws the icon, and persists the
     * mode with commit, which writes before returning. The description toast shows only when text
     * is given; menu choices pass null and show none.
     */
    private void setRepeatMode(RepeatMode repeatMode, String description) {
        if (audioService!=null)    audioService.setRepeatMode(repeatMode);
        if (currentPlaylist!=null) currentPlaylist.repeatMode=repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences pref=getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (pref!=null) {
            SharedPreferences.Editor editor=pref.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (description!=null && description.length()>0) {
            showToast(description);
        }
    }

    /**
     * Creates the toast once with empty text, then reuses it for each message, and ignores null or
     * empty messages.
     */
    private void showToast(String msg) {
        if (msg!=null && msg.length()>0) {
            if (toast==null) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means the active colour is taken from the toolbar theme; any other value is used
     * directly. The inactive colour is derived from the theme relative to the active one, or
     * equals it when the theme attribute does not resolve. Playback controls and times get the
     * active colour, while shuffle and repeat start inactive until their update methods tint them.
     */
    private void applyColors(int activeColor) {
        if (activeColor==-1) {
            int resId=ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId!=0) {
                this.activeColor=ThemeUtils.getActiveColor(ThemeUtils.themeFor(this, resId));
            }
        }
        else this.activeColor=activeColor;

        inactiveColor=this.activeColor;
        int resId=ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId!=0) inactiveColor=ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, resId), this.activeColor);

        ImageView playView=(ImageView)findViewById(R.id.play);
        if (playView!=null) playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView=(ImageView)findViewById(R.id.pause);
        if (pauseView!=null) pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleText=(TextView)findViewById(R.id.track_title);
        if (titleText!=null) titleText.setTextColor(this.activeColor);

        TextView timeCurrentText=(TextView)findViewById(R.id.time_current);
        if (timeCurrentText!=null) timeCurrentText.setTextColor(this.activeColor);

        ImageView prevView=(ImageView)findViewById(R.id.prev);
        if (prevView!=null) prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView=(ImageView)findViewById(R.id.next);
        if (nextView!=null)	nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView=(ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView!=null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView=(ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView!=null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalText=(TextView)findViewById(R.id.time_total);
        if (timeTotalText!=null) timeTotalText.setTextColor(this.activeColor);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleIcon=(ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon!=null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same lookup as loadRepeatMode, under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode=null;
        SharedPreferences pref=getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (pref!=null) {
            shuffleMode=ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode==null) {
            if (currentPlaylist!=null)                            shuffleMode= currentPlaylist.shuffleMode;
            else if (audioService!=null)                          shuffleMode= audioService.getShuffleMode();
            else                                                  shuffleMode= ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reorders the shown list. The service's list is shuffled only when
     * hasSameOrder says it does not already match the shown list, and the mode is persisted under
     * PLAYLIST_MODE before the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String description) {
        if (currentPlaylist!=null) {
            currentPlaylist.shuffleMode=shuffleMode;
            if (shuffleMode==ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playerPlaylist=null;
        if (audioService!=null) playerPlaylist=audioService.getPlaylist();
        if (playerPlaylist!=null) {
            playerPlaylist.shuffleMode=shuffleMode;
            if (shuffleMode==ShuffleMode.SHUFFLE &&
                    (currentPlaylist==null || !playerPlaylist.hasSameOrder(currentPlaylist))) {
                playerPlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences pref=getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
        if (pref!=null) {
            SharedPreferences.Editor editor=pref.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (description!=null && description.length()>0) {
            showToast(description);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted active,
     * and ALL_TRACKS the plain icon tinted active.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon=(ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon!=null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Records the request, then checks storage permission. If it is granted, the sound is set at
     * once for the matching type. If not, a rationale dialog whose OK asks the system is shown, or
     * the system is asked directly. The group id is used as the request code, so
     * onRequestPermissionsResult knows the type and reads the index from pendingIndex.
     */
    private void requestSetAs(int type, int index) {
        pendingSetType=type;
        pendingIndex=index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(DialogInterface dialog, int btnindex) {
                                                                      switch (btnindex) {
                                                                          case DialogInterface.BUTTON_POSITIVE:
                                                                              ActivityCompat.requestPermissions(Audio286213.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSetType);
                                                                              break;
                                                                          case DialogInterface.BUTTON_NEGATIVE:
                                                                          default:
                                                                              pendingSetType = -1;
                                                                              pendingIndex = -1;
                                                                              break;
                                                                      }
                                                                  }
                                                              },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSetType=-1;
                                pendingIndex=-1;
                            }
                        });
            }
            else  {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case ContextMenuItem.GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ContextMenuItem.GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ContextMenuItem.GROUP_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing the pending pair marks the request as done.
            pendingSetType=-1;
            pendingIndex=-1;
        }
    }

    /**
     * Asks the user to allow system-settings writes. OK opens the system screen for this package
     * under REQUEST_CODE_WRITE_SETTINGS, and onActivityResult re-enters requestSetAs with the
     * stored type and index; Cancel or back forgets the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingSetType=type;
        pendingIndex=index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int btnindex) {
                                                              switch (btnindex) {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                      Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                                      intent.setData(Uri.parse("package:com.RaldeTia.musikdjgoyangnasipadang"));
                                                                      startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                                                      break;
                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                  default:
                                                                      pendingSetType=-1;
                                                                      pendingIndex=-1;
                                                                      break;
                                                              }
                                                          }
                                                      },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSetType=-1;
                        pendingIndex=-1;
                    }
                });

    }

    /**
     * Only a first result of PERMISSION_GRANTED goes on to set the sound. An empty result array or
     * a denial just clears the pending pair, and other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ContextMenuItem.GROUP_RINGTONE: {
                if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ContextMenuItem.GROUP_NOTIFICATION_SOUND: {
                if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ContextMenuItem.GROUP_ALARM_SOUND: {
                if (grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSetType=-1;
        pendingIndex=-1;
    }

    /**
     * Access is checked again with canWriteSettings rather than read from resultCode, and the
     * request resumes only while both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode==REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSetType!=-1 && pendingIndex!=-1) {
                    requestSetAs(pendingSetType, pendingIndex);
                }
            } else {
                pendingSetType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid, that the item is not live and, for ringtones, that the device is a phone; the first
     * failed check shows its toast. Otherwise SetRingtoneService receives the item, the list's
     * folder and the type.
     */
    private void setAsSound(int index, int type) {
        boolean externalStorageAvail=Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageAvail) {
            if (currentPlaylist!=null) {
                AudioItem audioItem=currentPlaylist.isValidIndex(index) ? currentPlaylist.itemAt(index) : null;
                if (audioItem!=null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent=new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prepares newPlaylist to replace the service's list without losing the playing track, and
     * installs it. With no service list, the new list is installed directly. Callers assign
     * currentPlaylist first, so the sameAs test also compares against the new list.
     */
    private void syncService(Playlist newPlaylist) {
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.init();
                // If the lists differ and the service holds a different playlist than newPlaylist,
                // nothing is installed.
                if (!servicePlaylist.sameAs(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is carried over. The service list's own index is used if
                    // it still points at the playing item; otherwise the playing item is searched
                    // for in newPlaylist, first as an item and then by uri. For example, an item
                    // playing at index 4 whose uri sits at index 6 in the new list makes 6
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index==-1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio!=null) {
                            index = newPlaylist.indexOf(currentAudio);
                            if (index == -1) index = newPlaylist.indexOf(currentAudio.uri);
                        }
                        else {
                            index=-1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state, so row indicators stay
                // correct.
                newPlaylist.playbackState=audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex=0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestLoadPlaylist(long maxAgeMillis) {
        Intent intent=new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286213.PlaylistManager.action.LOAD", null, Audio286213.this, Audio286213_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Looks the bar up again on each call and enables it only while the service holds this list.
     * For a prepared track it sets max to the duration, sets position and times (0:00 for -1),
     * fills a missing title and starts the one-second updater while playing. The seek listener is
     * reinstalled on each call and seeks only for user drags on this list.
     */
    private void updateSeekBar() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null) {
            if (audioService!=null && isPlayingCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView==null) setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService!=null) {
                            if (isPlayingCurrent()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view exists, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText=title;
        if (trackTitleView==null) trackTitleView=(TextView)findViewById(R.id.track_title);
        if (trackTitleView!=null) trackTitleView.setText(title);
    }

    /**
     * playing is forced to false when the service is on another list, so this screen shows the
     * play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing=playing && isPlayingCurrent();

        if (playButton ==null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton !=null) {
            if (playing) playButton.setVisibility(View.GONE);
            else         playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton ==null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton !=null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else         pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * refreshSpinnerActive remembers a spinner request made before the menu item existed;
     * refreshNeeded says whether the menu keeps the refresh item at all. Both are saved with the
     * instance state.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerActive;
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view when the item is known; otherwise sets the flag that
     * onCreateOptionsMenu acts on.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem!=null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        }
        else {
            refreshSpinnerActive=true;
        }
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem!=null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinnerActive=false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's playback
     * state and current index, in this activity's private preferences; refreshAdapter reads
     * listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager!=null) {
            int firstVisibleItemPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition==RecyclerView.NO_POSITION) firstVisibleItemPosition=0;
            SharedPreferences pref=getPreferences(MODE_PRIVATE);
            if (pref!=null) {
                SharedPreferences.Editor editor=pref.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    if (currentPlaylist!=null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by button index; the cancel listener
     * handles back presses.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True while the info dialog is up, saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Uri compared by differsFromLastBad; a match makes the stream path skip its fetch. Marked
     * volatile so that reads on any thread see the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Called from the metadata task's listener. It clears the fetch state, then, on the handler's
     * thread, swaps the progress dialog for the info dialog. Artist, album and year are blanked
     * because stream metadata does not fill them.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask=null;
        gettingTrackInfoItem=null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    // Metadata that is present and not the shared empty instance adds the song
                    // title below the item title, after a blank line, and builds a five-line
                    // status block; otherwise only the item title shows.
                    if (metadata!=null && metadata!=TrackMetadata.empty()) {
                        String lineSep=System.getProperty("line.separator");
                        if (metadata.getSongTitle().length()>0) {
                            trackInfoTitle=audioItem.title + lineSep + lineSep + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle=audioItem.title;
                        }
                        // A non-zero online value selects the online status text.
                        trackInfoShoutcast = (metadata.online!=0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                             getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep +
                                             getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep +
                                             getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep +
                                             getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle=audioItem.title;
                        trackInfoShoutcast ="";
                    }

                    trackInfoArtist ="";
                    trackInfoAlbum ="";
                    trackInfoYear="";
                    trackInfoDescription=audioItem.description;
                    trackInfoScrollY=0;
                    showingTrackInfo=true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri not equal to lastBadHtml, so a null lastBadHtml lets every
     * non-null uri through.
     */
    private boolean differsFromLastBad(String url) {
        return url!=null && !url.equals(lastBadHtml);
    }

    // Parts of the track-info flow called by Audio286213TrackInfoReceiver and
    // Audio286213TrackInfoFallback; the inline flows above do the same.
    void clearTrackInfoFields() {
        trackInfoTask=null;
        gettingTrackInfoItem=null;
    }

    /**
     * Only the scroll offset is reset; onPrepareDialog reads the other fields when the dialog
     * shows.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY=0;
    }

    // onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
    void refreshTrackInfoLayout() {
    }

    /**
     * Item whose info is being fetched. It is set before showDialog so onPrepareDialog knows what
     * to fetch, and saved in the bundle so a restored screen can fetch it again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text shown by the info dialog; a null or empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, saved while it shows and reapplied after layout.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated info layout, kept so onPrepareDialog and onSaveInstanceState can reach
     * its views.
     */
    private View trackInfoView;

    /**
     * Called by the base class to install audio_main, which must contain the recycler; the other
     * views looked up in onCreate are optional.
     */
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
}
