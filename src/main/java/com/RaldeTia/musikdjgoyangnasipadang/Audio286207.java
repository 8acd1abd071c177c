/*
 * Shows a list of audio tracks, plays them through a bound background audio service and offers
 * actions on each track: set it as a system sound, share it, show its details, and manage its
 * cached copy. The list is either built once from resource arrays or, when it is expandable,
 * loaded, expanded and saved by a separate playlist manager service that answers through
 * broadcasts caught by an inner receiver. The local playlist and the service's playlist are kept
 * in step when the service connects, when a list arrives and when shuffle or repeat changes.
 * Playback state returns through a second receiver that drives the seek bar, time labels, blinking
 * and play/pause buttons. onStart binds to the service and registers the receivers, and onStop
 * undoes both. Shuffle and repeat modes persist in shared preferences.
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
import android.graphics.Color;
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
 * The activity is its own button listener, row-click listener and context-menu listener, so the
 * list adapter and every control call back into it. The trackInfo* fields and showingTrackInfo are
 * not declared here and come from the base class.
 */
public class Audio286207 extends TrackInfoHost implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and onCreateDialog: DIALOG_TRACK_INFO is the finished details
	 * dialog, and this one is the indeterminate progress dialog shown while details are fetched.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context-menu group ids. onContextItemSelected picks the action from the group id and reads
	 * the playlist position from the item id.
	 */
	private static final int RINGTONE_MENU_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_MENU_GROUP_ID = 3;
	private static final int SHARE_MENU_GROUP_ID = 4;
	private static final int TRACK_INFO_MENU_GROUP_ID = 6;
	private static final int DOWNLOAD_MENU_GROUP_ID = 11;
	private static final int DOWNLOAD_MANUAL_PLAY_MENU_GROUP_ID = 12;
	private static final int DELETE_CACHED_MENU_GROUP_ID = 13;

	// Permission request codes
	private static final int REQUEST_GET_RINGTONE_TYPE = 1;
	/**
	 * The request codes also stand for the sound type. checkStoragePermission and
	 * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types of
	 * RingtoneManager.
	 */
	private static final int REQUEST_GET_NOTIFICATION_SOUND_TYPE = 2;
	private static final int REQUEST_GET_ALARM_SOUND_TYPE = 3;

	// Parent reachability
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * The track list. Its adapter is an AudioListAdapter, created on the first refreshList call
	 * and later handed each new playlist.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out rows, it gives savePreferences the first fully visible row, and
	 * refreshList scrolls back to that row from the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	private static boolean initialized = true;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run dialog and
	 * toast work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the resource arrays describe an expandable list. The playlist manager service then
	 * loads, expands and saves the list, and onStop and onRestart act on it; otherwise onCreate
	 * builds the list once.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create. The first of refreshList and onServiceConnected that finds both
	 * a playlist and a connected service may start track 0, and then clears the flag, so the
	 * auto-start happens at most once.
	 */
	private boolean pendingPlaylistRefresh;
	/**
	 * The list shown on screen. When the service already holds the same list, this field is
	 * replaced by the service's instance, so both share the current index and the shuffle order.
	 */
	private Playlist playlist;
	// Media player controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	private TextView titleView;
	/**
	 * Records that the refresh animation was requested while the options menu did not exist yet.
	 * onCreateOptionsMenu starts the animation and startRefreshAnimation clears the flag.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingConfig;
	private boolean shareActionEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable lists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/*
	 * Blinks the current time while the track is preparing or paused.
	 */
	private boolean blinkOn;
	/**
	 * Started when the service is paused. Stopped on Preparing, Playing and Stopped, where the
	 * label is also forced visible so a blink never leaves it hidden, and stopped in onDestroy.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				if(blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the current-time label. It reposts itself
	 * every 1000 ms only while the service reports playing, so on pause or stop the chain ends by
	 * itself.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int playPosition = audioService.getPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if(playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormatter.format(playPosition));
					}
					else
					{
						seekBar.setProgress(playPosition);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	private CacheConnectionHolder cacheLoader;
	/**
	 * Vertical scroll of the details dialog. It is saved across recreation, reapplied after the
	 * description text is set, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose details are being fetched. It is saved in the instance state so a recreated
	 * screen counts as resuming, and it is cleared when a result arrives or the fetch is canceled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * A stream address that earlier produced unusable metadata; isNewHtml skips fetching for it.
	 * Being volatile, a write made on another thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The running details fetch. Canceling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * The default is white with its alpha byte masked from 0xff to 0xdf. applyThemeColors replaces
	 * it with the toolbar theme's active color or with the icon color passed in.
	 */
	private int activeColor = Color.WHITE & 0xdfffffff;
	/**
	 * Resolved once in onCreate while still -1. It names the app in the fallback share text.
	 */
	int appLabelResId = -1;
	private int inactiveColor = Color.WHITE & 0xdfffffff;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The sound request code and the playlist position held while the write-settings and storage
	 * permission dialogs are showing. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	// Audio service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean serviceBound = false;        // Did we bind to it successfully?
	/**
	 * Stops onStart from binding a second time while a bind is still pending. onStop resets it
	 * together with serviceBound.
	 */
	private boolean serviceBindingRequested = false;
	/**
	 * Connection to the audio service. On connect it stores the service and reconciles the two
	 * playlists, then syncs the seek bar, blink and mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference whose get() returns the running service. The cast
			// expects it to be an AudioService, so the service object is then called directly.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// updateSeekBar needs audioService, so it can only run usefully after the reference
			// above is set.
			updateSeekBar();

			// A service that is already paused starts the blink at once rather than waiting for a
			// Paused state broadcast.
			if(audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}
			// Three cases. An absent or empty service list is replaced by the local one without
			// autoplay. A service already holding the same list keeps its instance, and the local
			// field and adapter switch to it. A service holding a different list is left alone.
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// This is the fresh-create auto-start for the case where refreshList ran before
				// the service connected and could not decide; it is decided here once and the flag
				// is cleared.
				if(pendingPlaylistRefresh)
				{
					// The same check as refreshPlaylist: a stopped service, or one paused on another list.
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						playTrack(0);
					}
					pendingPlaylistRefresh = false;
				}
			}
			// The indicators read the stored preference modes, not the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	// Cache service
	private boolean cacheServiceBound;
	/**
	 * On connect it keeps the cache service and asks it for this screen's cache file by its fixed
	 * name. A disconnect clears the bound flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestFile("Audio286207_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private String statusText;
	private int toolbarColor;
	private MenuItem refreshMenuItem;

	/**
	 * Inflates the controls, restores saved state, then decides where the playlist comes from. If
	 * the manager is idle, an expandable list is loaded through it and a static list is built from
	 * resource arrays on the spot. If the manager is busy, its current list is shown until its
	 * broadcast delivers the final one.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);
		setToolbarTitle(R.string.Audio286207_activity_title);

		// The controls layout is inflated in place of the stub, and the stub is hidden if
		// inflation yields nothing. setInflatedId(View.NO_ID) keeps the layout root's own id
		// instead of assigning a new one.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if(controls != null)
		{
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			if(controls.inflate() == null)
			{
				controls.setVisibility(View.GONE);
			}
		}
		// Every control is optional in the layout, so a listener is attached only when the view
		// exists.
		playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes never resize the RecyclerView itself, which lets it skip relayout of its
		// parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);
		// -1 is the unresolved marker, so the label lookup runs once.
		if(appLabelResId == -1)
		{
			appLabelResId = AppLabelHelper.getAppLabelId(this);
		}

		// Restore previous state, if any
		boolean resuming = false;
		// The keys match onSaveInstanceState. A saved pending track means a details fetch was in
		// progress, which marks this create as resuming.
		if(savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
			{
				resuming = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// A restored status line is shown immediately, before the service reconnects and
			// updates it.
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		// If the saved state is null, the activity is being created for the first time.
		pendingPlaylistRefresh = savedState == null;

		// The branch depends on whether the manager service is already loading or expanding this
		// list.
		if(!Audio286207_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The arrays of track types and files decide whether the list can be expanded.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio286207_track_types, R.array.Audio286207_track_files);
			if(playlistExpandable)
			{
				// Expandable playlist
				needRefreshAction = true;
				// Loads with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day). While
				// a details dialog is showing or a fetch is resuming, the age passed is 0.
				loadPlaylist(!showingTrackInfo && !resuming ? 86400000L : 0L);
			}
			else
			{
				// Static playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Uses the same path, origin, modes and owner as expandPlaylist, so a static list
				// and an expanded list carry the same identity settings.
				builder.path = "Audio286207/playlist_772165_417767_286207";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio286207_track_files, R.array.Audio286207_track_titles,
						R.array.Audio286207_track_descriptions, R.array.Audio286207_track_types);
				trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// Expandable playlist exists
			if(savedState == null)
			{
				// Only a fresh create recomputes the flags here; a recreated screen keeps the
				// values restored above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio286207_track_types, R.array.Audio286207_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The list the manager already holds shows until its broadcast brings the new one.
			playlist = Audio286207_PlaylistManager.getCurrentPlaylist();
			// The manager may not hold a list yet. The list view is then left empty until
			// PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
			if(playlist != null)
			{
				refreshList();
			}
			// An expansion still running resumes the refresh animation, and the menu starts it if
			// it does not exist yet.
			if(Audio286207_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The display may be null, and lastRotation then stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the colors from the toolbar theme;
		// onToolbarSwatchReady later passes an explicit icon color.
		applyThemeColors(-1);
	}

	/**
	 * Example: title T, artist A, album B, year Y gives "T (A, B, Y)". Album and year alone give
	 * "T (B, Y)". With no title only the uri is used, and with neither the result is empty.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackInfo = "";
		if(track != null)
		{
			String trackTitle = track.title;
			if(trackTitle != null && trackTitle.length() > 0)
			{
				trackInfo = trackTitle;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// A bracket is added only when at least one of artist, album or year is present.
				// An artist with only a year gives "T (A, Y)".
				if(hasArtist || hasAlbum || hasYear)
				{
					if(hasArtist)
					{
						trackInfo += " (" + artist;
						if(hasAlbum)
						{
							trackInfo += ", " + album;
						}
						if(hasYear)
						{
							trackInfo += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						trackInfo += " (" + album;
						if(hasYear)
						{
							trackInfo += ", " + year;
						}
					}
					else if(hasYear)
					{
						trackInfo += " (" + year;
					}
					trackInfo += ")";
				}
				// Tracks that show their address get it appended after a space, for example "T
				// (A)" followed by a space and the uri.
				if(track.showsUrl())
				{
					if(trackInfo.length() > 0)
					{
						trackInfo += " ";
					}
					trackInfo += track.uri;
				}
			}
			else
			{
				String url = track.uri;
				if(url != null && url.length() > 0)
				{
					trackInfo = track.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to format string. Empty text stays empty, so
		// callers can fall back to the app label.
		return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists react. An EXPANDED manager status starts a new expansion, SAVED
		// loads the list with the one-day maximum age, and any other status leaves the list as it
		// is.
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistManagerStatus status = Audio286207_PlaylistManager.getStatus(this);
			if(status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);

		// The pending track is written only when set; onCreate treats its presence as a fetch to
		// resume.
		if(pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog and saved only while the dialog is
		// showing.
		if(showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read on every start, so a change made in another screen applies on
		// return.
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to service
		Intent intent;
		// Binding happens once per start/stop cycle; playTrack may also bind if no bind is in
		// place.
		if(!serviceBound && !serviceBindingRequested)
		{
			serviceBindingRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the START action and
			// player type 0 travel in the intent.
			intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when none exists, so a second start without a stop does
		// not register twice. The null checks after new cannot fail.
		if(audioServiceReceiver == null)
		{
			IntentFilter serviceReceiverFilter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
			serviceReceiverFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceReceiverFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
			serviceReceiverFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
			serviceReceiverFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
			serviceReceiverFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, serviceReceiverFilter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Until the service connects this only disables the seek bar; onServiceConnected calls it
		// again with the service set.
		updateSeekBar();    // Sync UI with any track that may already be playing
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if(playlistExpandable)
		{
			if(!Audio286207_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// The cache sync is canceled and dropped, so its onPostExecute skips the redraw.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets both flags, so the next onStart binds afresh.
		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindingRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The views are looked up again on demand. A null titleView also lets the next
		// updateSeekBar rewrite the status from the service.
		titleView = null;
		seekBar = null;

		// The menu item may outlive this stop, so the animation is collapsed and the pending start
		// is cleared.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The blinking ticks hold this screen, so they end with it.
		blinker.stop();

		// A running details fetch is canceled and the pending track dropped, so no result is
		// applied after destruction. A canceled AsyncTask skips onPostExecute.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The first visible row, playback state and current index are written on every pause.
		savePreferences();
		retainingConfig = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int position = item.getItemId();
		// Item ids are playlist positions from 0 (added in onTrackContextMenu); -1 is none. The group id selects
		// the action.
		if(position != -1)
		{
			// Sound groups, share and details come from onTrackContextMenu; each is checked
			// against its enabled flag before acting.
			int groupId = item.getGroupId();
			switch(groupId)
			{
				case RINGTONE_MENU_GROUP_ID:
					if(ringtoneMenuEnabled)
					{
						// Setting a sound needs WRITE_SETTINGS first and then storage permission.
						// The request code carries the sound type and the position travels along
						// in pendingPosition.
						if(canWriteSettings())
						{
							checkStoragePermission(REQUEST_GET_RINGTONE_TYPE, position);
						}
						else
						{
							requestWriteSettings(REQUEST_GET_RINGTONE_TYPE, position);
						}
					}
					break;
				case NOTIFICATION_SOUND_MENU_GROUP_ID:
					if(notificationMenuEnabled)
					{
						if(canWriteSettings())
						{
							checkStoragePermission(REQUEST_GET_NOTIFICATION_SOUND_TYPE, position);
						}
						else
						{
							requestWriteSettings(REQUEST_GET_NOTIFICATION_SOUND_TYPE, position);
						}
					}
					break;
				case ALARM_SOUND_MENU_GROUP_ID:
					if(alarmMenuEnabled)
					{
						if(canWriteSettings())
						{
							checkStoragePermission(REQUEST_GET_ALARM_SOUND_TYPE, position);
						}
						else
						{
							requestWriteSettings(REQUEST_GET_ALARM_SOUND_TYPE, position);
						}
					}
					break;
				case SHARE_MENU_GROUP_ID:
					if(shareMenuEnabled)
					{
						// The share text describes the track, or is "listening to" plus the app
						// label when the description is empty. A missing track or playlist shows a
						// toast and nothing is shared.
						Intent shareIntent = null;
						if(playlist != null)
						{
							AudioItem track = playlist.itemAt(position);
							if(track != null)
							{
								String trackInfo = describeTrack(track);
								if(trackInfo.length() == 0)
								{
									trackInfo = getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case TRACK_INFO_MENU_GROUP_ID:
					{
						// showDialog builds the progress dialog the first time and calls
						// onPrepareDialog every time, and onPrepareDialog starts the fetch for
						// pendingTrackItem.
						if(playlist != null)
						{
							AudioItem track = playlist.itemAt(position);
							if(track != null)
							{
								track.source.isLive();
								// This does not run the task, simply triggers the onPrepareDialog() lifecycle event
								pendingTrackItem = track;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
					break;
				// Only cacheable, non-live tracks are downloaded. With a connected cache service
				// the download is requested directly; otherwise a DOWNLOAD intent starts the
				// service with the uri and AUTOPLAY true.
				case DOWNLOAD_MENU_GROUP_ID:
					if(playlist != null)
					{
						AudioItem track = playlist.itemAt(position);
						if(track != null && track.isCacheable() && !track.source.isLive())
						{
							if(cacheService != null)
							{
								// The third argument true here matches the AUTOPLAY true that the
								// intent path sends.
								cacheService.download(track.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
								intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// The same as the download above, but with autoplay false on both paths.
				case DOWNLOAD_MANUAL_PLAY_MENU_GROUP_ID:
					if(playlist != null)
					{
						AudioItem track = playlist.itemAt(position);
						if(track != null && track.isCacheable() && !track.source.isLive())
						{
							if(cacheService != null)
							{
								cacheService.download(track.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
								intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case DELETE_CACHED_MENU_GROUP_ID:
					// This cancels a download still in progress and needs a connected cache
					// service; without one nothing happens.
					if(playlist != null && cacheService != null)
					{
						AudioItem track = playlist.itemAt(position);
						if(track != null)
						{
							cacheService.cancelDownload(track.uri);
						}
					}
					break;

				// Both groups play the row through playTrack, which also binds to the service if
				// needed.
				case 14:
				case 15:
					{
						// Play this track
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 16:
					{
						// Pause this track
						if(audioService != null && playlist != null)
						{
							// This acts only when the service plays this list and the row is its
							// current track; other rows are ignored.
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoplay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				case 17:
					{
						// Stop this track
						if(audioService != null && playlist != null)
						{
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoplay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
					}
					break;
				case 18:
					{
						// Reset playback position of this track
						if(audioService != null && playlist != null)
						{
							// For the current track of the playing list, the player seeks to 0 and
							// the stored resume index is reset. For any other row only the cache
							// index is reset, which needs the cache service. The list redraws only
							// if something was reset.
							boolean resetCache = false;
							if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startIndex = 0;
								audioService.setAutoplay(false);
								audioService.seekTo(0);
								if(cacheService != null)
								{
									cacheService.setIndex(playlist.getUri(position), 0);
								}
								resetCache = true;
							}
							else if(cacheService != null)
							{
								cacheService.setIndex(playlist.getUri(position), 0);
								resetCache = true;
							}
							if(resetCache)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if(adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				// Deletes the cached copy, directly when the cache service is connected and
				// through a DELETE intent otherwise.
				case 19:
					{
						// Delete the cached file of this track
						if(playlist != null)
						{
							AudioItem track = playlist.itemAt(position);
							if(track != null)
							{
								if(cacheService != null)
								{
									cacheService.deleteCache(track.uri);
								}
								else
								{
									Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", track.uri);
									startService(intent);
								}
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			// Item id -1 means no playlist position, so the base class handles it.
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		// The framework creates each managed dialog once and reuses it; removeDialog discards it
		// so the next showDialog builds it again.
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};
				// OK and cancel both clear showingTrackInfo, so the saved state no longer records
				// the dialog as open.
				result = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Canceling during a fetch cancels the task, drops the pending track and
						// discards the dialog so it is rebuilt next time.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog, so the details dialog is refilled from the trackInfo fields and
	 * the progress dialog starts a fresh fetch each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream statistics, description) has a
				// heading, a divider line and a text view. An empty or null value hides all three,
				// and a present value shows them with the text.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						// An empty title shows the track_has_no_title string rather than a blank
						// line.
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(infoText != null)
						{
							infoText.setText(trackInfoArtist);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(infoText != null)
						{
							infoText.setText(trackInfoAlbum);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(infoText != null)
						{
							infoText.setText(trackInfoYear);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(infoText != null)
						{
							infoText.setText(trackInfoShoutcast);
							infoText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if(infoText != null)
						{
							infoText.setText(trackInfoDescription);
							infoText.setVisibility(View.VISIBLE);
							// The scroll restore is posted so it runs after layout has measured
							// the new description; scrolling at once would have no content height
							// to move into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if(line != null)
						{
							line.setVisibility(View.GONE);
						}
						if(infoText != null)
						{
							infoText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					// One fetch per showing. A live stream fetches stream metadata unless its
					// address gave bad data before. A bundled asset is read from the app's assets,
					// and any other track is probed by its address.
					final AudioItem track = pendingTrackItem;
					if(track != null)
					{
						if(track.source.isLive())
						{
							// Try to get stream metadata only if this address did not return bad data before
							if(isNewHtml(track.uri))
							{
								pendingTrackItem = track;
								MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.Listener()
								{
									@Override
									public void onMetadataReady(TrackMetadata metadata)
									{
										showTrackInfo(track, metadata);
									}
								});
								trackInfoTask = metadataTask;
								metadataTask.execute(new String[]{track.uri});
							}
							else
							{
								// Known bad data, don't try to fetch stream metadata
								showTrackInfo(track, TrackMetadata.empty());
							}
						}
						else
						{
							pendingTrackItem = track;
							// One callback serves both the asset task and the remote task. It
							// clears the pending state before swapping the progress dialog for the
							// details dialog.
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
							{
								@Override
								public void onTrackInfoReady(AudioItem info)
								{
									// A null result falls back to the list entry's own title,
									// album, artist, year and description.
									AudioItem source = info != null ? info : track;
									trackInfoTitle = source.title;
									trackInfoAlbum = source.album;
									trackInfoArtist = source.artist;
									trackInfoYear = source.year;
									// Files have no stream statistics, so that section is hidden.
									trackInfoShoutcast = "";
									trackInfoDescription = source.description;
									trackInfoScrollY = 0;
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							};
							if(track.isAsset())
							{
								// Audio file bundled in the assets
								AssetInfoTask assetTask = new AssetInfoTask(listener);
								trackInfoTask = assetTask;
								try
								{
									String file = track.uri;
									String folder = playlist != null ? playlist.folder : null;
									// The asset path is folder/file when the playlist names a
									// folder, otherwise the bare file. For example, folder "a" and
									// file "b.mp3" open "a/b.mp3".
									String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
									assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
								}
								catch(IOException e)
								{
									// openFd fails for a missing asset or one stored compressed.
									// The pending state is cleared, and removing the dialog and
									// showing the toast are posted to the handler.
									e.printStackTrace();
									trackInfoTask = null;
									pendingTrackItem = null;
									if(handler != null)
									{
										handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Audio286207.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
							else
							{
								// Remote audio file
								StreamInfoTask streamTask = new StreamInfoTask(listener);
								trackInfoTask = streamTask;
								streamTask.execute(new String[]{track.uri});
							}
						}
					}
					else if(handler != null)
					{
						// With no pending track there is nothing to fetch, so removing the
						// progress dialog and showing the error toast are posted to run after this
						// prepare call returns.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio286207.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled the share item is an always-visible action with its own icon;
		// otherwise it is removed.
		if(shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if(item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable lists. A refresh requested before the menu
		// existed starts its animation here.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				// The checked shuffle entry is "off" for SEQUENTIAL and "on" for any other mode.
				MenuItem subitem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			submenu = item.getSubMenu();
			if(submenu != null)
			{
				MenuItem subitem;
				Playlist.RepeatMode mode = getRepeatMode();
				// The repeat mode maps to its submenu entry, with "off" as the starting value
				// before the switch.
				int id = R.id.repeat_mode_off;
				switch(mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				subitem = submenu.findItem(id);
				if(subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			// The first visible row is saved first, then the list is rebuilt from the resource
			// arrays by the manager.
			case R.id.refresh:
				{
					handled = true;
					savePreferences();
					expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// This screen shows the no_current_track toast for this item and does not move the
			// list.
			case R.id.goto_current_track:
				{
					handled = true;
					Toast.makeText(Audio286207.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.stop:
				{
					handled = true;
					if(audioService != null)
					{
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case R.id.share:
				{
					handled = true;
					String trackInfo = "";
					// A prepared service supplies its now-playing text unless that is the no_track
					// placeholder, plus the uri for tracks that show it. Without one, the list's
					// current entry is described, and only when an index is set.
					if(audioService != null && audioService.isPrepared())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if(nowPlaying != null && nowPlaying.length() > 0)
						{
							if(!nowPlaying.equals(getString(R.string.no_track)))
							{
								nowPlaying = getString(R.string.listening_to, nowPlaying);
								trackInfo = nowPlaying;
							}
						}
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							if(currentTrack.showsUrl())
							{
								if(trackInfo.length() > 0)
								{
									trackInfo += " ";
								}
								trackInfo += currentTrack.uri;
							}
						}
					}
					else
					{
						if(playlist != null)
						{
							if(playlist.getCurrentIndex() != -1)
							{
								trackInfo = describeTrack(playlist.getCurrentItem());
							}
						}
					}
					// Empty text falls back to "listening to" plus the app label, so the share
					// intent never carries an empty text.
					if(trackInfo.length() == 0)
					{
						trackInfo = getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
					startActivity(shareIntent);
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// The repeat entries count as handled only when a playlist exists; otherwise the base
			// class sees them.
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case REQUEST_GET_RINGTONE_TYPE:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_GET_NOTIFICATION_SOUND_TYPE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_GET_ALARM_SOUND_TYPE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The request code names the sound to set, and the position comes from pendingPosition.
		// Both pending values are reset whatever the outcome, including refusal.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int id = v.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// Play hands the service this list and asks it to start at the list's current
					// index, or at 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", trackNumber);
					intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if(id == R.id.prev)
			{
				// Previous and Next go to the service when it plays this list. Otherwise they only
				// move the local current index and redraw, without starting playback.
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE; any mode other
				// than SEQUENTIAL switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if(mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast naming each new mode.
				Playlist.RepeatMode mode = getRepeatMode();
				switch(mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions from the adapter are ignored.
		if(position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onTrackContextMenu(final ContextMenu menu, final int position)
	{
		// Each entry's item id is the playlist position and its group id the action, which is how
		// onContextItemSelected decodes them. The ringtone entry also needs telephony.
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.itemAt(position);
			if(track != null)
			{
				menu.setHeaderTitle(track.title);
				menu.add(TRACK_INFO_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(RINGTONE_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(NOTIFICATION_SOUND_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(ALARM_SOUND_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(SHARE_MENU_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio286207_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The reachability helper is static, so all instances of this screen share it.
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Whether the audio service is playing this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// False until the service connects, and whenever either list is missing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing telephony manager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
	 * with no cellular radio, counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(final String text)
	{
		if(text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated messages replace its text instead of queuing
			// new toasts. Empty or null text shows nothing.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/*
	 * Colors the player controls. With -1 the active color is derived from the toolbar theme.
	 */
	private void applyThemeColors(int iconColor)
	{
		int toolbarTheme;
		if(iconColor == -1)
		{
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getActiveColor(ThemeUtils.themeFor(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = iconColor;
		}
		// The inactive color starts equal to the active color and is dimmed only when the toolbar
		// theme resolves.
		inactiveColor = activeColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, toolbarTheme), activeColor);
		}
		// Play, pause, previous, next, title and times take the active color. Shuffle and repeat
		// start inactive, and their indicator methods recolor them to match the mode.
		ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null)
		{
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null)
		{
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if(currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if(prev != null)
		{
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null)
		{
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffle != null)
		{
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeat != null)
		{
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if(totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mostSaturatedSwatchColor, int iconColor)
	{
		// -1 means no swatch. The controls bar keeps its background, but the icons are still
		// recolored from iconColor.
		if(mostSaturatedSwatchColor != -1)
		{
			toolbarColor = mostSaturatedSwatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Asks the manager to read the saved JSON list, passing maxAge through in milliseconds.
	 * PlaylistManagerReceiver handles the LOADED or NOT_LOADED answer.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.LOAD", null, this, Audio286207_PlaylistManager.class);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286207_playlist.json");
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * @param track    An audio item.
	 * @param metadata Stream metadata, or null if there is none.
	 */
	void showTrackInfo(final AudioItem track, final TrackMetadata metadata)
	{
		// Ready for next tap
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			// Every field write and dialog call runs in the posted runnable on the handler's
			// thread, so callers on any thread can use this method.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String trackInfoStatus;
					// The progress dialog is discarded before the details dialog is shown, so a
					// later request rebuilds it.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// empty() is compared by reference, so only that exact instance, or null,
					// counts as "no metadata".
					if(metadata == null || metadata == TrackMetadata.empty())
					{
						trackInfoTitle = track.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");
						// A non-empty song title goes two line separators below the list title.
						if(metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = track.title;
						}
						trackInfoStatus = getString(R.string.metadata_status_offline);
						// online works as a flag: any nonzero value shows the online status, and
						// zero shows offline.
						if(metadata.online != 0)
						{
							trackInfoStatus = getString(R.string.metadata_status_online);
						}
						// Five lines: status, current and unique listeners, peak listeners,
						// maximum listeners and bitrate.
						trackInfoShoutcast = trackInfoStatus + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
							getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Streams carry no artist, album or year, so those sections hide, while the
					// description comes from the list entry.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(track.uri);
				}
			});
		}
	}

	// Steps of the track-info flow for the helper classes; the inline flows above do the same.
	@Override
	void clearTrackInfoFields()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	@Override
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	// onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
	@Override
	void refreshTrackInfoLayout()
	{
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
	 * other mode reset the drawable and tint it with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
		{
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * Applies the mode to both the local and the service playlist and stores it in the preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = newMode;
			// Turning shuffle on reshuffles the local list each time.
			if(newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			if(newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if(playlist != null)
				{
					// The service list is reshuffled only when hasSameOrder reports an order
					// different from the freshly shuffled local list. With no local list, the
					// service list is reshuffled directly.
					if(!servicePlaylist.hasSameOrder(playlist))
					{
						servicePlaylist.shuffle();
					}
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		// This preferences file is the one getShuffleMode and getRepeatMode read. commit writes
		// synchronously, so the next read sees the new mode.
		SharedPreferences settings = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null)
		{
			switch(mode)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/*
	 * Applies the mode to the service and the local playlist and stores it in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		// The service is told through its own setter, while the local list's field is set
		// directly.
		if(audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		// Update state
		updateRepeatIndicator(newMode);
		SharedPreferences settings = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.SAVE", null, this, Audio286207_PlaylistManager.class);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286207_playlist.json");
		// The list is placed in the manager's static current-playlist slot before the SAVE intent,
		// so the manager saves this instance.
		Audio286207_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePreferences()
	{
		if(layoutManager != null)
		{
			// RecyclerView.NO_POSITION means no row is fully visible, for example an empty list or
			// a row taller than the screen. It is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					// First visible index
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						// Playback state and current index are stored only when a list exists.
						// commit writes them synchronously.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a newly arrived list to the service while keeping it on the track it is playing. If
	 * the service holds a different list that is not the same as the new one, the method returns
	 * without changes. Otherwise the current index is carried over. For example, a playing item at
	 * index 4 of the old list that appears at index 2 of the new list sets the new list's index to
	 * 2.
	 */
	private void synchronizePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.init();
				// The receiver replaces playlist with the new list before calling, so both checks
				// compare the service list with the new list. sameAs decides whether the index
				// needs carrying over, and isSamePlaylist decides whether the lists match at all.
				if(!servicePlaylist.sameAs(playlist))
				{
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// A search runs when the service's index is -1 or no longer names the item
					// being played. It looks for the item first and then for its uri.
					if(index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							index = newPlaylist.indexOf(currentTrack);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index not found stays -1 and leaves the new list's own current index
					// untouched.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied from the service whenever the service has a list, even
				// when the index step was skipped.
				newPlaylist.playbackState = audioService.getState();
			}
			// Beyond the early return, the service receives the new list and a start index of 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void checkStoragePermission(final int requestCode, final int position)
	{
		// The sound type comes from requestCode. Both stay pending across the permission dialogs
		// and are reset to -1 when the flow ends or is refused.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// The storage permission is checked only after write-settings access is in place, which
		// the menu handler and onActivityResult make sure of.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains it first. OK requests the permission with
			// the pending code; Cancel or Back clears the pending values.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio286207.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Already granted: the sound is set at once and the pending state is cleared, with no
			// permission callback.
			switch(requestCode)
			{
				case REQUEST_GET_RINGTONE_TYPE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_GET_NOTIFICATION_SOUND_TYPE:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_GET_ALARM_SOUND_TYPE:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which; dismissing by Back goes
		// to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean canWriteSettings()
	{
		boolean result;
		// Before API 23 the settings permission is granted at install, so only Marshmallow and
		// later ask Settings.System.canWrite.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	private void requestWriteSettings(final int requestCode, final int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// OK opens the system page for this package with request code 50, and
						// onActivityResult continues from the pending values.
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.RaldeTia.musikdjgoyangnasipadang"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the write-settings page. The result code does not say whether access was
		// granted, so canWriteSettings is asked again. The storage step follows only when both
		// pending values are set; refusal clears them.
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if((pendingRequestCode != -1) && (pendingPosition != -1))
				{
					checkStoragePermission(pendingRequestCode, pendingPosition);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void refreshList()
	{
		if(recyclerView != null)
		{
			// The adapter is created on the first call. Later calls hand the existing adapter the
			// current playlist, which redraws the rows.
			if(recyclerView.getAdapter() == null)
			{
				// First-time creation of list view
				recyclerView.setAdapter(new AudioListAdapter(this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_audio286207));
			}
			else
			{
				// Update source items and redraw
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls back to the first visible row saved by savePreferences, or to row 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}
			// This is the one-time fresh-create auto-start. It needs a list and a connected
			// service; without the service the flag stays set for onServiceConnected.
			if(pendingPlaylistRefresh && playlist != null && audioService != null)
			{
				boolean sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always starts track 0, and a
				// paused one starts it only when paused on a different list. A service that is
				// playing is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !sameTracks)
				{
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private String soundTypeName(int type)
	{
		String soundTitle;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundTitle = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTitle = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTitle = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid. Any other value throws
				// IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundTitle;
	}

	private void setAsSound(int indexInPlaylist, int soundType)
	{
		// External storage must be mounted. Its absence shows a toast naming the sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(indexInPlaylist))
				{
					item = playlist.itemAt(indexInPlaylist);
				}
				if(item != null)
				{
					if(item.source.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Live streams cannot become a sound, and a ringtone also needs telephony.
						// Either case shows a toast instead.
						if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The track and the playlist folder go to the ringtone service, whose
							// result broadcasts reach SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each of these label setters looks its view up once and caches it; a missing view makes the
	 * call a no-op.
	 */
	private void setCurrentTime(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The local index is set before the adapter lookup. The adapter must already exist for a
		// track to be found, and with no track or no service nothing is played.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(position) : null;
		if(track != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", position);
				startService(intent);
				// titleView is cleared so the next updateSeekBar rewrites the status line from the
				// service.
				titleView = null;
				// The same play intent is used to bind when no binding is in place. Otherwise the
				// seek bar syncs at once.
				if(!serviceBound)
				{
					serviceBindingRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			// The seek bar is enabled only when the service plays this list; otherwise it is
			// disabled and nothing else changes.
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					// The maximum is the duration. Position and duration of -1 mean unknown and
					// show 0:00. The one-second updater is started only while playing.
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if(titleView == null)
					{
						setStatusText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					if(currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. A user drag seeks only when this list is
				// playing, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setStatusText(String text)
	{
		// The text is kept in statusText so onSaveInstanceState can restore it and the receivers
		// can compare it with no_track.
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286207_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio286207/playlist_772165_417767_286207";
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// A list built with this screen's path, modes and owner is placed in the manager's slot
		// before the EXPAND intent.
		Audio286207_PlaylistManager.setCurrentPlaylist(builder.build());
		// The manager rebuilds from the four resource arrays and saves to the JSON file
		// afterwards. The animation stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286207_track_files);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286207_track_titles);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286207_track_descriptions);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286207_track_types);
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286207_playlist.json");
		intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Set refresh state
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			// Expands the refresh item's action view. Without a menu item the request is
			// remembered for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Menu not created yet; start once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view when it exists and always clears the pending start.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// playing is forced false when the service plays another list. For example, playing true
		// for another screen's list still shows Play here.
		playing = playing && isPlayingCurrentPlaylist();

		// Only show Pause button if currently playing this list
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False for a null uri or for the address last recorded as giving bad data.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
		if(settings != null)
		{
			// The stored mode name is parsed with valueOf, and SEQUENTIAL is used when the key is
			// missing.
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
		if(settings != null)
		{
			// The stored repeat name is parsed the same way, and OFF is used when the key is
			// missing.
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Acts on service broadcasts only while the service plays this list. Each state change updates
	 * buttons, blinking, seek bar and status, then redraws the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about another list are dropped, so another screen's playback never
			// changes these controls.
			if(isPlayingCurrentPlaylist())
			{
				if("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
					intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch(state)
					{
						// Preparing shows the new now-playing text, shows Pause, stops the blink
						// with the label visible, and resets progress to 0:00.
						case Preparing:
							if(audioService != null)
							{
								setStatusText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets progress, shows Play and stops the blink. The status line
						// is cleared unless it shows the no_track placeholder.
						case Stopped:
							if(seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(statusText != null)
							{
								if(!statusText.equals(getString(R.string.no_track)))
								{
									setStatusText("");
								}
							}
							break;
						// Playing re-syncs the seek bar, which restarts the one-second updater,
						// and stops the blink.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(blinker != null && currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows Play and starts the blink; the updater chain ends by itself
						// because the service no longer reports playing.
						case Paused:
							updatePlayPauseButtons(false);
							if(blinker != null)
							{
								blinker.start();
							}
							break;
						default:
							break;
					}
					// The rows redraw on every state change, so the playing marker follows.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action))
				{
					// A seek reported by the service moves the bar and the label, but only if the
					// seek bar view is known.
					if(seekBar != null)
					{
						int seekPosition = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");
					// Empty or missing text shows the no_track placeholder.
					if(nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						if(audioService != null)
						{
							if(audioService.getState() == AudioService.PlaybackState.Stopped)
							{
								// Ignore stale text arriving after playback has stopped
								if(statusText != null)
								{
									if(!statusText.equals(getString(R.string.no_track)))
									{
										nowPlayingText = "";
									}
								}
							}
						}
					}
					setStatusText(nowPlayingText);
				}
				else if("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current list with the stored modes, sync it
	 * with the service and redraw. LOADED also saves the list back and restarts the blink for
	 * paused playback. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean refreshPlayer = false;
			String action = intent.getAction();
			if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because isSamePlaylist must compare against the
				// old local list. After the assignment it would compare the new list with itself.
				refreshPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The manager publishes the list through its static slot, not through the intent.
				Playlist newPlaylist = Audio286207_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					synchronizePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The list is saved back through the manager after it is adopted.
					savePlaylist();
					// refreshPlayer was decided against the old list: a service with no list, or
					// with the old local one, follows the new list.
					if(refreshPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();
					if(audioService != null)
					{
						if(isPlayingCurrentPlaylist())
						{
							if(audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if(blinker != null)
								{
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// File does not exist. Expand
				expandPlaylist();
			}
			else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Also computed before the replacement below, for the same reason as in the LOADED
				// case.
				refreshPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio286207_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					synchronizePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if(refreshPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Set refresh state
				stopRefreshAnimation();
			}
			else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.RaldeTia.musikdjgoyangnasipadang.Audio286207.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					// valueOf expects the extra to name a PlaylistManagerStatus constant. Only
					// ERROR_EXPANDING changes anything here, and it ends the animation.
					PlaylistManagerStatus result = PlaylistManagerStatus.valueOf(statusName);
					switch(result)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with playback, in the background. A cached
	 * entry whose file is missing, or with caching off, is marked not downloaded. Queued entries
	 * are downloaded when auto-download is on. Entries marked PLAYING or STREAMING that are not
	 * the current track become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED.
	 * The result says whether anything changed, so onPostExecute knows whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The owning screen, read for its playlist, services and list view.
		 */
		Audio286207 audio;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean refresh = false;
			// Nothing is checked unless both the playlist and the cache service exist.
			if(audio.playlist != null && audio.cacheService != null)
			{
				AudioItem track;
				AudioItem currentTrack = null;
				// The policy flags are read once, so a change during the pass does not apply until
				// the next run.
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDl = CachePolicy.isAutoDownloadEnabled();
				if(audio.audioService != null)
				{
					// Only when the service plays this list does its current item count. Otherwise
					// no entry is treated as current.
					boolean checkServiceTrack = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					if(checkServiceTrack)
					{
						currentTrack = audio.audioService.getCurrentItem();
					}
					else
					{
						// empty() matches no track, so when the service plays another list no entry
						// here counts as current.
						currentTrack = AudioItem.empty();
					}
					int size = audio.playlist.size();
					// isCancelled is checked before each entry, so a cancel in onStop stops the
					// pass between tracks.
					for(int x = 0; x < size && !isCancelled(); ++x)
					{
						track = audio.playlist.itemAt(x);
						if(track != null)
						{
							String sourceUri = track.uri;
							// current marks the entry the service is playing, and it can only be
							// true when checkServiceTrack holds.
							boolean current = track.isSameAs(currentTrack);
							CacheItem item;
							if(audio.cacheService.containsItem(sourceUri))
							{
								item = audio.cacheService.getItem(sourceUri);
								if(item.cached)
								{
									boolean useCachedFile;
									// A cached copy is kept only when caching is on, the uri is
									// non-empty and the local file exists. For example, a deleted
									// file makes the entry not downloaded and sets refresh.
									if(cachingEnabled && audio.cacheService != null && sourceUri != null && sourceUri.length() > 0)
									{
										String cacheFileName = audio.cacheService.getLocalPath(sourceUri);
										File file = new File(cacheFileName);
										useCachedFile = file.exists();
									}
									else
									{
										useCachedFile = false;
									}
									if(!useCachedFile)
									{
										audio.cacheService.setDownloaded(sourceUri, false);
										refresh = true;
									}
								}
								// Auto-download applies to queued entries only, and only to
								// cacheable, non-live tracks. An entry in another state goes to
								// the stale-playing check instead.
								if(autoDl && (item.state == CacheItem.CacheState.QUEUED))
								{
									if(track.isCacheable() && !track.source.isLive())
									{
										audio.cacheService.download(track.uri, false, false);
									}
								}
								else if((item.state == CacheItem.CacheState.PLAYING) || (item.state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark survives only on the track the
									// service is actually playing from this list.
									if(!checkServiceTrack || !current)
									{
										audio.cacheService.setState(sourceUri, CacheItem.CacheState.STOPPED);
										refresh = true;
									}
								}
							}
							// The current track gets PLAYING or STREAMING while it plays,
							// depending on whether the service streams it, and PAUSED while it is
							// paused. Every such write sets refresh.
							if(checkServiceTrack && current)
							{
								if(audio.audioService.isPlaying())
								{
									if(audio.audioService.isStreaming())
									{
										audio.cacheService.setState(sourceUri, CacheItem.CacheState.STREAMING);
										refresh = true;
									}
									else
									{
										audio.cacheService.setState(sourceUri, CacheItem.CacheState.PLAYING);
										refresh = true;
									}
								}
								else if(audio.audioService.isPaused())
								{
									audio.cacheService.setState(sourceUri, CacheItem.CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service yet
					int total = audio.playlist.size();
					// Without a service, no entry can be current, so only the file check runs.
					for(int x = 0; x < total && !isCancelled(); ++x)
					{
						track = audio.playlist.itemAt(x);
						if(track != null)
						{
							String sourceUri = track.uri;
							if(audio.cacheService.containsItem(sourceUri))
							{
								CacheItem item = audio.cacheService.getItem(sourceUri);
								if(item.cached)
								{
									// The same file check as above, in one expression.
									boolean useCachedFile = cachingEnabled && audio.cacheService != null && sourceUri != null && sourceUri.length() > 0
											&& new File(audio.cacheService.getLocalPath(sourceUri)).exists();
									if(!useCachedFile)
									{
										audio.cacheService.setDownloaded(sourceUri, false);
										refresh = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				if(audio.playlist != null)
				{
					AudioCacheService svc = audio.cacheService;
				}
			}
			return new Boolean(refresh);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean) result;
			// A canceled task skips the redraw, and so does a pass that changed nothing.
			if(!isCancelled())
			{
				if(refresh)
				{
					if(audio.recyclerView != null)
					{
						RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
