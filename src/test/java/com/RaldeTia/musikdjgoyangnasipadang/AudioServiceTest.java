/*
 * Exercises AudioService under Robolectric. setUp builds a three-item list from resources, creates
 * the service and hands it that list. Each test then sends action intents through send, which
 * calls onStartCommand and drains the main looper, so posted callbacks and broadcasts have landed
 * before the asserts run. Broadcasts are read back from the shadow application's record and
 * filtered by action name. Advancing the looper clock with idleFor stands in for playback time,
 * because every source lasts 1000 ms.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService with the intents the screens send, over screen 04's list (two bundled tones
 * and a live stream). Robolectric's MediaPlayer shadow decodes every source as one second of audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used here; broadcasts() appends
     * "broadcast." and the given name to it.
     */
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports a 1000 ms duration and no preparation delay. Preparing
        // finishes on the next idle, and idling for 1000 ms plays a track to its end, which
        // triggers the repeat logic.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio286204/playlist_test";
        playlist = builder.fromResources(app, R.array.Audio286204_track_files, R.array.Audio286204_track_titles,
                R.array.Audio286204_track_descriptions, R.array.Audio286204_track_types).build();
        // Built through Robolectric's controller so onCreate runs before the service is used.
        service = Robolectric.buildService(AudioService.class).create().get();
        // As a screen does once bound: hand over the list, then send commands.
        service.setPlaylist(playlist);
        // Tests begin playback themselves with an explicit play action.
        service.startIndex = 0;
        service.setAutoplay(false);
    }

    /**
     * Builds an explicit intent for the service that carries the track index and player type 0. It
     * delivers the intent straight to onStartCommand with start id 1, then idles the main looper
     * so state changes and broadcasts queued there have run.
     */
    private void send(String action, int index) {
        final Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(RT + "extra.TRACK_INDEX", index);
        intent.putExtra(RT + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects, in send order, every broadcast whose action is the prefix plus "broadcast." plus
     * the name. For example, "STATE_CHANGED" matches RT + "broadcast.STATE_CHANGED".
     */
    private List<Intent> broadcasts(String name) {
        final List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((RT + "broadcast." + name).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    /**
     * Most recent broadcast of that name; if none was sent, list.get(-1) throws and the test
     * fails.
     */
    private Intent last(String name) {
        final List<Intent> list = broadcasts(name);
        return list.get(list.size() - 1);
    }

    /**
     * Checks that the state, the service's item and the playlist's own current index all agree, so
     * service and list cannot drift apart unnoticed.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertSame(playlist.itemAt(index), service.getCurrentItem());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playOfTrackOneBindsPlaysAndBroadcastsIt() {
        final Intent start = new Intent(RT + "audio.action.START", null, app, AudioService.class);
        // onBind returns a ServiceBinder whose serviceRef holds this service. Before any play, the
        // now-playing text is the no_track string.
        assertSame(service, ((ServiceBinder) service.onBind(start)).serviceRef.get());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());

        send(service.getPlayAction(), 1);

        final AudioItem item = playlist.itemAt(1);
        assertPlaying(1);
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        assertEquals(item.title, service.getNowPlayingText());
        // The state broadcast carries the state name, the player type echoed from the intent, the
        // current item as a parcelable and the default category, which receivers filtering on
        // CATEGORY_DEFAULT need.
        final Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(RT + "extra.STATE"));
        assertEquals(0, state.getIntExtra(RT + "extra.PLAYER_TYPE", -1));
        assertTrue(item.isSameAs((AudioItem) state.getParcelableExtra(RT + "extra.CURRENT_ITEM")));
        assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals(item.title, last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(RT + "extra.NOW_PLAYING_TEXT"));
        // One play of one track gives exactly one TRACK_CHANGED.
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
    }

    @Test
    public void pauseResumeNextPreviousStopAndSeek() {
        send(service.getPlayAction(), 0);
        // 300 ms of simulated playback before pausing, which is why the resumed position below is
        // 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        send(service.getPauseAction(), 0);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(RT + "extra.STATE"));
        // Play after pause resumes rather than restarts: the position stays 300 and TRACK_CHANGED
        // is not sent again.
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        assertEquals(300, service.getPosition());
        assertEquals(1, broadcasts("TRACK_CHANGED").size());

        // seekTo is called directly, not through send, so the looper is idled by hand before
        // POSITION_CHANGED can be read.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(RT + "extra.SEEK_POSITION", -1));

        // Next goes from 0 to 1, then to 2, the live stream, hence isStreaming. Previous goes back
        // to 1.
        send(service.getNextAction(), 0);
        assertPlaying(1);
        send(service.getNextAction(), 0);
        assertPlaying(2);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), 0);
        assertPlaying(1);

        // Stop clears everything: the playlist's playbackState follows, the current item is null,
        // prepared is false and the position reads -1.
        send(service.getStopAction(), 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertNull(service.getCurrentItem());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getPosition());
        assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(RT + "extra.STATE"));
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        // With ALL_TRACKS, finishing the last item, index 2, after its 1000 ms wraps to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(0);

        // ONE_TRACK replays index 0. The count stays at 2: one for the first play, one for the
        // wrap, and none for the replay.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(0);
        assertEquals(2, broadcasts("TRACK_CHANGED").size());

        // OFF moves from 0 to 1 on completion, but completing the last item, 2, ends in Stopped
        // instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertPlaying(1);
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aTrackThatFailsToPrepareBroadcastsError() {
        final AudioItem live = playlist.itemAt(2);
        // Registers an IOException for the live stream's uri, so the shadow player fails to
        // prepare it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(live.uri), new IOException("Prepare failed"));

        send(service.getPlayAction(), 2);

        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // The error message is player_unable_to_play formatted with the failing item's title, and
        // the state ends Stopped.
        assertEquals(app.getString(R.string.player_unable_to_play, live.title),
                last("ERROR").getStringExtra(RT + "extra.ERROR_MESSAGE"));
    }
}
