/*
 * Tests screen Audio286208 end to end. @Before opens it from the launcher, and each test drives
 * its buttons, options menu and the rows' context menu through ScreenTestBase helpers. The tests
 * check the shared player, visible texts, toasts, stored modes, broadcasts and the sounds set. The
 * local trackInfo(int) picks Track info from a row and returns the info dialog's decor view once
 * the lookup finishes, so single fields can be read from it.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens screen 08 from the launcher and uses it as a user would: its list is two bundled tones
 * and a live stream on this machine (not expandable). AppStart does the device's part: it runs the
 * service intents the screen starts, and the player decodes every track as three minutes.
 */
public class Audio286208Test extends ScreenTestBase<Audio286208> {
    /**
     * Package prefix of the preferences file and of the ringtone broadcast action.
     */
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";

    public Audio286208Test() {
        super(Audio286208.class, "Audio286208");
    }

    @Before
    public void openScreen() throws Exception {
        open();
    }

    /** Waits for the track-info lookup the progress dialog started, then shows its result. */
    private View trackInfo(int index) throws Exception {
        choose(index, "Track info");
        // The decor view lets text(dialog, id) find any field of the info dialog.
        return trackInfo(screen.trackInfoTask).getWindow().getDecorView();
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() {
        final RecyclerView list = screen.findViewById(R.id.recycler);

        assertEquals("Goyang Nasi Padang 4", screen.getTitle().toString());
        // There is one child per row: two tones and the stream.
        assertEquals(3, list.getChildCount());
        assertEquals(Arrays.asList("Tone 1", "Bundled placeholder tone", "Tone 2", "Bundled placeholder tone",
                "Live stream", "Live stream on this machine"), AppStart.texts(screen).subList(3, 9));
        assertPlaying("Tone 1");
        // The list is built from its arrays, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));

        assertPlaying("Tone 2");
        assertEquals("3:00", text(R.id.time_total));
        // The seek bar is enabled for a bundled track.
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseNextPrevAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.next);
        assertPlaying("Tone 2");
        click(R.id.prev);
        assertPlaying("Tone 1");

        menuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        // Stop resets the clock and offers play again.
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        final View time = screen.findViewById(R.id.time_current);
        click(R.id.pause);

        // Pausing hides the time at once, and every 500 ms of main-looper time flips it.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        // While playing, the time stays visible through 1.5 s.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // The two clicks step to one track, then to all tracks.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());

        // The menu items override the modes set by the buttons, and both are stored as their enum
        // names.
        menuItem(R.id.shuffle_mode_off);
        menuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());
        assertEquals("SEQUENTIAL", app.getSharedPreferences(RT + "AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", app.getSharedPreferences(RT + "AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTitleAndDescription() throws Exception {
        final View dialog = trackInfo(1);

        assertEquals("Tone 2", text(dialog, R.id.title_text));
        assertEquals("Bundled placeholder tone", text(dialog, R.id.description_text));
        // A bundled tone has no server figures, so that field is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        // The live lookup reads the served status page.
        serveStatusPage();

        final View dialog = trackInfo(2);

        // Expected newlines become the platform line separator the dialog uses.
        final String lines = System.getProperty("line.separator");
        assertEquals(LIVE_TITLE.replace("\n", lines), text(dialog, R.id.title_text));
        assertEquals(LIVE_FIGURES.replace("\n", lines), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void rotationKeepsTheLiveStreamsTrackInfo() throws Exception {
        serveStatusPage();

        showTrackInfoThenRotate(2);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void setAsRingtoneThroughItsPermissions() throws Exception {
        // A fresh install: no write-settings access, no storage permission, storage mounted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Row 0 is Tone 1.
        choose(0, "Set as ringtone");
        // The rationale's OK opens the system settings screen; the user allows access there, then
        // grants the storage permission.
        allowSettingsThenStorage(Activity.RESULT_OK);

        // The service reports the tone as set with its RINGTONE_SET broadcast.
        assertEquals(RT + "SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromTheRowAndFromTheMenu() throws Exception {
        choose(1, "Share");
        // The row's share sends that row's track.
        assertEquals("Listening to Tone 2", sharedText());

        menuItem(R.id.share);
        // The menu's share sends the playing track, still Tone 1.
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        assertReopeningLeavesTheTrackPlaying(1);
    }
}
