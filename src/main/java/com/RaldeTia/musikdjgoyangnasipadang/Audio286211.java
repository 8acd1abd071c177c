/*
 * Shows one fixed audio playlist as a scrolling list with transport controls, and drives a bound
 * AudioService by sending it start intents for play, pause, stop, previous and next. The playlist
 * is either built at once from resource arrays or obtained from the playlist manager service,
 * which loads or expands a JSON file and reports back by broadcast; PlaylistManagerReceiver then
 * swaps in the new list and passes it on to the service. Playback state, position and now-playing
 * text arrive as broadcasts in AudioServiceReceiver, which updates the seek bar, buttons and
 * status line, while a runnable reposts itself each second during playback. Per-track context
 * menus set ringtones after a permission flow, share, manage the download cache and open a
 * track-info dialog filled by background tasks. Shuffle and repeat modes are stored in shared
 * preferences and read back on each use; onStart binds and registers receivers, and onStop undoes
 * both.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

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
 * Acts as click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so each tap or long press on the list or the controls is handled in
 * this class.
 */
public class Audio286211 extends AndromoActivity
   implements View.OnClickListener, AudioListAdapter.ItemClickListener,
              AudioListAdapter.ContextMenuListener {
   /**
    * Dialog ids for the managed-dialog calls. showDialog builds a dialog through onCreateDialog
    * the first time, or again after removeDialog, and runs onPrepareDialog on every show; the
    * progress dialog's onPrepareDialog is where the info fetch starts.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int PROGRESS_DIALOG = 3;
   private static boolean firstLaunch = true;
   /**
    * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
    * can be reached.
    */
   private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private CacheSyncTask cacheSyncTask;
   /**
    * Root view of the track-info dialog, set when onCreateDialog inflates it. onPrepareDialog
    * fills its fields and onSaveInstanceState reads its scroll offset from it.
    */
   private View trackInfoView;
   /**
    * Track-info text is kept in fields rather than only in the view, so onSaveInstanceState can
    * store it and onCreate can restore it after recreation. A null or empty value hides that
    * section of the dialog.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched. It is set when the info entry is chosen, cleared when the
    * result arrives or the fetch is cancelled, and saved as a parcelable, so a fetch under way
    * counts as pending after recreation.
    */
   AudioItem gettingTrackInfoItem;

   /**
    * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
    * can cancel it.
    */
   TrackInfoTask trackInfoTask;

   /**
    * URI of the last live stream whose metadata came back empty. The field is volatile, so a write
    * made on one thread is seen by others. isNewBadHtml compares against it so that stream is not
    * fetched again.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays mark the playlist as expandable. The list then comes through
    * the playlist manager, is saved in onStop and is reloaded in onRestart.
    */
   private boolean playlistExpandable;
   private boolean needsInitialLoad;
   /**
    * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
    */
   private boolean retainedInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshMenuItem;
   /**
    * Records a refresh spin asked for before the refresh menu item existed; onCreateOptionsMenu
    * replays it once the item is found. It is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
    * saved across recreation.
    */
   private boolean needRefreshAction;
   boolean showingTrackInfo;

   /**
    * The list this screen shows. It may be a different object from the one the service plays;
    * isSamePlaylist decides whether the two count as the same list.
    */
   private Playlist playlist;
   private CacheConnectionHolder cacheSource;

   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;

   /**
    * Resource id of the app label that share text falls back to when no track text exists; -1
    * until onCreate looks it up.
    */
   int listeningSourceId = -1;
   /**
    * Request code (1 ringtone, 2 notification, 3 alarm) and row of a sound request that waits on a
    * permission screen. A value of -1 in either means nothing is pending; the dialogs and
    * permission results reset both to -1 when the flow ends or is declined.
    */
   private int pendingPermissionRequest = -1;
   private int pendingTrackIndex = -1;
   /**
    * Refreshed from the podcast preferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Tints for active and inactive controls. The near-white defaults last only until
    * applyToolbarColors derives them from the toolbar theme or from the swatch color.
    */
   private int activeColor = 0xDFFFFFFF;
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * serviceBound is set by the connection callback. serviceBinding covers the gap between
    * bindService and that callback, so onStart does not bind a second time and onStop still knows
    * to unbind.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private boolean ringtoneOptionEnabled = true;
   private boolean notificationOptionEnabled = true;
   private boolean alarmOptionEnabled = true;
   private boolean shareOptionEnabled = true;
   private boolean shareActionEnabled = true;
   private boolean blinkVisible = false;
   /**
    * Created with the activity, so the runnables posted to it run on the thread that created it;
    * dialog work is posted through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate.
    */
   private int lastRotation = -1;

   /**
    * Receives the AudioService once binding completes, refreshes the seek bar and reconciles the
    * two playlists. A service list that matches this screen's list replaces the local one, so both
    * share one object and its current index. An empty or missing service list receives this
    * screen's list. A service playing some other list is left as it is.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name,
                                           IBinder binder) {
         // The binder carries a reference to the service; the cast assumes the service hands out a
         // ServiceBinder.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         updateSeekBar();
         // A service that is already paused makes the elapsed time blink again after the screen
         // comes back.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // As at each place in this class that hands a list to the service, startIndex is
                  // reset to 0; autoplay is switched off as well.
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoplay(false);
            }

            // needsInitialLoad is set only on a fresh start. Whichever of this callback or
            // refreshList sees it first tries track 0, with the same check, and clears the flag,
            // so autoplay happens once.
            if (needsInitialLoad) {
               // Since && binds tighter than ||, the test reads: stopped, or paused while holding
               // a different list. Example: a service paused on another list gives true and track
               // 0 starts; a service paused on this same list gives false and nothing restarts.
               if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                  playTrackAt(0);
               }
               needsInitialLoad = false;
            }
         }

         // The indicators are drawn from the stored preferences, not from the service, after each
         // connect.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Keeps the cache service while bound and asks it for this screen's cache data file. cacheBound
    * mirrors the connection, and a disconnect also drops cacheSource.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name,
                                           IBinder binder) {
         ServiceBinder serviceBinder = (ServiceBinder)binder;
         cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
         cacheBound = true;
         cacheService.requestFile("Audio286211_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheSource = null;
      }
   };

   // Toggles the elapsed time display while playback is paused.
   private BlinkController statusBlinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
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

   /**
    * While the service plays, this runnable reposts itself every second to move the seek bar and
    * the elapsed time. It stops rescheduling as soon as the service is not playing, and
    * updateSeekBar starts it again. A position of -1 means unknown, and the elapsed text then
    * shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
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

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   /**
    * Builds the now-playing line. With title "T", artist "A", album "B" and year "Y" the inner
    * text is "T (A, B, Y)". With only album and year it is "T (B, Y)"; with no extras, just "T".
    * URL items get their URI appended after a space. Without a title the URI alone is used. The
    * result is passed through listening_to, except that a null item, or one with neither, gives
    * an empty string.
    */
   private String getNowPlayingText(AudioItem item) {
      String nowPlaying = "";

      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            nowPlaying = title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
               nowPlaying += " (";
               if (hasArtist) {
                  nowPlaying += artist;
                  if (hasAlbum) {
                     nowPlaying += ", ";
                     nowPlaying += album;
                  }
                  if (hasYear) {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               } else if (hasAlbum) {
                  nowPlaying += album;
                  if (hasYear) {
                     nowPlaying += ", ";
                     nowPlaying += year;
                  }
               } else if (hasYear) {
                  nowPlaying += year;
               }

               nowPlaying += ")";
            }

            if (item.showsUrl()) {
               if (nowPlaying.length() > 0) {
                  nowPlaying += " ";
               }

               nowPlaying += item.uri;
            }
         } else {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }

      return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
   }

   /**
    * Negative positions are ignored; any other row is played through playTrackAt.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         playTrackAt(position);
         getEventName();
         getActivityTitleForAnalytics();
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON list, with maxAge in milliseconds as
    * the age limit. The answer comes back as a broadcast: PLAYLIST_LOADED swaps in the list, and
    * PLAYLIST_NOT_LOADED starts an expansion instead.
    */
   private void loadPlaylistFromFile(long maxAge) {
      Intent intent = new Intent(
         "com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.LOAD", null,
         this, Audio286211_PlaylistManager.class);
      intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
         "Audio286211_playlist.json");
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);
      startService(intent);
   }

   /**
    * True only for a non-null URI that differs from lastBadHtml. Example: with lastBadHtml "u1",
    * the URI "u2" gives true and "u1" gives false; a null URI gives false whatever lastBadHtml
    * holds.
    */
   private boolean isNewBadHtml(String uri) {
      boolean newBadHtml = false;
      if (uri != null && !uri.equals(this.lastBadHtml)) {
         newBadHtml = true;
      }

      return newBadHtml;
   }

   /**
    * Needs a bound cache service and a non-empty URI. It then checks that the local path the cache
    * maps the URI to exists on disk.
    */
   private boolean isCachedFileAvailable(String uri) {
      return this.cacheService != null && uri != null && uri.length() > 0
         && new File(this.cacheService.getLocalPath(uri)).exists();
   }

   /**
    * Finishes a live-stream info fetch. The task and item are cleared at once, then the dialog
    * work is posted to the handler, so it runs on the handler's thread. A null or empty metadata
    * result shows only the title and the description.
    */
   void showTrackInfoDialog(final AudioItem item,
                                    final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.gettingTrackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(PROGRESS_DIALOG);
               // This is an identity comparison, so only null or the shared empty() object counts
               // as no data.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  String lineSep = System.getProperty("line.separator");
                  // Example: item title "Radio One" with song title "Song A" gives "Radio One", a
                  // blank line, then "Song A". An empty song title leaves just "Radio One".
                  if (metadata.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSep
                        + lineSep + metadata.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }

                  // A nonzero online value is shown as online.
                  String onlineText = metadata.online != 0
                     ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline);
                  String currentListenersText = getString(
                     R.string.metadata_current_listeners, metadata.currentListeners,
                     metadata.uniqueListeners);
                  String peakText = getString(
                     R.string.metadata_peak_listeners, metadata.peakListeners);
                  String maxListenersText = getString(
                     R.string.metadata_max_listeners, metadata.maxListeners);
                  String bitrateText = getString(
                     R.string.metadata_bitrate, metadata.bitrate);
                  // Five lines, each built from a format string: online status, current and unique
                  // listeners, peak, maximum and bitrate.
                  trackInfoShoutcast =
                     onlineText
                        + lineSep
                        + currentListenersText
                        + lineSep
                        + peakText
                        + lineSep
                        + maxListenersText
                        + lineSep
                        + bitrateText;
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Live streams give no artist, album or year here, so those sections stay hidden,
               // and the scroll resets to the top. showingTrackInfo must be true before
               // showDialog, because onPrepareDialog fills the views only while it is set.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               // A live URL that gave no figures is not fetched again.
               if (isNewBadHtml(item.uri) && (metadata == null || metadata == TrackMetadata.empty())) {
                  lastBadHtml = item.uri;
               }
            }
         });
      }

   }

   // Steps of the track-info flow for the helper classes; the inline flows above do the same.
   void clearTrackInfoFields() {
      trackInfoTask = null;
      gettingTrackInfoItem = null;
   }

   void updateTrackInfoViews() {
      trackInfoScrollY = 0;
   }

   // onPrepareDialog fills the dialog on showDialog, so nothing is laid out here.
   void refreshTrackInfoLayout() {
   }

   /**
    * The menu group id names the action and the item id carries the row position;
    * onContextItemSelected reads both back. Groups 1 to 4 and 6 are added here. An invalid
    * position leaves the menu empty. A row whose item is null gets a generic header and the sound
    * and share entries, but no track-info entry.
    */
   @Override
   public final void onTrackContextMenu(ContextMenu contextMenu,
                                      int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.itemAt(position);
         if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE,
               R.string.audio_context_menu_track_info);
         } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs a phone radio, because setRingtoneForItem refuses
         // ringtones on devices without one.
         if (this.ringtoneOptionEnabled && this.hasCellularRadio()) {
            contextMenu.add(1, position, Menu.NONE,
               R.string.audio_context_menu_ringtone);
         }

         if (this.notificationOptionEnabled) {
            contextMenu.add(2, position, Menu.NONE,
               R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmOptionEnabled) {
            contextMenu.add(3, position, Menu.NONE,
               R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareOptionEnabled) {
            contextMenu.add(4, position, Menu.NONE,
               R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Picks the icon and tint from the mode. SHUFFLE changes only the tint and keeps whatever
    * drawable the button already holds.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton button = (ImageButton)this.findViewById(
         R.id.indicator_shuffle);
      if (button != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               button.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies the mode to this screen's list and to the service's list, redraws the indicator,
    * stores the mode name under PLAYLIST_MODE and shows the toast when one is given. Menu paths
    * pass null, which means no toast.
    */
   private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist = null;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // When the service list already has the order of this screen's freshly shuffled list,
            // for example because both are the same object, it is not shuffled a second time. With
            // no local list, the service list is shuffled.
            boolean playlistChanged = true;
            if (this.playlist != null) {
               playlistChanged = !servicePlaylist.hasSameOrder(this.playlist);
            }
            if (playlistChanged) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(shuffleMode);
      SharedPreferences sp = this.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so loadShuffleMode sees the new value right after this
            // call.
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * Chooses the single-track icon for ONE_TRACK and the plain repeat icon otherwise. OFF and
    * unknown modes get the inactive tint; both repeat modes end with the active tint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView imageView = (ImageView)this.findViewById(
         R.id.indicator_repeat);
      if (imageView != null) {
         switch (repeatMode) {
            case OFF:
               imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(
                  this, R.attr.colorPrimary));
               imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(
                  this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Follows the same pattern as setPlaylistMode, for repeat: the service first, then the local
    * list, the indicator, the REPEAT_MODE preference and the optional toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toastMessage) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIndicator(repeatMode);
      SharedPreferences sp = this.getSharedPreferences(
         "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
      if (sp != null) {
         SharedPreferences.Editor editor = sp.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastMessage != null && toastMessage.length() > 0) {
         this.showToast(toastMessage);
      }

   }

   /**
    * One Toast is kept and only its text is replaced, so quick repeated taps update a single
    * message rather than queueing several.
    */
   private void showToast(String toastMessage) {
      if (toastMessage != null && toastMessage.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(toastMessage);
            this.toast.show();
         }
      }

   }

   /**
    * Below Android 6.0 (API 23), write-settings access comes with the install, so this returns
    * true.
    */
   private boolean canWriteSettings() {
      boolean hasPermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasPermission = Settings.System.canWrite(this);
      }

      return hasPermission;
   }

   /**
    * First step of the sound flow when the app may not change system settings. It stores the
    * request and row, then asks the user. OK opens the system settings screen for this package
    * with request code 50, and onActivityResult continues from there. Cancel, any other button or
    * dismissing the dialog clears the pending pair.
    */
   private void ensureWriteSettingsAndSetRingtone(int requestCode,
                                                  int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(
         this.getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(
                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                     intent.setData(Uri.parse(
                        "package:com.RaldeTia.musikdjgoyangnasipadang"));
                     startActivityForResult(intent, 50);
                     break;
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
               }

            }
         }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   /**
    * Second step, which needs write access to external storage. If that is granted, the sound is
    * set at once and the pending pair cleared. If Android asks for an explanation, a dialog leads
    * to the permission request; otherwise the request is made directly. Both requests reuse
    * request code 1 to 3, which onRequestPermissionsResult maps back to a sound type.
    */
   private void ensureStorageAndSetRingtone(final int requestCode,
                                            final int trackIndex) {
      this.pendingPermissionRequest = requestCode;
      this.pendingTrackIndex = trackIndex;
      int permissionResult = ContextCompat.checkSelfPermission(this,
         "android.permission.WRITE_EXTERNAL_STORAGE");
      if (permissionResult == PackageManager.PERMISSION_GRANTED) {
         switch (requestCode) {
            case 1:
               this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               // Request code 3 maps to TYPE_ALARM, which is 4; there is no type 3.
               this.setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
         }

         this.pendingPermissionRequest = -1;
         this.pendingTrackIndex = -1;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
         "android.permission.WRITE_EXTERNAL_STORAGE")) {
         this.showConfirmDialog(
            this.getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog,
                                         int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                     case DialogInterface.BUTTON_POSITIVE:
                        // pendingPermissionRequest still holds requestCode here, since it was
                        // stored before the dialog opened.
                        ActivityCompat.requestPermissions(Audio286211.this,
                           new String[]{
                              "android.permission.WRITE_EXTERNAL_STORAGE"},
                           pendingPermissionRequest);
                        break;
                     default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
      } else {
         ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            requestCode);
      }
   }

   /**
    * One listener serves both buttons; it tells them apart by the which argument, BUTTON_POSITIVE
    * or BUTTON_NEGATIVE.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, onClickListener)
         .setNegativeButton(android.R.string.cancel, onClickListener)
         .setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * Label for a RingtoneManager type, used in error toasts. Any other type throws
    * IllegalArgumentException, so callers pass only RINGTONE, NOTIFICATION or ALARM.
    */
   private String getTypeLabel(int ringtoneType) {
      String typeLabel;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            typeLabel = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            typeLabel = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException(
               "Invalid type: " + ringtoneType);
      }

      return typeLabel;
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the row holds an item,
    * the item is not a live stream and, for a ringtone, that the device has a phone radio. The
    * first failed check shows a long toast. When all pass, SetRingtoneService receives the item,
    * the playlist folder and the type, and its broadcasts reach SetRingtoneReceiver.
    */
   private void setRingtoneForItem(int trackIndex, int ringtoneType) {
      String storageState = Environment.getExternalStorageState();
      String toastText;
      if (Environment.MEDIA_MOUNTED.equals(storageState)) {
         if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.itemAt(trackIndex);
            }

            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(this,
                     this.getString(R.string.unable_to_set_live_stream,
                        this.getTypeLabel(ringtoneType)),
                     Toast.LENGTH_LONG).show();
               } else if (!this.hasCellularRadio()
                  && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  toastText = this.getString(
                     R.string.unable_to_set_ringtone_on_wifi);
                  Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
               } else {
                  Intent intent = new Intent(this,
                     SetRingtoneService.class);
                  intent.putExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM",
                     item);
                  intent.putExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER",
                     this.playlist.folder);
                  intent.putExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE",
                     ringtoneType);
                  this.startService(intent);
               }
            } else {
               toastText = this.getString(R.string.error_could_not_get_selected_item);
               Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            }
         } else {
            toastText = this.getString(R.string.error_no_playlist);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
         }
      } else {
         toastText = this.getString(
            R.string.unable_to_set_no_external_storage,
            this.getTypeLabel(ringtoneType));
         Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Defaults to true when no TelephonyManager is available, so the ringtone option stays offered.
    */
   private boolean hasCellularRadio() {
      boolean hasCellularRadio = true;
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(
         Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
         hasCellularRadio =
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }

      return hasCellularRadio;
   }

   /**
    * Looks the view up once and keeps it for later calls; if the layout lacks the view, nothing is
    * shown.
    */
   private void setCurrentTimeText(String positionText) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(
            R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(positionText);
      }

   }

   private void setTotalTimeText(String durationText) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(durationText);
      }

   }

   /**
    * The text is stored even when the view is missing, so onSaveInstanceState keeps it.
    * playTrackAt and onStop set trackTitleView to null, which makes the next updateSeekBar run set
    * the now-playing text again.
    */
   private void setStatusText(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   /**
    * The pause button shows only when playing is true and the service holds this screen's list;
    * otherwise the play button shows. Example: while the service plays another screen's list, this
    * screen keeps its play button.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = playing && this.isPlayingCurrentPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(
            R.id.play);
      }

      if (this.playButton != null) {
         if (isPlaying) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(
            R.id.pause);
      }

      if (this.pauseButton != null) {
         if (isPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   private void startBlinking() {
      if (this.statusBlinker != null) {
         this.statusBlinker.start();
      }
   }

   /**
    * Acts only once the elapsed-time view is known, and makes the view visible so a stop does not
    * leave it hidden mid-blink.
    */
   private void stopBlinking() {
      if (this.statusBlinker != null && this.currentTimeView != null) {
         this.statusBlinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Zeroes the bar and the elapsed text; the Stopped state from the service uses this.
    */
   private void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   // Carries the service's current track and state over to a newly loaded playlist.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.init();
            // If the service's list is not this screen's list and does not match the new one
            // either, the method returns and the service keeps its list. Otherwise the service's
            // track is carried over: its current index is kept when the item there is the
            // service's current item; if not, that item is looked up in the new list, first by
            // object, then by URI. When the service holds this screen's list, no index is carried.
            if (!servicePlaylist.sameAs(this.playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.sameTrack(servicePlaylist.itemAt(index),
                  this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOf(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied onto the new list whenever the service has a
            // list and the early return was not taken.
            newPlaylist.playbackState = this.audioService.getState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.startIndex = 0;
      }
   }

   /**
    * Moves the cursor, then starts the service with the row index, but only when the adapter
    * returns an item and the service is known. The status view reference is dropped, so the next
    * updateSeekBar sets the now-playing text again. If the service is not bound yet, binding with
    * the play intent lets the connection callback refresh the seek bar; otherwise it is refreshed
    * here. recyclerView must already exist, as it does after onCreate.
    */
   private void playTrackAt(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      AudioItem item = null;
      if (adapter != null) {
         item = adapter.getItem(index);
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startIndex = 0;
         this.audioService.setAutoplay(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null,
            this, this.audioService.getClass());
         playIntent.putExtra(
            "com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX",
            index);
         this.startService(playIntent);
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Routes taps on the control buttons, matched by view id. Every action except previous, next,
    * shuffle and repeat needs a known service and does nothing without one.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         Intent serviceIntent;
         int id = view.getId();
         // The service is given this list first, then started with the list's current index, or 0
         // with no list, and player type 0.
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startIndex = 0;
               serviceIntent = new Intent(
                  this.audioService.getPlayAction(), null, this,
                  this.audioService.getClass());
               serviceIntent.putExtra(
                  "com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX",
                  this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra(
                  "com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE",
                  0);
               this.startService(serviceIntent);
               this.getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               serviceIntent = new Intent(
                  this.audioService.getPauseAction(), null, this,
                  this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               serviceIntent = new Intent(
                  this.audioService.getStopAction(), null, this,
                  this.audioService.getClass());
               this.startService(serviceIntent);
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(
                  this.audioService.getPreviousAction(), null, this,
                  this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               serviceIntent = new Intent(
                  this.audioService.getNextAction(), null, this,
                  this.audioService.getClass());
               this.startService(serviceIntent);
            } else if (this.playlist != null) {
               this.playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Toggles from the stored mode: SEQUENTIAL turns shuffle on, any other mode turns it
            // off, each with a toast.
            Playlist.ShuffleMode mode = this.loadShuffleMode();
            String toastText;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               toastText = this.getString(
                  R.string.audio_shuffle_is_on);
               this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  toastText);
            } else {
               toastText = this.getString(
                  R.string.audio_shuffle_is_off);
               this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  toastText);
            }
         } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = this.loadRepeatMode();
            String toastText;
            switch (mode) {
               case OFF:
                  toastText = this.getString(
                     R.string.repeating_current_song);
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     toastText);
                  break;
               case ONE_TRACK:
                  toastText = this.getString(
                     R.string.repeating_all_songs);
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     toastText);
                  break;
               case ALL_TRACKS:
                  toastText = this.getString(
                     R.string.repeat_is_off);
                  this.setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                  break;
               default:
                  break;
            }
         }
      }

   }

   /**
    * The item id is the row position set when the menu was built, and the group picks the action.
    * An id of -1 or an unknown group goes to the superclass. Each listed group reports the choice
    * as handled, even when its guard stops it from acting.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean handled;
      int index = menuItem.getItemId();
      if (index != -1) {
         switch (menuItem.getGroupId()) {
            // Groups 1 to 3 set the ringtone, notification and alarm sounds. The write-settings
            // check comes first, then storage access, and the group number travels on as the
            // permission request code.
            case 1:
               if (this.ringtoneOptionEnabled) {
                  if (this.canWriteSettings()) {
                     this.ensureStorageAndSetRingtone(1, index);
                  } else {
                     this.ensureWriteSettingsAndSetRingtone(1, index);
                  }
               }
               break;
            case 2:
               if (this.notificationOptionEnabled) {
                  if (this.canWriteSettings()) {
                     this.ensureStorageAndSetRingtone(2, index);
                  } else {
                     this.ensureWriteSettingsAndSetRingtone(2, index);
                  }
               }
               break;
            case 3:
               if (this.alarmOptionEnabled) {
                  if (this.canWriteSettings()) {
                     this.ensureStorageAndSetRingtone(3, index);
                  } else {
                     this.ensureWriteSettingsAndSetRingtone(3, index);
                  }
               }
               break;
            // Share uses the now-playing text of the chosen row, or "listening to" with the app
            // label when the row gives none.
            case 4:
               if (this.shareOptionEnabled) {
                  Intent intent = null;
                  if (this.playlist != null) {
                     AudioItem item = this.playlist.itemAt(index);
                     if (item != null) {
                        String nowPlaying = this.getNowPlayingText(item);
                        if (nowPlaying.length() == 0) {
                           nowPlaying = this.getString(
                              R.string.listening_to,
                              AppLabelHelper.getAppLabel(this, this.listeningSourceId));
                        }

                        intent
                           = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT",
                           nowPlaying);
                     } else {
                        String toastText
                           = this.getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     String toastText = this.getString(R.string.error_no_playlist);
                     Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            // Track info stores the item and shows the progress dialog; onPrepareDialog then
            // starts the fetch that suits the item.
            case 6:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.itemAt(index);
                  if (item != null) {
                     item.source.isLive();
                     this.gettingTrackInfoItem = item;
                     this.showDialog(PROGRESS_DIALOG);
                  }
               }
               break;
            // Group 11 downloads and plays (autoplay true) and group 12 only queues (autoplay
            // false). Both need a cacheable, non-live item, and go either straight to the bound
            // cache service or, when it is not bound, through a DOWNLOAD start intent.
            case 11:
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.itemAt(index);
                  if (item != null && item.isCacheable()
                     && !item.source.isLive()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri,
                           false, true);
                     } else {
                        Intent downloadIntent = new Intent(
                           "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                        downloadIntent.putExtra(
                           "com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI",
                           item.uri);
                        downloadIntent.putExtra(
                           "com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY",
                           true);
                        this.startService(downloadIntent);
                     }

                     this.getEventName();
                     this.getActivityTitleForAnalytics();
                  }
               }
               break;
            case 12:
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.itemAt(index);
                  if (item != null && item.isCacheable()
                     && !item.source.isLive()) {
                     if (this.cacheService != null) {
                        this.cacheService.download(item.uri,
                           false, false);
                     } else {
                        Intent queueIntent = new Intent(
                           "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                        queueIntent.putExtra(
                           "com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI",
                           item.uri);
                        queueIntent.putExtra(
                           "com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY",
                           false);
                        this.startService(queueIntent);
                     }
                  }
               }
               break;
            // Cancelling a download needs the bound cache service; without it this choice does
            // nothing.
            case 13:
               if (this.playlist != null && this.cacheService != null) {
                  final AudioItem item = this.playlist.itemAt(index);
                  if (item != null) {
                     this.cacheService.cancelDownload(item.uri);
                  }
               }
               break;
            // Groups 14 and 15 both play the row.
            case 14:
               this.playTrackAt(index);
               this.getEventName();
               this.getActivityTitleForAnalytics();
               break;
            case 15:
               this.playTrackAt(index);
               this.getEventName();
               this.getActivityTitleForAnalytics();
               break;
            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16:
               if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoplay(false);
                  Intent pauseIntent = new Intent(
                     this.audioService.getPauseAction(), null,
                     this, this.audioService.getClass());
                  this.startService(pauseIntent);
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null
                  && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                  && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startIndex = 0;
                  this.audioService.setAutoplay(false);
                  Intent stopIntent = new Intent(
                     this.audioService.getStopAction(), null,
                     this, this.audioService.getClass());
                  this.startService(stopIntent);
               }
               break;
            // Restarts a track from the beginning. For the service's current track it seeks to 0
            // and also resets the cache position; for another row it resets only the cache
            // position, which needs the cache service. The rows are redrawn when either happened.
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean listChanged;
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                     && this.playlist.isCurrentIndex(index)) {
                     this.audioService.startIndex = 0;
                     this.audioService.setAutoplay(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setIndex(this.playlist.getUri(index), 0);
                     }
                     listChanged = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setIndex(this.playlist.getUri(index), 0);
                     listChanged = true;
                  } else {
                     listChanged = false;
                  }

                  if (listChanged) {
                     RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Deletes the cached copy, either directly through the bound service or by a DELETE
            // start intent.
            case 19:
               if (this.playlist != null) {
                  final AudioItem item = this.playlist.itemAt(index);
                  if (item != null) {
                     if (this.cacheService != null) {
                        this.cacheService.deleteCache(item.uri);
                     } else {
                        Intent deleteIntent = new Intent(
                           "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE",
                           null, this.getApplicationContext(),
                           AudioCacheService.class);
                        deleteIntent.putExtra(
                           "com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI",
                           item.uri);
                        this.startService(deleteIntent);
                     }
                  }
               }
               break;
            default:
               return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * If the refresh item does not exist yet, the spin is deferred through startProgressWhenReady
    * and started later from onCreateOptionsMenu.
    */
   private void startRefreshSpin() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.expandActionView(this.refreshMenuItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Also drops any deferred spin.
    */
   private void stopRefreshSpin() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(this.refreshMenuItem);
      }

      this.startProgressWhenReady = false;
   }

   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * The list is placed in the manager's static holder before the SAVE request naming the JSON
    * file is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent(
         "com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.SAVE", null, this,
         Audio286211_PlaylistManager.class);
      intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
         "Audio286211_playlist.json");
      Audio286211_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its list. It then scrolls to the
    * row that savePlaybackState stored under listIndex, or 0 when none was stored. recyclerView
    * must exist, as it does after onCreate.
    */
   private void refreshList() {
      if (this.recyclerView != null) {
         AudioListAdapter adapter;
         if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this,
               this.playlist,
               R.layout.audio_list_row_audio286211);
            this.recyclerView.setAdapter(adapter);
         } else {
            adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
         if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
            boolean isPlayingThisList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisList) {
               this.playTrackAt(0);
            }

            this.needsInitialLoad = false;
         }
      }

   }

   /**
    * Finds the seek bar again on every call, as onStop drops it. With the service holding this
    * list the bar is enabled; once the track is prepared, the maximum, the position and both times
    * come from the service, and the once-a-second updater starts if it plays. An unprepared track
    * shows 0. Otherwise the bar is disabled. The status line is set only when its view reference
    * was dropped.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               int duration = this.audioService.getDuration();
               this.seekBar.setMax(duration);
               if (this.trackTitleView == null) {
                  this.setStatusText(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormatter.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this list; the elapsed text
            // follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar,
                                                   int progress,
                                                   boolean fromTouch) {
                  if (fromTouch && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(
               this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * True whenever the service holds a list matching this one, whether it is playing, paused or
    * stopped.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null
         && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Seeds the manager's holder with a list built from the path and the stored modes, then asks
    * the manager to expand it from the track resource arrays and save the result to the JSON file.
    * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent(
         "com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.action.EXPAND", null,
         this.getApplicationContext(),
         Audio286211_PlaylistManager.class);
      Playlist.PlaylistBuilder builder
         = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio286211/playlist_772165_417767_286211";
      builder.origin =
         Playlist.PlaylistOrigin.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.ownerClassName
         = this.getClass().getName();
      Audio286211_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio286211_track_files);
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio286211_track_titles);
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio286211_track_descriptions);
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio286211_track_types);
      intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME",
         "Audio286211_playlist.json");
      intent.putExtra(
         "com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      this.startService(intent);
      this.startRefreshSpin();
   }

   /**
    * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
    * list's playback state and current track. refreshList scrolls back to listIndex.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPosition == -1) {
            firstPosition = 0;
         }

         SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
         if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPosition);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * valueOf never returns null, so the fallback chain below runs only when no preferences object
    * came back; a missing key gives SEQUENTIAL. A stored name that is not a ShuffleMode makes
    * valueOf throw IllegalArgumentException.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences sp = this.getSharedPreferences(
         "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
      if (sp != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(
            sp.getString("PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Works like loadShuffleMode for the REPEAT_MODE key, with OFF as the default.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences sp = this.getSharedPreferences(
         "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", MODE_PRIVATE);
      if (sp != null) {
         repeatMode = Playlist.RepeatMode.valueOf(
            sp.getString("REPEAT_MODE",
               Playlist.RepeatMode.OFF.name()));
      }

      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * A color of -1 means the active color comes from the toolbar theme; any other value is used as
    * it is. The inactive color starts equal to the active one and is derived from the theme when
    * there is one. Transport buttons and time texts get the active color; shuffle and repeat get
    * the inactive one until their own updates recolor them.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int toolbarThemeResId
            = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            this.activeColor = ThemeUtils.getActiveColor(
               ThemeUtils.themeFor(this, toolbarThemeResId));
         }
      } else {
         this.activeColor = color;
      }

      this.inactiveColor = this.activeColor;
      int toolbarThemeResId
         = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(
            ThemeUtils.themeFor(this, toolbarThemeResId), this.activeColor);
      }

      ImageView controlButton = (ImageView)this.findViewById(R.id.play);
      if (controlButton != null) {
         controlButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.pause);
      if (controlButton != null) {
         controlButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }

      controlButton = (ImageView)this.findViewById(R.id.prev);
      if (controlButton != null) {
         controlButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.next);
      if (controlButton != null) {
         controlButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (controlButton != null) {
         controlButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      controlButton = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (controlButton != null) {
         controlButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio286211_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 comes from the write-settings screen. The permission is checked again rather than
    * read from resultCode; when it is granted and a request is still pending, the flow moves on to
    * the storage step, and when it is refused the pending pair is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode,
                                   Intent resultIntent) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionRequest != -1
               && this.pendingTrackIndex != -1) {
               this.ensureStorageAndSetRingtone(this.pendingPermissionRequest,
                  this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, resultIntent);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Inflates the controls, wires the buttons, sets up the list and restores the saved dialog and
    * refresh state, then gets the playlist. If the manager is idle, an expandable list is loaded
    * from the JSON file and any other list is built at once from resources. If the manager is
    * busy, its current list is shown and the spinner resumes during an expansion.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio286211_activity_title);
      ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // With View.NO_ID the inflated root keeps the ID declared in music_controls.
         musicControlsStub.setInflatedId(View.NO_ID);
         if (musicControlsStub.inflate() == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      if (playButton == null) {
         playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      this.recyclerView = (RecyclerView)this.findViewById(
         R.id.recycler);
      // The layout must contain the recycler view, since it is used here and in later calls
      // without a null check.
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Looked up only while still -1, so a value set earlier is kept.
      if (this.listeningSourceId == -1) {
         this.listeningSourceId = AppLabelHelper.getAppLabelId(this);
      }

      // A fetch under way or an open info dialog before recreation counts as pending; either one
      // gives the file load below a max age of 0.
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoPending = this.gettingTrackInfoItem != null ? true : this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setStatusText(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      // Only a fresh start, not a recreation, may autoplay track 0.
      this.needsInitialLoad = savedInstanceState == null;
      if (!Audio286211_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio286211_track_types, R.array.Audio286211_track_files);
         if (this.playlistExpandable) {
            // An expandable list gets the refresh action in the options menu.
            this.needRefreshAction = true;
            // The file may be up to one day old; 0 is passed while the track info dialog is shown
            // or pending.
            long maxAge = !this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
            this.loadPlaylistFromFile(maxAge);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio286211/playlist_772165_417767_286211";
            Playlist.PlaylistBuilder loaded = builder.fromResources(this,
               R.array.Audio286211_track_files,
               R.array.Audio286211_track_titles,
               R.array.Audio286211_track_descriptions,
               R.array.Audio286211_track_types);

            loaded.origin = Playlist.PlaylistOrigin.AUTOMATIC;
            loaded.shuffleMode = this.loadShuffleMode();
            loaded.repeatMode = this.loadRepeatMode();
            loaded.ownerClassName = this.getClass().getName();
            this.playlist = loaded.build();
            this.refreshList();
         }
      } else {
         if (savedInstanceState == null) {
            // After a recreation these flags came from the bundle; a fresh start reads them from
            // the resource arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286211_track_types,
                  R.array.Audio286211_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // The list the manager already holds shows until its broadcast brings the new one.
         this.playlist = Audio286211_PlaylistManager.getCurrentPlaylist();
         if (this.playlist != null) {
            this.refreshList();
         }

         if (Audio286211_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpin();
         }
      }

      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout contentAdLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
      AdManager.attach(this, contentAdLayout);
      WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         this.lastRotation = display.getRotation();
      }

      // Theme colors are applied first; onToolbarSwatchReady may apply swatch colors later.
      this.applyToolbarColors(-1);
   }

   /**
    * Creates the managed dialogs. The track-info view is inflated here and kept for
    * onPrepareDialog and onSaveInstanceState; closing it by OK or by cancelling clears
    * showingTrackInfo, which onSaveInstanceState stores. Cancelling the progress dialog cancels
    * the running fetch and removes the dialog, so the next show builds it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case TRACK_INFO_DIALOG:
            this.trackInfoView = LayoutInflater.from(this)
               .inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setView(this.trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                     showingTrackInfo = false;
                  }
               }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               }).create();
            break;
         case PROGRESS_DIALOG:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(PROGRESS_DIALOG);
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

   /**
    * Shows share as an always-visible action, or removes it when sharing is off. The refresh item
    * is kept only when needRefreshAction is set, and any deferred spin starts now; otherwise the
    * item is removed and forgotten.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareActionEnabled) {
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

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshSpin();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The blinking ticks hold this screen, so they end with it.
      this.statusBlinker.stop();
      // A running info fetch is cancelled, and the item and service references are dropped.
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.gettingTrackInfoItem = null;
      this.audioService = null;
   }

   /**
    * Handles options: refresh saves the scroll position and expands the list again, repeat choices
    * need a playlist, stop sends the stop action, and shuffle choices apply the mode but still
    * pass the item on to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch (menuItem.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            this.getEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }
            handled = false;
            break;
         case R.id.share:
            // Share text comes from the service when its track is prepared, with the URI added for
            // items that show it; failing that, from this list's current row; failing both, it is
            // "listening to" with the app label. The no_track placeholder is not shared.
            String shareText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               if (nowPlaying != null && nowPlaying.length() > 0
                  && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = this.audioService.getCurrentItem();
               if (currentItem != null && currentItem.showsUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }

                  shareText += currentItem.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
               shareText = this.getString(R.string.listening_to,
                  AppLabelHelper.getAppLabel(this, this.listeningSourceId));
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null,
                  this, this.audioService.getClass()));
            }
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * The scroll position and playback state go to preferences each time the screen leaves the
    * foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainedInstance = false;
   }

   /**
    * Shows heading, divider and text for a non-empty value, and hides all three for null or empty.
    */
   private void setSectionVisibility(View heading, View line, TextView text, String value) {
      if (value != null && value.length() > 0) {
         if (heading != null) {
            heading.setVisibility(View.VISIBLE);
         }

         if (line != null) {
            line.setVisibility(View.VISIBLE);
         }

         if (text != null) {
            text.setText(value);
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
   }

   /**
    * For the info dialog, fills the title, artist, album, year, stream figures and description
    * from the stored fields, with a placeholder title when empty, and restores the scroll offset
    * after layout. For the progress dialog, starts the fetch for gettingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == TRACK_INFO_DIALOG) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            this.setSectionVisibility(
               this.trackInfoView.findViewById(R.id.artist_heading),
               this.trackInfoView.findViewById(R.id.artist_line),
               (TextView)this.trackInfoView.findViewById(R.id.artist_text),
               this.trackInfoArtist);
            this.setSectionVisibility(
               this.trackInfoView.findViewById(R.id.album_heading),
               this.trackInfoView.findViewById(R.id.album_line),
               (TextView)this.trackInfoView.findViewById(R.id.album_text),
               this.trackInfoAlbum);
            this.setSectionVisibility(
               this.trackInfoView.findViewById(R.id.year_heading),
               this.trackInfoView.findViewById(R.id.year_line),
               (TextView)this.trackInfoView.findViewById(R.id.year_text),
               this.trackInfoYear);
            this.setSectionVisibility(
               this.trackInfoView.findViewById(R.id.shoutcast_heading),
               this.trackInfoView.findViewById(R.id.shoutcast_line),
               (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text),
               this.trackInfoShoutcast);

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            this.setSectionVisibility(descriptionHeading, descriptionLine, descriptionText,
               this.trackInfoDescription);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0
               && descriptionText != null) {
               final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
               if (scrollView != null) {
                  // Posted so the scroll runs after the view has been laid out.
                  scrollView.post(new Runnable() {
                     @Override
                     public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                     }
                  });
               }
            }
         }
      } else if (id == PROGRESS_DIALOG) {
         // Live items get stream metadata unless their URI is the last one that gave none, in
         // which case the empty-data dialog shows at once. Other items get their tags read: assets
         // through AssetInfoTask, anything else by URI through StreamInfoTask. With no item, the
         // dialog is removed by a posted call, outside this callback.
         final AudioItem item = this.gettingTrackInfoItem;
         if (item != null) {
            if (item.source.isLive()) {
               if (this.isNewBadHtml(item.uri)) {
                  this.gettingTrackInfoItem = item;
                  MetadataFetchTask shoutcastTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                     @Override
                     public void onMetadataReady(TrackMetadata metadata) {
                        showTrackInfoDialog(item, metadata);
                     }
                  });
                  this.trackInfoTask = shoutcastTask;
                  shoutcastTask.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfoDialog(item, TrackMetadata.empty());
               }
            } else {
               this.gettingTrackInfoItem = item;
               TrackInfoTask.Callback tagsCallback = new TrackInfoTask.Callback() {
                  @Override
                  public void onTrackInfoReady(AudioItem info) {
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;
                     removeDialog(PROGRESS_DIALOG);
                     // The title comes from the tags when it is non-empty, else from the playlist.
                     // A null info gives empty artist, album and year.
                     trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                     trackInfoArtist = info != null ? info.artist : "";
                     trackInfoAlbum = info != null ? info.album : "";
                     trackInfoYear = info != null ? info.year : "";
                     trackInfoShoutcast = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;
                     showingTrackInfo = true;
                     showDialog(TRACK_INFO_DIALOG);
                  }
               };
               if (item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                  this.trackInfoTask = assetTask;
                  try {
                     String fileName = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null or
                     // empty folder gives "a.mp3".
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.gettingTrackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              showTrackInfoDialog(item, TrackMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  StreamInfoTask urlTask = new StreamInfoTask(tagsCallback);
                  this.trackInfoTask = urlTask;
                  urlTask.execute(new String[]{item.uri});
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(PROGRESS_DIALOG);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * is shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
               ? R.id.shuffle_mode_off
               : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int checkedId;
            switch (this.loadRepeatMode()) {
               case OFF:
                  checkedId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  checkedId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 match the sound types, and a grant sets the pending row's sound. The
    * pending pair is cleared afterwards whether the permission was granted or not.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setRingtoneForItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions,
               grantResults);
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Acts only for expandable lists: when the manager's last status is EXPANDED the list is
    * expanded again, and when it is SAVED the list is reloaded from a file up to a day old.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdManager.refresh();
         PlaylistManagerStatus status = Audio286211_PlaylistManager.readStatus(this);
         if (status == PlaylistManagerStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistManagerStatus.SAVED) {
            this.loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
         }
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
      // Set here and cleared again in onPause.
      this.retainedInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the keys that onCreate reads back. The info dialog's scroll offset is read from the
    * live view while the dialog shows; otherwise it is not written, and onCreate then defaults it
    * to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.gettingTrackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Reads the player type, binds to AudioService with a START intent unless it is already bound
    * or binding, and registers the three receivers, each one only if not already registered;
    * onStop reverses all of this. The seek bar is then refreshed from whatever service is known.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null, this,
            AudioService.class);
         intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
    * sync, unbinds, unregisters the receivers, drops the cached views so the next start finds them
    * again, and stops the spinner.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio286211_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinds when bound or still binding; both flags then allow a fresh bind in onStart.
      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpin();
   }

   /**
    * A background of -1 leaves the controls' background as it is. The text color goes to
    * applyToolbarColors, where -1 again means the theme color.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor,
                                       int textColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Registered in onStart for the ringtone service's set and error broadcasts.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action)) {
         }

      }
   }

   /**
    * Applies playlist manager results: loaded and expanded lists replace this screen's list, a
    * not-loaded result starts an expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is decided before the swap: the service takes the new list only if it has none
            // or holds the list this screen is about to replace.
            boolean updatePlaylist = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               updatePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            }

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist otherList = Audio286211_PlaylistManager.getCurrentPlaylist();
            if (otherList != null) {
               playlist = otherList;
               // The stored modes override whatever the loaded list carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               // The loaded list is saved again right away.
               savePlaylist();
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               updateSeekBar();
               if (audioService != null
                  && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no list could be loaded, the list is expanded from resources instead.
            expandPlaylist();
         } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updatePlaylist = false;
            if (audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();
               updatePlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
            }

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist otherList = Audio286211_PlaylistManager.getCurrentPlaylist();
            if (otherList != null) {
               playlist = otherList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               if (updatePlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The spinner stops whether or not a list arrived.
            stopRefreshSpin();
         } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.RaldeTia.musikdjgoyangnasipadang.Audio286211.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status extra names a PlaylistManagerStatus; only ERROR_EXPANDING leads to an
            // action.
            String statusString = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpin();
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
    * Ignores every broadcast unless the service holds this screen's list. State changes update the
    * buttons, the blinking and the seek bar, then redraw the rows; position changes move the bar;
    * text changes update the status line; errors show their message there.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist()) {
            if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action)) {
               String stateText = intent.getStringExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
               intent.getIntExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
               // valueOf throws IllegalArgumentException for a state name it does not know, and
               // NullPointerException when the extra is missing.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
               switch (state) {
                  case Preparing:
                     if (audioService != null) {
                        setStatusText(audioService.getNowPlayingText());
                     }

                     updatePlayPauseButtons(true);
                     stopBlinking();
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
                  case Stopped:
                     resetSeekBar();
                     updatePlayPauseButtons(false);
                     stopBlinking();
                     // Clears the title after a stop, unless it already shows the no-track text.
                     if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                     }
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

               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  int seekPosition = intent.getIntExtra(
                        "com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION",
                        0);
                  seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormatter.format(seekPosition));
               }
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra(
                     "com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track text. While the service is stopped, real text is
               // blanked if the line currently shows something other than the no-track text.
               if (nowPlayingText == null || nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                  && statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }

               setStatusText(nowPlayingText);
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  setStatusText(errorMessage);
               }
            }
         }
      }
   }

   /**
    * Background pass that reconciles cache records with the files on disk and with the service's
    * current track. activity must be set before execute. It returns whether any record changed;
    * onPostExecute then redraws the rows unless the task was cancelled, and onStop cancels it.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio286211 activity;

      @Override
      protected final Object doInBackground(Object[] objects) {
         boolean listChanged = false;
         if (this.activity.playlist != null && this.activity.cacheService != null) {
            boolean cachingEnabled = CachePolicy.isCachingEnabled();
            boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
               boolean isCurrentList = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               AudioItem playingItem;
               if (isCurrentList) {
                  playingItem = this.activity.audioService.getCurrentItem();
               } else {
                  playingItem = AudioItem.empty();
               }

               int count = this.activity.playlist.size();

               // Cancellation is checked before each row.
               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.itemAt(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean playingThisItem = item.isSameAs(playingItem);
                     if (this.activity.cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                        // A record marked cached is reset when caching is off or its file is gone.
                        if (cacheItem.cached && !(cachingEnabled && this.activity.isCachedFileAvailable(fromUri))) {
                           this.activity.cacheService.setDownloaded(fromUri, false);
                           listChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading when auto-download is on. Otherwise a
                        // PLAYING or STREAMING record that is not the service's current track is
                        // set to STOPPED.
                        if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.source.isLive()) {
                              this.activity.cacheService.download(item.uri, false, false);
                           }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !playingThisItem)) {
                           this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                           listChanged = true;
                        }
                     }

                     // While the service plays, its current track gets STREAMING or PLAYING,
                     // chosen by whether the service streams, and it gets PAUSED while paused. A
                     // stopped service leaves the record as it was.
                     if (isCurrentList && playingThisItem) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                              listChanged = true;
                           } else {
                              this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                              listChanged = true;
                           }
                        } else if (this.activity.audioService.isPaused()) {
                           this.activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                           listChanged = true;
                        }
                     }
                  }
               }
            } else {
               // Without the service, only the on-disk check runs.
               int count = this.activity.playlist.size();

               for (int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.activity.playlist.itemAt(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (this.activity.cacheService.containsItem(fromUri)
                        && this.activity.cacheService.getItem(fromUri).cached
                        && !(cachingEnabled && this.activity.isCachedFileAvailable(fromUri))) {
                        this.activity.cacheService.setDownloaded(fromUri, false);
                        listChanged = true;
                     }
                  }
               }
            }
         } else if (this.activity.playlist != null) {
         }

         return new Boolean(listChanged);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // doInBackground returns a Boolean, so this cast holds.
         Boolean listChanged = (Boolean)result;
         if (!this.isCancelled() && listChanged && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }

}
