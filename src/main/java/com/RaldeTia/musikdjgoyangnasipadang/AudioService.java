/*
 * Owns one MediaPlayer, created on the first load and reset for each later track, and plays the
 * Playlist it is given: asset tracks through an asset file descriptor, others by URI. Commands
 * flow from onStartCommand into play, pause, stop or load. load prepares asynchronously and
 * onPrepared starts playback, while onCompletion picks the next track by repeat mode and onError
 * ends in fail. Every change goes through setState, which writes the state into the shared
 * Playlist and broadcasts it within the app's package, next to track and now-playing-text
 * broadcasts. stop also stops the service itself.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the list the screens hand over with setPlaylist. Commands arrive as started intents whose
 * actions are the getters' strings; every change is broadcast to the screens. Shuffle is the
 * list's own order (the screens reorder it), so the player walks it front to back.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.RaldeTia.musikdjgoyangnasipadang.";

    /**
     * Track index used when PLAY carries no TRACK_INDEX extra and when setPlaylist starts
     * autoplay; play falls back to 0 if it is not a valid index.
     */
    public int startIndex;
    private Playlist playlist;
    private boolean autoplay;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next load or stop; duration, position and seek query
     * the player only while it is set.
     */
    private boolean prepared;

    static String assetPath(String folder, String uri) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder
        // leaves the uri as it is.
        return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            // PLAY without a TRACK_INDEX extra uses startIndex.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                // Next and Previous ask the playlist to move on or step back, then load its
                // current item even while paused or stopped; without a playlist they do nothing.
                load(playlist.getCurrentItem());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentItem());
            }
        }

        // START_NOT_STICKY: a killed process is not restarted just to resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroy();
    }

    /**
     * Command intents must use these exact strings: onStartCommand compares against them and
     * ignores any other action.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;

        if (autoplay) {
            // With autoplay on, handing over a list starts playback at startIndex at once.
            play(startIndex);
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these report SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        return currentItem != null && (currentItem.isCacheable() || currentItem.source.isLive());
    }

    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        // -1 is "no selection" in the screens' lists: start from the top.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        final boolean sameTrack = AudioItem.sameTrack(playlist.itemAt(index), currentItem);

        // Resuming needs a paused player on the same uri; a different track, or a stopped service,
        // reloads. Example: PLAY for the track that is already playing or preparing matches
        // neither branch and changes nothing.
        if (state == PlaybackState.Paused && sameTrack) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (state == PlaybackState.Stopped || !sameTrack) {
            playAt(index);
        }
    }

    private void playAt(int index) {
        playlist.setCurrentIndex(index);
        load(playlist.getCurrentItem());
    }

    private void load(AudioItem item) {
        if (item == null) {
            return;
        }

        // currentItem is set before loading, so fail() can name the track if opening it throws.
        currentItem = item;
        prepared = false;

        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
        } else {
            // reset returns the player to its idle state, which setDataSource requires.
            player.reset();
        }

        sendBroadcast(broadcast("TRACK_CHANGED"));
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", item.title));
        setState(PlaybackState.Preparing);

        try {
            if (item.isAsset()) {
                final AssetFileDescriptor fd = getAssets().openFd(assetPath(playlist.folder, item.uri));
                try {
                    // Offset and length select the asset's bytes inside the descriptor; it is
                    // closed in finally once the data source is set or has failed.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            // prepareAsync returns at once; onPrepared or onError follows through the player's
            // callbacks.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void pause() {
        // Only a Playing track pauses; a pause during Preparing is ignored, and playback still
        // starts when preparation ends.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }

        prepared = false;
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Stopping always ends the started service as well.
        stopSelf();
    }

    private void fail() {
        // The message is built before stop() clears currentItem, which the message names.
        final String message = getString(R.string.player_unable_to_play, currentItem.title);
        stop();
        // Screens receive STATE_CHANGED with Stopped before this ERROR broadcast.
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState state) {
        this.state = state;

        // The screens share this list object and draw its rows from playbackState.
        if (playlist != null) {
            playlist.playbackState = state;
        }

        sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                // The app has one player (PodcastPreferences): commands carry type 0, and so does this.
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
    }

    private Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A prepared track always starts playing straight away.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same track. Otherwise the next index plays if isValidIndex accepts
        // it, ALL_TRACKS wraps to index 0 after that, and any other mode stops the service.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
        } else if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex() + 1)) {
            playAt(playlist.getCurrentIndex() + 1);
        } else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
            playAt(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so the player does not also report
        // completion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The new position goes out once the player confirms the seek.
        sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
    }
}
