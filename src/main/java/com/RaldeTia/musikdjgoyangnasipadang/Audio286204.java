/*
 * Runs an audio playlist screen that builds or loads a Playlist, binds to AudioService in onStart,
 * unbinds in onStop, and turns button taps, list taps and long-press menu choices into service
 * intents. Three receivers registered in onStart bring results back: service state and position
 * updates drive the seek bar, play and pause buttons and title; playlist manager broadcasts swap
 * in a loaded or expanded playlist; ringtone results arrive on the third. The playlist field and
 * the service's playlist are kept in step through syncServicePlaylist and onServiceConnected.
 * Repeat and shuffle modes live in shared preferences so they outlast playlist reloads. Long-press
 * actions for ringtones go through a write-settings step and a storage permission step, parked in
 * the pending fields between callbacks.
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
import android.content.res.AssetManager;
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
 * Audio player screen. It binds to the background audio service and allows
 * the user to step through the playlist, play, pause and stop the audio,
 * shuffle the playlist, or set the repeat mode. The user can long-press on a
 * track in the list to get more options (like setting the track as the phone
 * ringtone).
 */
public class Audio286204 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean debugEnabled = true;

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds the same
     * playlist as this screen. Updates that belong to another playlist are dropped, so a second
     * screen's playback never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every action, including ERROR, is ignored while the service plays another playlist.
            if ( isServicePlayingPlaylist() )
            {
                if ( "com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED".equals(action) )
                {
                    String stateName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.STATE");
                    intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);

                    // The STATE extra is a PlaybackState constant name. valueOf throws
                    // IllegalArgumentException for an unknown name and NullPointerException when
                    // the extra is missing, so the service must always send a valid name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch ( state )
                    {
                        // A new track is loading: show its title, switch to the pause button, end
                        // any pause blinking, and reset the position to zero before the first
                        // POSITION_CHANGED arrives.
                        case Preparing:
                        {
                            if ( audioService != null )
                            {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            // Stopping the blink can leave the time text INVISIBLE in the middle
                            // of a cycle, so it is made VISIBLE again explicitly after each stop.
                            if ( ( blinkController != null ) && ( currentTimeView != null ) )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                        case Playing:
                        {
                            // updateSeekBar reads duration and position from the service and
                            // starts the one-second updater, because it only schedules itself
                            // while the service reports playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ( ( blinkController != null ) && ( currentTimeView != null ) )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            // While paused, the blink controller toggles the current time text on
                            // each tick until a Preparing, Playing or Stopped state stops it.
                            if ( blinkController != null )
                            {
                                blinkController.start();
                            }
                        }
                        break;

                        case Stopped:
                        {
                            // onStop sets seekBar to null, so a broadcast after a restart looks
                            // the view up again here before resetting it.
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if ( seekBar != null )
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if ( ( blinkController != null ) && ( currentTimeView != null ) )
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it shows something other than the
                            // no-track text, so a "no track" message stays on screen after a stop.
                            if ( ( statusText != null ) && ( ! statusText.equals(getString(R.string.no_track)) ) )
                            {
                                setTrackTitleText("");
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    // Update the UI highlighting of the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter is redrawn for every state change so the highlighted row follows
                    // the service's current track.
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED".equals(action) )
                {
                    if ( seekBar != null )
                    {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration; a missing extra reads as 0 and
                        // shows "0:00".
                        int position = intent.getIntExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ( "com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
                {
                    String newTitle = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.NOW_PLAYING_TEXT");
                    // A null or empty text falls back to the no-track string. A real title is
                    // replaced by an empty string when the service is stopped and the current text
                    // is not already the no-track string, which matches what the Stopped case
                    // leaves on screen.
                    if ( ( newTitle == null ) || ( newTitle.length() == 0 ) )
                    {
                        newTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        if ( ( audioService != null ) && ( audioService.getState() == AudioService.PlaybackState.Stopped ) && ( statusText != null ) && ( ! statusText.equals(getString(R.string.no_track)) ) )
                        {
                            newTitle = "";
                        }
                    }

                    setTrackTitleText(newTitle);
                }
                else if ( "com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED".equals(action) )
                {
                }
                else if ( "com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR".equals(action) )
                {
                    // Error text takes the title's place; a null message leaves the current title
                    // unchanged.
                    String message = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.ERROR_MESSAGE");
                    if ( message != null )
                    {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action, so any broadcast delivered to an instance of it changes
     * nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Walks the playlist on a background thread and brings each track's entry in AudioCacheService
     * into line with the files on disk and the player's state. It returns whether any entry
     * changed so onPostExecute can redraw the list. Every read goes through the activity field,
     * and nothing happens unless both the playlist and the cache service are present.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object ... args)
        {
            // Set to true by any setDownloaded or setState call below, so the list redraws only
            // when a cache entry actually changed.
            boolean needRefresh = false;

            boolean cachingEnabled = false;
            boolean autoDownloadEnabled = false;

            if ( ( activity.playlist != null ) && ( activity.audioCacheService != null ) )
            {
                // The policy flags are read once per run, so a setting changed during the walk
                // takes effect on the next run.
                cachingEnabled = CachePolicy.isCachingEnabled();
                autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // isSamePlaylist decides whether the service's current item can be matched
                    // against this playlist at all.
                    boolean servicePlaysPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays another playlist.
                    // isCurrentItem is only used together with servicePlaysPlaylist, so
                    // its value does not matter then.
                    AudioItem currentItem = servicePlaysPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount; i++ )
                    {
                        // onStop calls cancel(true). The walk then stops between items and keeps
                        // any changes already made, and AsyncTask calls onCancelled instead of
                        // onPostExecute, so no redraw follows.
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.itemAt(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = false;

                            isCurrentItem = item.isSameAs(currentItem);

                            // Only URIs the cache already knows are reconciled; an unknown URI
                            // skips straight to the playback check below.
                            if ( activity.audioCacheService.containsItem(uri) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ( cacheItem.cached )
                                {
                                    // A cached flag is cleared when caching is now turned off or
                                    // the local file is gone, so the row stops showing a download
                                    // that cannot be played from disk.
                                    if ( ( ! cachingEnabled ) || ( ! isCachedFile(activity, uri) ) )
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item is handed to download. Live
                                // sources and items that are not cacheable stay QUEUED without a
                                // download request.
                                if ( ( autoDownloadEnabled ) && ( state == CacheItem.CacheState.QUEUED ) )
                                {
                                    if ( ( item.isCacheable() ) && ( ! item.source.isLive() ) )
                                    {
                                        // Queue the item for download
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ( ( state == CacheItem.CacheState.PLAYING ) || ( state == CacheItem.CacheState.STREAMING ) )
                                {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is stale and is reset to STOPPED.
                                    // After this loop only the current item can carry such a mark.
                                    if ( ( ! servicePlaysPlaylist ) || ( ! isCurrentItem ) )
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // This check sits outside the containsItem test, so the current item's
                            // state is written even when the cache had no entry for it. When the
                            // service is neither playing nor paused, the current item's mark is
                            // left as it was.
                            if ( ( servicePlaysPlaylist ) && ( isCurrentItem ) )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    // isStreaming picks STREAMING over PLAYING, so the row can
                                    // show whether audio comes from the network or from a local
                                    // copy.
                                    if ( activity.audioService.isStreaming() )
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        needRefresh = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        needRefresh = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded flags are checked;
                    // PLAYING, STREAMING and PAUSED marks are left alone because the current item
                    // cannot be known.
                    int itemCount = activity.playlist.size();
                    for ( int i = 0; i < itemCount; i++ )
                    {
                        if ( isCancelled() )
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.itemAt(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            if ( activity.audioCacheService.containsItem(uri) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if ( cacheItem.cached )
                                {
                                    if ( ( ! cachingEnabled ) || ( ! isCachedFile(activity, uri) ) )
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed as the AsyncTask Object result; onPostExecute casts it back to Boolean.
            return new Boolean(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean shouldRefresh = (Boolean) result;

            // The list is redrawn only when an entry changed, the task was not cancelled and the
            // list view exists.
            if ( ( ! this.isCancelled() ) && ( shouldRefresh ) && ( activity.recyclerView != null ) )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * The screen whose playlist, services and list view the task reads; the task keeps no
         * other state.
         */
        Audio286204 activity;
    }

    /**
     * Applies Audio286204_PlaylistManager results: a loaded or expanded playlist replaces the
     * screen's playlist, a failed load starts an expansion, and an expansion error hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                boolean servicePlaysPlaylist = false;
                // Decided against the playlist held before the swap below. A service with no
                // playlist counts as playing this one, so it is handed the loaded list too.
                if ( ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || ( audioService.getPlaylist().isSamePlaylist(playlist) ) ) )
                {
                    servicePlaysPlaylist = true;
                }

                // Preserve repeat and shuffle state by applying current modes, not preserving playlist modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager returns its playlist through a static slot, not the intent; a null
                // result leaves the current playlist and views untouched.
                Playlist loadedPlaylist = Audio286204_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    // The current modes are written onto the loaded list so the values from
                    // preferences, not the ones stored in the file, stay in force.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field already points at the loaded list, so syncServicePlaylist compares
                    // the service's list with it and copies the service's current index and
                    // playback state before the adapter draws it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list, now carrying the current modes, back through the
                    // manager's save action.
                    savePlaylistToFile();

                    if ( servicePlaysPlaylist )
                    {
                        // When the service held the old list, it is pointed at the new one, with
                        // startIndex reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service brings back the time blink; the other states leave the time
                    // text as updateSeekBar set it.
                    if ( ( audioService != null ) && ( isServicePlayingPlaylist() ) )
                    {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinkController != null )
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // When no saved playlist could be loaded, the manager is asked to build one from
                // the resource arrays, which ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ( "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean servicePlaysPlaylist = false;
                // The same swap as the loaded case, without a save here, because expandPlaylist
                // already asked the manager to save after expanding.
                if ( ( audioService != null ) && ( ( audioService.getPlaylist() == null ) || ( audioService.getPlaylist().isSamePlaylist(playlist) ) ) )
                {
                    servicePlaysPlaylist = true;
                }

                // Preserve repeat and shuffle state by applying current modes, not preserving playlist modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio286204_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( servicePlaysPlaylist )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is collapsed whether or not a playlist came back.
                hideRefreshAction();
            }
            else if ( "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                // The status extra is a PlaylistManagerStatus name; only ERROR_EXPANDING has an
                // effect here, hiding the refresh spinner so it does not spin forever. A missing
                // extra is ignored.
                String statusName = intent.getStringExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.STATUS");
                if ( statusName != null )
                {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);

                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    /**
     * One static helper, shared by all instances of this screen, answers isParentReachable.
     */
    private static AndromoActivity.ParentReachability sharedActivityHelper = new AndromoActivity.ParentReachability();
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    protected boolean isDetailActivity()
    {
        return false;
    }
    protected boolean isParentReachable()
    {
        return sharedActivityHelper.isReachable(this, "material");
    }
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio286204_activity_title);
    }

    /**
     * Last valid toolbar swatch color, applied as the background of the playback controls.
     */
    private int toolbarSwatchColor;

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryLightColor)
    {
        // -1 means no swatch was found, so the controls keep their layout background; the theme
        // colors are still applied, resolved from the toolbar theme when primaryLightColor is -1
        // too.
        if ( toolbarSwatchColor != -1 )
        {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if ( controlsLayout != null )
            {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyColorTheme(primaryLightColor);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen. If writing is now allowed, the parked
        // request goes on to the storage permission step with its saved item index; otherwise the
        // parked request is dropped.
        if ( requestCode == REQUEST_PERMISSION_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( ( pendingPermissionRequest != -1 ) && ( pendingPermissionItemIndex != -1 ) )
                {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItemIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItemIndex = -1;
            }
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            int id = view.getId();

            if ( id == R.id.play )
            {
                // Play always hands this screen's playlist to the service first, so pressing play
                // switches the service to this playlist even if it was playing another. The track
                // index sent is the playlist's current index, or 0 when there is no playlist.
                if ( audioService != null )
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio286204.this, audioService.getClass());
                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", ( ( playlist != null ) ? playlist.getCurrentIndex() : 0 ));
                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    // Pause and stop use the service's own action strings and go through
                    // startService, so the service handles them like any other command intent.
                    startService(new Intent(audioService.getPauseAction(), null, Audio286204.this, audioService.getClass()));
                }
            }
            else if ( id == R.id.stop )
            {
                // Stop
                if ( audioService != null )
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio286204.this, audioService.getClass()));
                }
            }
            else if ( id == R.id.prev )
            {
                // Previous and next go to the service only when it holds this playlist. Otherwise
                // they just move this playlist's cursor and redraw the list, without starting
                // playback.
                if ( isServicePlayingPlaylist() )
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio286204.this, audioService.getClass()));
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio286204.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( id == R.id.next )
            {
                if ( isServicePlayingPlaylist() )
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio286204.this, audioService.getClass()));
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(Audio286204.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Only SEQUENTIAL turns shuffle on; any other mode turns it off. Each tap shows a
                // toast naming the new state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast for the new mode.
                switch ( repeatMode )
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

    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass sets the layout, so the views looked up below exist only after this call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio286204_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the button lookups below, which
        // need its play, pause and other controls. If inflation yields nothing, the stub is
        // hidden.
        if ( viewStub != null )
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);

            if ( viewStub.inflate() == null )
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // playButton and pauseButton are kept in fields because updatePlayPauseButtons switches
        // them often; the other buttons only need this activity as their click listener.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton b;

        b = (ImageButton) findViewById(R.id.prev);
        if ( b != null )
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if ( b != null )
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( b != null )
        {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( b != null )
        {
            b.setOnClickListener(this);
        }

        // RecyclerView setup
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never resize the list view itself, so it can
        // skip relaying out its container when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet resolved; it is resolved once and used by the share
        // fallbacks.
        if ( appLabelResId == -1 )
        {
            appLabelResId = AppLabelHelper.getAppLabelId(this);
        }

        // showTrackInfo becomes true when an open info sheet or a pending track-info fetch was
        // saved. The restored fields refill the sheet when onPrepareDialog runs for dialog 2.
        boolean showTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if ( gettingTrackInfoItem != null )
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                // The restored status text is shown at once, before the service has bound and sent
                // any update.
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            boolean needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // needRefreshAction keeps the refresh menu item after a restore; onCreateOptionsMenu
            // removes it when this is false.
            this.needRefreshAction = needRefreshAction;
        }

        // True only on a fresh start. refreshPlaylistView and onServiceConnected use it to
        // auto-start the first track once, and whichever runs that check first clears it.
        needsInitialLoad = ( savedInstanceState == null );

        // With the manager idle, an expandable playlist is loaded from its saved file and a fixed
        // one is built here from resources. While the manager is busy, its in-flight playlist is
        // shown and its broadcast brings the result.
        if ( ! Audio286204_PlaylistManager.isLoadingOrExpanding(Audio286204.this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio286204_track_types, R.array.Audio286204_track_files);
            if ( playlistExpandable )
            {
                // 86,400,000 ms is 24 hours; this limit is sent with the load request.
                long maxAgeMillisecs = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;

                // Reload the playlist immediately when a track info dialog is being restored.
                if ( ( ! showingTrackInfo ) && ( ! showTrackInfo ) )
                {
                    Audio286204.this.loadPlaylistFile(maxAgeMillisecs);
                }
                else
                {
                    Audio286204.this.loadPlaylistFile(0);
                }
                // An expandable playlist can be rebuilt, so the refresh menu item is kept.
                needRefreshAction = true;
            }
            else
            {
                // A fixed playlist is built in memory from the four parallel resource arrays with
                // the current modes. Because playlistExpandable is false, onStop and onRestart
                // never save or reload it through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio286204" + "/" + "playlist_772165_417767_286204";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio286204_track_files, R.array.Audio286204_track_titles, R.array.Audio286204_track_descriptions, R.array.Audio286204_track_types);
                filledBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable check is done here; after a restore the saved flag
            // is kept, since the manager may be in the middle of its work.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio286204_track_types, R.array.Audio286204_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The list the manager already holds shows until its broadcast brings the new one.
            playlist = Audio286204_PlaylistManager.getCurrentPlaylist();
            if ( playlist != null )
            {
                refreshPlaylistView();
            }

            // A running expansion shows the spinner; if the menu does not exist yet,
            // showRefreshAction defers it through startProgressWhenReady.
            if ( Audio286204_PlaylistManager.isExpanding(this) )
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, contentAdLayout);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        // The rotation at creation is stored; a missing default display leaves -1.
        if ( defaultDisplay != null )
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 resolves colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyColorTheme(-1);
    }

    /**
     * Asks the manager to save the current playlist to its JSON file. The intent carries only the
     * file name; the playlist itself is placed in the manager's static slot before the service
     * starts.
     */
    private void savePlaylistToFile()
    {
        final String ACTION_SAVE_PLAYLIST_TO_FILE = "com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.SAVE";

        Intent intent = new Intent(ACTION_SAVE_PLAYLIST_TO_FILE, null, Audio286204.this, Audio286204_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286204_playlist.json");

        Audio286204_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onStart()
    {
        // The player type is read again on every start so a changed preference applies on return.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against a second bindService while a bind is still pending;
        // onServiceConnected sets serviceBound, and onStop clears both flags.
        if ( ! serviceBound )
        {
            if ( ! serviceBinding )
            {
                serviceBinding = true;

                // The intent carries the START action and player type 0, and BIND_AUTO_CREATE
                // creates the service if it is not running.
                Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.audio.action.START", null, Audio286204.this, AudioService.class);
                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start and stop pair registers it once.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.STATE_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.POSITION_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.TRACK_CHANGED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service reference is still held from an earlier bind, the bar is refreshed at
        // once; with no reference it stays disabled until onServiceConnected calls updateSeekBar
        // again.
        updateSeekBar();
    }

    protected void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving or
        // expanding, which would race with this save.
        if ( playlistExpandable )
        {
            if ( ! Audio286204_PlaylistManager.isSavingOrExpanding(this) )
            {
                savePlaylistToFile();
            }
        }

        // Cancelling makes the cache sync stop between items and skip its redraw.
        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound and both flags cleared so onStart binds again; audioService keeps
        // its reference until onDestroy.
        if ( serviceBound )
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are dropped so they are looked up again. With trackTitleView null, the next
        // updateSeekBar on a prepared track also pushes the now-playing title.
        trackTitleView = null;
        seekBar = null;

        // Collapsing the spinner resets startProgressWhenReady; a manager still expanding is
        // detected again in onCreate or through its broadcast.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blinking ticks hold this screen, so they end with it.
        blinkController.stop();

        // A fetch still running would later post a dialog to a finished screen, so it is cancelled
        // here.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        // Only the reference is dropped; the service keeps running by itself if it was started.
        audioService = null;
    }

    protected void onUserLeaveHint()
    {
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here must match the ones read in onCreate exactly, including the spelling
        // of "LastBad7Html".
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so the progress dialog and its fetch start again after a
        // restore.
        if ( gettingTrackInfoItem != null )
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live sheet only while it is shown; otherwise the
        // last value is neither read nor saved.
        if ( ( showingTrackInfo ) && ( trackInfoDialogView != null ) )
        {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                scrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, a finished expansion is run again and a saved list
        // is reloaded within the 24-hour limit; any other manager status leaves the list as it is.
        if ( playlistExpandable )
        {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio286204_PlaylistManager.getStatus(this);

            if ( status == PlaylistManagerStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistManagerStatus.SAVED )
            {
                long maxAgeMillisecs = DEFAULT_PLAYLIST_MAX_AGE_MILLISECS;
                loadPlaylistFile(maxAgeMillisecs);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set just before a configuration change keeps this instance's state; onPause clears it.
        progressPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    protected void onPause()
    {
        super.onPause();

        // The list scroll position, playback state and current index are stored on every pause, so
        // refreshPlaylistView can scroll back to the same row.
        savePlaylistState();

        progressPaused = false;
    }

    protected void onResume()
    {
        super.onResume();
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the action bar with its icon, or removed from the menu
        // entirely.
        if ( showShareAction )
        {
            MenuItem item = menu.findItem(R.id.share);
            if ( item != null )
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if ( item != null )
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

        // refreshMenuItem holds the refresh item only when this screen can refresh; a spinner
        // asked for before the menu existed starts now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if ( startProgressWhenReady )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass overload finishes the menu and supplies the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = null;

        // Marks the checked entry in the shuffle submenu from the current mode; any mode other
        // than SEQUENTIAL checks "on".
        item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    itemId = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(itemId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        // The repeat submenu is checked the same way; an unknown mode checks "off".
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        // Items not handled here, or repeat items chosen with no playlist, fall through to the
        // superclass at the end.
        int itemId = item.getItemId();
        switch ( itemId )
        {
            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.shuffle_mode_off:
            {
                // handled stays false for the shuffle entries, so they are also passed to the
                // superclass. A null message means no toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // Sends the service's stop action when bound; the item counts as handled even without
            // a service.
            case R.id.stop:
            {
                // Stop
                if ( audioService != null )
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio286204.this, audioService.getClass()));
                }
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first, then the manager rebuilds the playlist from
                // the resource arrays and the spinner shows until PLAYLIST_EXPANDED or an error
                // arrives.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.share:
            {
                String eventText = "";

                // Share text comes first from the service's now-playing text, then from the
                // playlist's current item, then from the app label. With title "Song A" and a
                // current item that shows its URL, the text is the listening_to string for "Song
                // A", a space, then the item's URI.
                if ( ( audioService != null ) && ( audioService.isPrepared() ) )
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if ( ( trackTitle != null ) && ( trackTitle.length() > 0 ) && ( ! trackTitle.equals(getString(R.string.no_track)) ) )
                    {
                        eventText = getString(R.string.listening_to, trackTitle);
                    }

                    // Add stream URI if the current item is a stream
                    AudioItem playingItem = audioService.getCurrentItem();
                    // The URI is appended only for items whose showsUrl is true; a space is added
                    // only when text already exists.
                    if ( ( playingItem != null ) && ( playingItem.showsUrl() ) )
                    {
                        if ( eventText.length() > 0 )
                        {
                            eventText += " ";
                        }
                        eventText += playingItem.uri;
                    }
                }
                else if ( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) )
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    eventText = describeItem(currentItem);
                }

                // Covers an unprepared service with no current index, or a service title that is
                // empty or the no-track text.
                if ( eventText.length() == 0 )
                {
                    eventText = getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, eventText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
        }

        return ( handled ) || ( super.onOptionsItemSelected(item) );
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info sheet and dialog 3 the progress dialog shown while info is
        // fetched; other ids go to the superclass.
        Dialog dialog = null;
        switch ( id )
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoDialogView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoDialogView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // OK and cancel both clear showingTrackInfo so a later
                            // onSaveInstanceState does not bring the sheet back.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                final String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);

                // Indeterminate because the fetch tasks report no progress, only completion.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog also cancels the fetch and clears the
                        // pending item. removeDialog drops the managed instance so a later
                        // showDialog(3) builds it fresh.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch ( id )
        {
            case 2:
            {
                // Each optional field is shown with its heading and divider line when it has text,
                // and all three views are hidden when it is null or empty, so the sheet has no
                // empty sections.
                if ( ( showingTrackInfo ) && ( trackInfoDialogView != null ) )
                {
                    TextView titleText  = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
                    if ( titleText != null )
                    {
                        // A null or empty title shows the track-has-no-title string instead of a
                        // blank line.
                        if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) )
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView artistText  = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
                    if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
                    {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility(View.VISIBLE);
                        if ( artistLineView != null ) artistLineView.setVisibility(View.VISIBLE);
                        if ( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistHeadingView != null ) artistHeadingView.setVisibility(View.GONE);
                        if ( artistLineView != null ) artistLineView.setVisibility(View.GONE);
                        if ( artistText != null ) artistText.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoDialogView.findViewById(R.id.album_line);
                    TextView albumText  = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
                    if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
                    {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility(View.VISIBLE);
                        if ( albumLineView != null ) albumLineView.setVisibility(View.VISIBLE);
                        if ( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumHeadingView != null ) albumHeadingView.setVisibility(View.GONE);
                        if ( albumLineView != null ) albumLineView.setVisibility(View.GONE);
                        if ( albumText != null ) albumText.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoDialogView.findViewById(R.id.year_line);
                    TextView yearText  = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
                    if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
                    {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility(View.VISIBLE);
                        if ( yearLineView != null ) yearLineView.setVisibility(View.VISIBLE);
                        if ( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearHeadingView != null ) yearHeadingView.setVisibility(View.GONE);
                        if ( yearLineView != null ) yearLineView.setVisibility(View.GONE);
                        if ( yearText != null ) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText  = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
                    {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility(View.VISIBLE);
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastHeadingView != null ) shoutcastHeadingView.setVisibility(View.GONE);
                        if ( shoutcastLineView != null ) shoutcastLineView.setVisibility(View.GONE);
                        if ( shoutcastText != null ) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoDialogView.findViewById(R.id.description_line);
                    TextView descriptionText  = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
                    if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
                    {
                        if ( descriptionHeadingView != null ) descriptionHeadingView.setVisibility(View.VISIBLE);
                        if ( descriptionLineView != null ) descriptionLineView.setVisibility(View.VISIBLE);
                        if ( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is restored only when there is a description, the
                            // one part long enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Restore the saved scroll position once the view is laid out.
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeadingView != null ) descriptionHeadingView.setVisibility(View.GONE);
                        if ( descriptionLineView != null ) descriptionLineView.setVisibility(View.GONE);
                        if ( descriptionText != null ) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case 3:
            {
                // The fetch starts while the progress dialog is prepared, so each showDialog(3)
                // starts one task for gettingTrackInfoItem.
                final AudioItem item = gettingTrackInfoItem;
                if ( item != null )
                {
                    // For a live source whose URI equals lastBadHtml, the sheet opens at once with
                    // empty metadata; any other live URI gets a metadata fetch first.
                    if ( item.source.isLive() )
                    {
                        if ( ! isUnseenHtml(item.uri) )
                        {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                        else
                        {
                            gettingTrackInfoItem = item;

                            MetadataFetchTask.Listener callback = new MetadataFetchTask.Listener()
                            {
                                @Override
                                public void onMetadataReady(TrackMetadata metadata)
                                {
                                    showTrackInfoDialog(item, metadata);
                                }
                            };

                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);

                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                    else
                    {
                        gettingTrackInfoItem = item;

                        // The callback ignores the info it receives and shows the sheet with empty
                        // metadata, so fillTrackInfo uses the item's own title and description.
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoReady(AudioItem info)
                            {
                                showTrackInfoDialog(item, TrackMetadata.empty());
                            }
                        };

                        // Assets are read through a file descriptor. The path gets the playlist
                        // folder in front when one is set: folder "music" and URI "a.mp3" open
                        // "music/a.mp3", while an empty or null folder opens "a.mp3".
                        if ( item.isAsset() )
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                AssetManager assets = getAssets();

                                String assetPath = item.uri;
                                String assetFolder = ( playlist != null ) ? playlist.folder : null;
                                if ( ( assetFolder != null ) && ( ! "".equals(assetFolder) ) )
                                {
                                    assetPath = assetFolder + "/" + assetPath;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{assets.openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if ( uiHandler != null )
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            String eventText = getString(R.string.error_localfile_not_found, item.uri);
                                            showToast(eventText);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live nor assets are read by URI in a
                            // background StreamInfoTask.
                            StreamInfoTask infoTask = new StreamInfoTask(callback);
                            trackInfoTask = infoTask;
                            infoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No pending item exists, e.g. after a restore without one; the dialog is
                    // removed on a later turn of the UI thread, outside this prepare call, with an
                    // error toast.
                    if ( uiHandler != null )
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch ( requestCode )
        {
            case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_RINGTONE:
                // An empty grantResults means the request was cancelled without an answer, so
                // nothing is set.
                if ( ( grantResults.length > 0 ) && ( grantResults [0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    // setAsSound must read pendingPermissionItemIndex before the reset at the end
                    // of this method.
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                if ( ( grantResults.length > 0 ) && ( grantResults [0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                if ( ( grantResults.length > 0 ) && ( grantResults [0] == PackageManager.PERMISSION_GRANTED ) )
                {
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItemIndex = -1;
    }

    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemPosition)
    {
        // The group id of each entry names its action (6 info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share). The item id carries the playlist position, which
        // onContextItemSelected reads back.
        if ( playlist != null )
        {
            if ( playlist.isValidIndex(itemPosition) )
            {
                AudioItem item = playlist.itemAt(itemPosition);
                if ( item != null )
                {
                    // The header shows the track title, or a generic title when the index is valid
                    // but no item is returned.
                    menu.setHeaderTitle(item.title);

                    final int MENU_TRACK_INFO = 6;
                    menu.add(MENU_TRACK_INFO, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs isPhoneIdle, which setAsSound checks again for
                // ringtones only.
                if ( ( canSetRingtone ) && ( isPhoneIdle() ) )
                {
                    final int MENU_RINGTONE = 1;
                    menu.add(MENU_RINGTONE, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if ( canSetNotificationSound )
                {
                    final int MENU_NOTIFICATION_SOUND = 2;
                    menu.add(MENU_NOTIFICATION_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if ( canSetAlarmSound )
                {
                    final int MENU_ALARM_SOUND = 3;
                    menu.add(MENU_ALARM_SOUND, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if ( canShare )
                {
                    final int MENU_SHARE = 4;
                    menu.add(MENU_SHARE, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        // The item id is the playlist position set in onTrackContextMenu; -1 skips every action
        // and goes to the superclass.
        int itemIndex = menuItem.getItemId();
        if ( itemIndex != -1 )
        {
            int groupId = menuItem.getGroupId();
            switch ( groupId )
            {
                // Ringtone, notification and alarm share one flow. Without write-settings rights
                // the user first goes to the system screen and onActivityResult resumes; then the
                // storage permission is checked and setAsSound runs with the parked index.
                case 1:
                {
                    // Set Ringtone
                    if ( canSetRingtone )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_RINGTONE, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_RINGTONE, itemIndex);
                        }
                    }
                    handled = true;
                }
                break;

                case 2:
                {
                    // Set Notification Sound
                    if ( canSetNotificationSound )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                }
                break;

                case 3:
                {
                    // Set Alarm Sound
                    if ( canSetAlarmSound )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_ALARM_SOUND, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    handled = true;
                }
                break;

                // Shares describeItem's text for the chosen track; a missing item or playlist
                // shows a toast and starts no activity.
                case 4:
                {
                    // Share...
                    if ( canShare )
                    {
                        AudioItem item = null;
                        Intent intent = null;
                        String shareText = null;

                        if ( playlist != null )
                        {
                            item = playlist.itemAt(itemIndex);
                            if ( item != null )
                            {
                                shareText = describeItem(item);
                                if ( shareText.length() == 0 )
                                {
                                    shareText = getString(R.string.listening_to, AppLabelHelper.getAppLabel(this, appLabelResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                        if ( intent != null )
                        {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                }
                break;

                // The item is parked in gettingTrackInfoItem and dialog 3 is shown; its
                // onPrepareDialog starts the matching fetch.
                case 6:
                {
                    // Track Info
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if ( item != null )
                        {
                            item.source.isLive();

                            gettingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    handled = true;
                }
                break;

                // Downloads a cacheable, non-live track with autoplay after caching. With the
                // cache service bound the call is direct; otherwise a DOWNLOAD intent starts the
                // service with the URI and autoplay flag.
                case 11:
                {
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if ( ( item != null ) && ( item.isCacheable() ) )
                        {
                            if ( ! item.source.isLive() )
                            {
                                boolean autoplayAfterCaching = true;

                                if ( audioCacheService != null )
                                {
                                    audioCacheService.download(item.uri, false, autoplayAfterCaching);
                                }
                                else
                                {
                                    final String ACTION_CACHE = "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD";
                                    Intent intent = new Intent(ACTION_CACHE, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", autoplayAfterCaching);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                // The same download as the previous case, without autoplay.
                case 12:
                {
                    // Cache this track
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if ( ( item != null ) && ( item.isCacheable() ) )
                        {
                            if ( ! item.source.isLive() )
                            {
                                boolean autoplayAfterCaching = false;

                                if ( audioCacheService != null )
                                {
                                    audioCacheService.download(item.uri, false, autoplayAfterCaching);
                                }
                                else
                                {
                                    final String ACTION_CACHE = "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DOWNLOAD";
                                    Intent intent = new Intent(ACTION_CACHE, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.AUTOPLAY", autoplayAfterCaching);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                }
                break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case 13:
                {
                    // Cancel cache this track
                    if ( ( playlist != null ) && ( audioCacheService != null ) )
                    {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if ( item != null )
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                }
                break;

                // Play and play-now both start the track at the chosen index through playTrackAt.
                case 14:
                {
                    // Play
                    playTrackAt(itemIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                case 15:
                {
                    // Play Now
                    playTrackAt(itemIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;

                // Pause acts only when the service holds this playlist and the chosen row is its
                // current index; startIndex is reset and autoplay turned off before the pause
                // action.
                case 16:
                {
                    // Pause
                    if ( audioService != null )
                    {
                        boolean isServiceCurrentTrack = false;
                        if ( playlist != null )
                        {
                            if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
                            {
                                if ( playlist.isCurrentIndex(itemIndex) )
                                {
                                    isServiceCurrentTrack = true;
                                }
                            }
                        }

                        if ( isServiceCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            startService(new Intent(audioService.getPauseAction(), null, Audio286204.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                }
                break;

                // Stop follows the same rule as pause: only the service's current track of this
                // playlist is stopped.
                case 17:
                {
                    // Stop
                    if ( audioService != null )
                    {
                        boolean isServiceCurrentTrack = false;
                        if ( playlist != null )
                        {
                            if ( playlist.isSamePlaylist(audioService.getPlaylist()) )
                            {
                                if ( playlist.isCurrentIndex(itemIndex) )
                                {
                                    isServiceCurrentTrack = true;
                                }
                            }
                        }

                        if ( isServiceCurrentTrack )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            startService(new Intent(audioService.getStopAction(), null, Audio286204.this, audioService.getClass()));
                        }
                    }
                    handled = true;
                }
                break;

                // Rewind seeks the service to 0 when the row is the service's current track, and
                // resets the cache's stored position for the URI whenever the cache service is
                // bound. Example: rewinding row 2 while the service plays row 5 only sets row 2's
                // cache position to 0.
                case 18:
                {
                    // Rewind to the start of the track
                    if ( ( audioService != null ) && ( playlist != null ) )
                    {
                        boolean needRefresh;
                        if ( ( playlist.isSamePlaylist(audioService.getPlaylist()) ) && ( playlist.isCurrentIndex(itemIndex) ) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if ( audioCacheService != null )
                            {
                                audioCacheService.setIndex(playlist.getUri(itemIndex), 0);
                            }
                            needRefresh = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setIndex(playlist.getUri(itemIndex), 0);
                            needRefresh = true;
                        }
                        else
                        {
                            needRefresh = false;
                        }

                        if ( needRefresh )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;

                // Delete removes the cached copy of the track, directly or through a DELETE intent
                // to the cache service.
                case 19:
                {
                    // Delete
                    if ( playlist != null )
                    {
                        AudioItem item = playlist.itemAt(itemIndex);
                        if ( item != null )
                        {
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                final String ACTION_DELETE = "com.RaldeTia.musikdjgoyangnasipadang.AudioCache.action.DELETE";
                                Intent intent = new Intent(ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                }
                break;
            }
        }

        // Only unmatched group ids reach the superclass; matched groups report handled even when
        // their action did nothing.
        if ( ! handled )
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position >= 0 )
        {
            playTrackAt(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * The same string onCreate builds from its two parts for the fixed playlist's path;
     * expandPlaylist uses this constant, so both must stay equal.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio286204/playlist_772165_417767_286204";

    /**
     * Named preferences file shared by the screens that open it, holding the shuffle and repeat
     * modes. List position, player state and current track go to this activity's own
     * getPreferences file.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * 86,400,000 ms, which is 24 hours, the max age sent with playlist load requests.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Request codes for requestPermissions, matched in onRequestPermissionsResult; 50 marks the
     * write-settings screen in onActivityResult.
     */
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * -1 until onCreate resolves the app label resource id.
     */
    int appLabelResId = -1;

    /**
     * Saved scroll offset of the info sheet's scroll view, restored after layout in
     * onPrepareDialog and reset to 0 for each new sheet.
     */
    int scrollY;

    /**
     * True while the info sheet is open; saved so a restore reopens it.
     */
    boolean showingTrackInfo;

    /**
     * Text shown on the info sheet, filled by fillTrackInfo and saved across restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is pending; saved as a Parcelable so the fetch restarts
     * after a restore.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Compared with URIs in isUnseenHtml; volatile so a value written on another thread is seen on
     * the UI thread.
     */
    volatile String lastBadHtml = null;
    /**
     * A parked permission request and playlist index, both -1 when none is pending; they are
     * always set and cleared together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItemIndex = -1;

    /**
     * Null when the menu has no refresh item; showRefreshAction then defers through
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean playlistExpandable;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting tints until applyColorTheme resolves theme colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags decide which long-press entries exist and whether the matching action runs.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;

    private boolean canShare = true;

    private boolean showShareAction = true;

    // Shows the total time of the track.
    private TextView totalTimeView;

    // Shows the current playback position.
    private TextView currentTimeView;

    // Shows text describing current track or station.
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing so it can be saved
     * and compared with the no-track string.
     */
    private String statusText;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the pause blink: each tick shows the time when true and hides it when false, then
     * flips.
     */
    private boolean blinkOn = false;
    private CacheConnectionHolder cacheConnectionHolder;
    /**
     * Created while the activity is constructed on the main thread, so its posts run on the UI
     * thread even when a fetch callback calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();

    /**
     * See onCreate; true only until the first-track auto-start has been checked once.
     */
    private boolean needsInitialLoad;

    private int displayRotation = -1;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBinding is
     * true from bindService until onStop.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;

    private boolean cacheServiceBound;
    /**
     * Null until the cache connection delivers the service; actions that need it fall back to
     * intents when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * May be replaced by the manager's loaded list or by the service's own copy in
     * onServiceConnected, so other code must not keep an older reference to it.
     */
    private Playlist playlist;
    private Audio286204.CacheSyncTask cacheSyncTask;

    private View trackInfoDialogView;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean progressPaused;

    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady defers its spinner
     * until the menu exists.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the
     * service's local path for it exists.
     */
    private static boolean isCachedFile(Audio286204 activity, String uri)
    {
        return ( activity.audioCacheService != null ) && ( uri != null ) && ( uri.length() > 0 ) && new File(activity.audioCacheService.getLocalPath(uri)).exists();
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        // The metadata is compared by identity with the shared empty instance, so only a real
        // fetch result fills the listener block.
        if ( ( metadata != null ) && ( metadata != TrackMetadata.empty() ) )
        {
            String newline = System.getProperty("line.separator");
            // With a song title the sheet title stacks station and song with a blank line between:
            // item "Station" and song "Song" give "Station", two line breaks, "Song".
            if ( metadata.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // An online value of 0 reads as offline and any other value as online. The listener
            // counts and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are set empty, so onPrepareDialog hides their rows; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once so a save after this point does not restart
     * the fetch. The sheet is filled and shown on the UI thread through uiHandler, since fetch
     * callbacks may arrive elsewhere.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if ( uiHandler != null )
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes before the sheet opens; scrollY is reset so a new
                    // sheet starts at the top.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUnseenHtml(item.uri);
                }
            });
        }
    }

    // Steps the track-info helpers (Audio286204TrackInfoReceiver, Audio286204TrackInfoFallback)
    // take, the same as the inline flow above; the sheet's views are refilled by onPrepareDialog
    // when dialog 2 shows.
    void clearTrackInfoFields() { trackInfoTask = null; gettingTrackInfoItem = null; }

    /**
     * Resets the sheet's saved scroll offset to the top.
     */
    void updateTrackInfoViews() { scrollY = 0; }

    void refreshTrackInfoLayout() { }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI gives false.
     */
    private boolean isUnseenHtml(String uri)
    {
        return ( uri != null ) && ( ! uri.equals(lastBadHtml) );
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current
     * track selected when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is handed over without a bound service or a new playlist.
        if ( ( audioService != null ) && ( newPlaylist != null ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.init();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. A different playlist ends the method without calling
                // setPlaylist, leaving the service on its own list.
                if ( ! servicePlaylist.sameAs(playlist) )
                {
                    if ( ! servicePlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }

                    // The service's index is used only if the item at it is still the service's
                    // current item. Otherwise that item is searched in the new list, first as an
                    // item, then by URI. Example: current track at index 3 moved to 5 in a
                    // reloaded list is found at 5.
                    int serviceItemIndex = servicePlaylist.getCurrentIndex();
                    if ( ( serviceItemIndex == -1 ) || ( ! AudioItem.sameTrack(servicePlaylist.itemAt(serviceItemIndex), audioService.getCurrentItem()) ) )
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if ( serviceItem != null )
                        {
                            serviceItemIndex = newPlaylist.indexOf(serviceItem);
                            if ( serviceItemIndex == -1 )
                            {
                                serviceItemIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            serviceItemIndex = -1;
                        }
                    }

                    // A search that found nothing (-1) leaves the new playlist's own current
                    // index.
                    if ( newPlaylist.isValidIndex(serviceItemIndex) )
                    {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including the
                // sameAs case that skips the index search.
                newPlaylist.playbackState = audioService.getState();
            }

            // A service with no playlist is also handed the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The request and item index are parked before the dialog, because the answer comes later in
     * onActivityResult. Only the positive button keeps them; negative, other buttons and cancel
     * clear both.
     */
    private void requestWriteSettingsPermission(int requestId, int audioItemIndex)
    {
        pendingPermissionRequest = requestId;
        pendingPermissionItemIndex = audioItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int buttonId)
            {
                switch ( buttonId )
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final String ANDROID_PACKAGE_PREFIX = "package:";
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the system write-settings page for this
                        // application.
                        intent.setData(Uri.parse(ANDROID_PACKAGE_PREFIX + "com.RaldeTia.musikdjgoyangnasipadang"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                    }
                    break;

                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionItemIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        boolean status = true;

        // Before API 23 there is no separate write-settings grant, so the check is always true
        // there.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            status = Settings.System.canWrite(this);
        }

        return status;
    }

    private void requestStoragePermission(int requestId, int audioItemIndex)
    {
        // Parked again because the runtime permission dialog answers later in
        // onRequestPermissionsResult, which reads pendingPermissionItemIndex as the playlist index.
        pendingPermissionRequest = requestId;
        pendingPermissionItemIndex = audioItemIndex;

        String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permission = ContextCompat.checkSelfPermission(this, permissionName);

        // Without the storage permission the user is asked, with an explanation first when the
        // system says a rationale is due. The answer arrives in onRequestPermissionsResult, which
        // applies and clears the parked request.
        if ( permission != PackageManager.PERMISSION_GRANTED )
        {
            // Determine if we should ask the user to grant the permission.
            // returns true if the app has requested this permission previously and the user denied the request.
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName);

            if ( shouldShow )
            {
                // Show message why we need the permission, then request it.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId)
                    {
                        switch ( buttonId )
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // Uses the parked request code, which still holds requestId unless
                                // the dialog was answered after another request replaced it.
                                ActivityCompat.requestPermissions(Audio286204.this, new String[]{permissionName}, pendingPermissionRequest);
                            }
                            break;

                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestId);
            }
        }
        else
        {
            // Already granted: the sound is set right away and the parked request cleared here,
            // since no permission result will follow.
            switch ( requestId )
            {
                case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_RINGTONE:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                    setAsSound(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItemIndex = -1;
        }
    }

    /**
     * Both buttons share the same listener, so listeners passed here must switch on the button id;
     * back or touching outside calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio286204.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored. One Toast is created lazily and its text replaced
        // for each later message.
        if ( ( message != null ) && ( message.length() > 0 ) )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null )
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator; without the item yet,
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Show the progress once the menu item exists.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared even without a menu item, so a spinner deferred earlier never starts later.
        startProgressWhenReady = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null )
        {
            // SEQUENTIAL and unknown modes set the plain icon with the secondary tint; SHUFFLE
            // keeps the current icon and only tints it with the primary color.
            switch ( shuffleMode )
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatLabel = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatLabel != null )
        {
            // OFF and unknown modes use the plain icon with the secondary tint; ONE_TRACK uses the
            // repeat-one icon and ALL_TRACKS the plain icon, both with the primary tint.
            switch ( repeatMode )
            {
                case OFF:
                {
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatLabel.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                {
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatLabel.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ALL_TRACKS:
                {
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatLabel.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatLabel.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default:
                {
                    repeatLabel.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatLabel.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message)
    {
        // The mode goes on both this playlist and the service's list. Turning shuffle on
        // reshuffles this one at once, and turning it off only changes the mode field.
        if ( playlist != null )
        {
            playlist.shuffleMode = newShuffleMode;
            if ( newShuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = newShuffleMode;
            if ( newShuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                boolean needShuffle = true;
                if ( playlist != null )
                {
                    // When both lists already share one order, the service list is left as it is
                    // after this playlist was shuffled.
                    if ( servicePlaylist.hasSameOrder(playlist) )
                    {
                        // Do not shuffle if the playlist and the servicePlaylist have the same sources
                        needShuffle = false;
                    }
                }

                if ( needShuffle )
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // commit writes synchronously, so the new mode is on disk before the next getShuffleMode
        // read.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(PREFERENCE_PLAYLIST_MODE, newShuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; button taps pass a message.
        if ( message != null )
        {
            if ( message.length() > 0 )
            {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message)
    {
        // The service gets the mode through its setter and this playlist through its field; the
        // order does not matter, since neither read depends on the other.
        if ( audioService != null )
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString(PREFERENCE_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if ( message != null )
        {
            if ( message.length() > 0 )
            {
                showToast(message);
            }
        }
    }

    /**
     * Builds "audio_event" from the activity type.
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only when playback is on and the service holds this playlist.
        // Example: with isPlaying true but the service on another playlist, the play button stays
        // visible.
        boolean isPlayingPlaylist = isPlaying && isServicePlayingPlaylist();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if ( playButton != null )
        {
            if ( isPlayingPlaylist )
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if ( pauseButton != null )
        {
            if ( isPlayingPlaylist )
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
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; null on either side gives false.
     */
    private boolean isServicePlayingPlaylist()
    {
        boolean servicePlaysPlaylist = false;

        if ( ( audioService != null ) && ( playlist != null ) )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( playlist.isSamePlaylist(servicePlaylist) )
            {
                servicePlaysPlaylist = true;
            }
        }

        return servicePlaysPlaylist;
    }

    private void updateSeekBar()
    {
        // The bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ( seekBar != null )
        {
            // Only the service's own playlist enables the bar; otherwise it is disabled and shows
            // whatever it last held.
            if ( ( audioService != null ) && ( isServicePlayingPlaylist() ) )
            {
                seekBar.setEnabled(true);

                if ( audioService.isPrepared() )
                {
                    // The duration becomes the bar maximum, so progress and POSITION_CHANGED
                    // values use the duration's units.
                    seekBar.setMax(audioService.getDuration());

                    if ( trackTitleView == null )
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // -1 means the service has no position yet, shown as 0 and "0:00"; a -1
                    // duration shows "0:00" as the total.
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // The updater is posted only while playing and posts itself again every
                    // second; Paused and Stopped broadcasts therefore need no explicit cancel.
                    if ( audioService.isPlaying() )
                    {
                        // Update the seek bar every second.
                        final long MILLISECS_PERIOD = 1000;
                        seekBar.postDelayed(seekBarUpdater, MILLISECS_PERIOD);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. Dragging seeks the service only while it
                // holds this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if ( ( fromUser ) && ( audioService != null ) )
                        {
                            if ( isServicePlayingPlaylist() )
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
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

    private void setCurrentTimeText(String text)
    {
        // The three text setters look their view up lazily, so they work after onStop nulled a
        // field and do nothing when the layout lacks the view.
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text)
    {
        // statusText is stored before the lookup so the text is saved even when the view is
        // missing.
        statusText = text;

        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText(text);
        }
    }

    private void applyColorTheme(int primaryLightColor)
    {
        // -1 takes the primary color from the toolbar theme; a missing theme attribute keeps the
        // previous primaryColor.
        if ( primaryLightColor == -1 )
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( toolbarThemeId != 0 )
            {
                primaryColor = ThemeUtils.getActiveColor(ThemeUtils.themeFor(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = primaryLightColor;
        }

        // The secondary color starts equal to the primary and becomes the theme's inactive variant
        // when the theme resolves; shuffle and repeat use it while off.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( toolbarThemeId != 0 )
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, toolbarThemeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null )
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null )
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if ( trackTitleLabel != null )
        {
            trackTitleLabel.setTextColor(primaryColor);
        }

        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if ( currentTimeLabel != null )
        {
            currentTimeLabel.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleLabel = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleLabel != null )
        {
            shuffleLabel.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatLabel = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatLabel != null )
        {
            repeatLabel.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if ( totalTimeLabel != null )
        {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * The playlist cursor always moves; playback starts only when the adapter returns an item at
     * the index and a service reference exists.
     */
    private void playTrackAt(int trackIndex)
    {
        // Update the state of the default internal playlist.
        if ( playlist != null )
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ( ( item != null ) && ( audioService != null ) )
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            // The play intent carries the index explicitly, so the service starts at this row even
            // if its own list was positioned elsewhere.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio286204.this, audioService.getClass());
            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the view makes the next updateSeekBar push the new now-playing title.
            trackTitleView = null;

            // Without a bound service the same play intent is used to bind, and onServiceConnected
            // refreshes the bar; when bound, the bar is refreshed here.
            if ( ! serviceBound )
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void savePlaylistState()
    {
        if ( layoutManager != null )
        {
            // The topmost fully visible row is saved; NO_POSITION, as with an empty list, saves 0.
            int topmostPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( topmostPosition == RecyclerView.NO_POSITION )
            {
                topmostPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt(PREFERENCE_LIST_INDEX, topmostPosition);
                    // Player state and current index are saved only with a playlist; the list
                    // position is saved either way.
                    if ( playlist != null )
                    {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * @return  the shuffle mode as (in order of preference)
     * 1) the user had set it in the app,
     * 2) shuffle mode of the playlist,
     * 3) shuffle mode from the player,
     * 4) SEQUENTIAL as a default
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Because getString falls back to SEQUENTIAL, a missing preference yields SEQUENTIAL here.
        // The playlist and player fallbacks below run only when getSharedPreferences returns null.
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
            prefs.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * @return  the repeat mode as (in order of preference)
     * 1) the user had set it in the app,
     * 2) repeat mode of the playlist,
     * 3) repeat mode from the player,
     * 4) OFF as a default
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // As in getShuffleMode, a missing preference yields OFF, so the fallbacks below run only
        // without a preferences object; an unknown stored name makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if ( prefs != null )
        {
            repeatMode = Playlist.RepeatMode.valueOf(
            prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if ( repeatMode == null )
        {
            if ( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void refreshPlaylistView()
    {
        if ( recyclerView != null )
        {
            // The adapter is created once, with this activity as item click and context menu
            // listener; later calls only swap its playlist, which keeps the list's scroll state.
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286204));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                // Scrolls back to the row savePlaylistState stored; 0 when none was saved.
                int topmostPosition = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition(topmostPosition);
                }
            }

            // On first launch, start the first track when the service is preparing,
            // or paused on a different playlist.
            if ( ( needsInitialLoad ) && ( playlist != null ) && ( audioService != null ) )
            {
                // Compared before playTrackAt, which hands this playlist to the service.
                boolean servicePlaysPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( ( audioService.isPreparing() )
                || ( ( audioService.isPaused() ) && ( ! servicePlaysPlaylist ) ) )
                {
                    playTrackAt(0);
                }
                // Cleared even when no track was started, so the check runs once per fresh start.
                needsInitialLoad = false;
            }
        }
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the four resource arrays and save it
        // afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286204_PlaylistManager.class);

        // An empty playlist with the storage path, owner and current modes is placed in the
        // manager's static slot before the service starts, as the starting point for the
        // expansion.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_STORAGE_KEY;
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio286204_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286204_track_files);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286204_track_titles);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286204_track_descriptions);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286204_track_types);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286204_playlist.json");
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner shows until PLAYLIST_EXPANDED or an expansion error hides it.
        showRefreshAction();
    }

    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        // The outcome comes back to PlaylistManagerReceiver; PLAYLIST_NOT_LOADED leads to
        // expandPlaylist.
        Intent intent = new Intent("com.RaldeTia.musikdjgoyangnasipadang.Audio286204.PlaylistManager.action.LOAD", null, Audio286204.this, Audio286204_PlaylistManager.class);
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.FILENAME", "Audio286204_playlist.json");
        intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Runs once the service binds: refreshes the bar, resumes the pause blink, reconciles the
     * playlists, checks the first-track auto-start, then redraws the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds the service through serviceRef; get() returning null would fail on
            // the state check below.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if ( audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinkController != null )
                {
                    blinkController.start();
                }
            }

            if ( ( playlist != null ) && ( audioService != null ) )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty or missing playlist is given this screen's list without
                // autoplay.
                if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                else if ( playlist.isSamePlaylist(servicePlaylist) )
                {
                    // Use the service's copy so both share the same order and modes.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh launch, playback of the first track starts as soon as the service is
                // bound, unless the service is playing, or paused on this same playlist.
                if ( needsInitialLoad )
                {
                    // Here a stopped service also triggers the start, while refreshPlaylistView
                    // checks for a preparing one; whichever runs first with needsInitialLoad set
                    // clears it.
                    if ( ( audioService.isStopped() )
                    || ( ( audioService.isPaused() ) && ( ! playlist.isSamePlaylist(audioService.getPlaylist()) ) ) )
                    {
                        playTrackAt(0);
                    }
                    needsInitialLoad = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The cache service comes out of the same ServiceBinder type; once it binds, it is
            // asked to open this screen's cache file.
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.requestFile("Audio286204_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The holder is dropped together with the bound flag when the cache service
            // disconnects.
            cacheConnectionHolder = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkOn )
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The first tick after start hides the time, since blinkOn starts false; each
                // later tick flips the state.
                blinkOn = ( ( blinkOn ) ? false : true );
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops rescheduling once the service reference or seek bar is gone, or the service
            // stops playing.
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // -1 shows "0:00" while the bar receives the raw value.
                    if ( position != -1 )
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() )
                    {
                        // Update the seek bar every second.
                        final long MILLISECS_PERIOD = 1000;
                        seekBar.postDelayed(this, MILLISECS_PERIOD);
                    }
                }
            }
        }
    };

    private void setAsSound(final int selectedIndex, final int ringtoneType)
    {
        // Every sound type needs mounted external storage; otherwise a toast names the requested
        // sound type.
        boolean sdCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if ( sdCard )
        {
            if ( playlist != null )
            {
                AudioItem selectedItem = null;
                if ( playlist.isValidIndex(selectedIndex) )
                {
                    selectedItem = playlist.itemAt(selectedIndex);
                }

                if ( selectedItem != null )
                {
                    // Live streams cannot be stored as system sounds, so they get a toast naming
                    // the sound type.
                    if ( selectedItem.source.isLive() )
                    {
                        String invalidStreamMessage = getString(R.string.unable_to_set_live_stream, describeSoundType(ringtoneType));
                        Toast.makeText(Audio286204.this, invalidStreamMessage, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean phoneIsIdle = isPhoneIdle();

                        // A ringtone also needs isPhoneIdle; notification and alarm sounds skip
                        // that check.
                        if ( ( phoneIsIdle ) || ( ringtoneType != RingtoneManager.TYPE_RINGTONE ) )
                        {
                            // Call the service to set the sound.
                            Intent intent = new Intent(Audio286204.this, SetRingtoneService.class);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            String wifiMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(Audio286204.this, wifiMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio286204.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio286204.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String sdCardMessage = getString(R.string.unable_to_set_no_external_storage, describeSoundType(ringtoneType));
            Toast.makeText(Audio286204.this, sdCardMessage, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneIdle()
    {
        // True unless the device reports that it has no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ( telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private String describeSoundType(int ringtoneType)
    {
        String soundLabel;
        // Only the three RingtoneManager types used in this screen have labels; any other value
        // throws IllegalArgumentException.
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundLabel = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                soundLabel = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundLabel = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundLabel;
    }

    private String describeItem(AudioItem item)
    {
        // Builds "title (artist, album, year)", dropping empty parts and their commas, then
        // appends the URI for items that show it. Example: title "Song", artist "Band", no album,
        // year "1999" gives "Song (Band, 1999)". Without a title the URI alone is used; the result
        // is wrapped in the listening_to string.
        String title = "";

        String itemTitle = "";
        if ( item != null )
        {
            itemTitle = item.title;
            if ( ( itemTitle != null ) && ( itemTitle.length() > 0 ) )
            {
                title = itemTitle;

                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = ( ( itemArtist != null ) && ( itemArtist.length() > 0 ) );
                boolean hasAlbum = ( ( itemAlbum != null ) && ( itemAlbum.length() > 0 ) );
                boolean hasYear = ( ( itemYear != null ) && ( itemYear.length() > 0 ) );

                if ( ( hasArtist ) || ( hasAlbum ) || ( hasYear ) )
                {
                    title += " (";
                    boolean hasPreviousItem = false;
                    if ( hasArtist )
                    {
                        title += itemArtist;
                        hasPreviousItem = true;
                    }

                    if ( hasAlbum )
                    {
                        if ( hasPreviousItem )
                        {
                            title += ", ";
                        }
                        title += itemAlbum;
                        hasPreviousItem = true;
                    }

                    if ( hasYear )
                    {
                        if ( hasPreviousItem )
                        {
                            title += ", ";
                        }
                        title += itemYear;
                        hasPreviousItem = true;
                    }

                    title += ")";
                }

                if ( item.showsUrl() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ( ( uri != null ) && ( uri.length() > 0 ) )
                {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

}
