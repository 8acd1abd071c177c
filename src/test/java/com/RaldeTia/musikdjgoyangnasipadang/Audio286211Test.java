/*
 * Tests of screen Audio286211, in which openFromLauncher mounts storage and opens the screen
 * before every test, so each test begins with the first tone already playing. They check
 * AppStart.player, the visible controls, the stored shuffle and repeat modes, the track-info
 * dialog, the ringtone permissions and the share text, all through the helpers inherited from
 * ScreenTestBase. Context-menu entries are picked by their shown label rather than by string
 * resource. Tests needing the status page call serveStatusPage themselves, after the screen is
 * already open.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens screen Audio286211 ("Goyang Nasi Padang 6") from the launcher and uses it as a user
 * would: its list holds two bundled tones and a live stream, and it starts playing the first.
 */
public class Audio286211Test extends ScreenTestBase<Audio286211> {
    public Audio286211Test() {
        super(Audio286211.class, "Goyang Nasi Padang 6");
    }

    @Before
    public void openFromLauncher() throws Exception {
        // A phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Because the screen is opened here, no test can arrange tags or permissions beforehand;
        // the tests that need them set them up afterwards.
        open();
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() {
        // AppStart.texts lists the screen's texts in layout order: first the playing title with
        // its current and total times, then each row's title followed by its description.
        assertEquals(Arrays.asList("Tone 1", "0:00", "3:00", "Tone 1", "Bundled placeholder tone", "Tone 2",
                "Bundled placeholder tone", "Live stream", "Live stream on this machine"), AppStart.texts(screen));
        assertTrue(AppStart.player.isPlaying());
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void refreshIsNotOfferedForItsBundledList() {
        final Menu options = shadowOf(screen).getOptionsMenu();

        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.share));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));

        assertTrue(AppStart.player.isPlaying());
        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        // Only the playing row shows its indicator; the other rows are INVISIBLE, so they keep
        // their space.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
    }

    @Test
    public void pauseNextPrevAndStop() throws Exception {
        click(R.id.pause);
        assertTrue(AppStart.player.isPaused());
        assertTrue(shown(R.id.play));

        // Next from a paused player moves to Tone 2 and starts it playing.
        click(R.id.next);
        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertTrue(AppStart.player.isPlaying());

        click(R.id.prev);
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);

        menuItem(R.id.stop);
        assertTrue(AppStart.player.isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets the shown position to 0:00 and brings the play button back.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        // Both modes are kept in the preferences file named for AudioActivity, under the keys
        // PLAYLIST_MODE and REPEAT_MODE.
        final SharedPreferences kept = screen.getSharedPreferences(
                "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());
        // The stored value is the enum constant's name.
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());

        // The menu choices override what the buttons set: repeat moves from one track to all
        // tracks, and shuffle goes back to sequential.
        menuItem(R.id.repeat_mode_all);
        menuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
        assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));
        final Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand, so the check marks reflect the player's current
        // modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        choose(0, "Track info");
        // The dialog for the screen's trackInfoTask is read through its window's decor view, which
        // holds its text views.
        final View info = trackInfo(screen.trackInfoTask).getWindow().getDecorView();

        assertEquals("Tone 1", text(info, R.id.title_text));
        assertEquals("Bundled placeholder tone", text(info, R.id.description_text));
        // A bundled track has no server figures, so that view is GONE rather than merely empty.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerFigures() throws Exception {
        serveStatusPage();
        choose(2, "Track info");
        final View info = trackInfo(screen.trackInfoTask).getWindow().getDecorView();
        // LIVE_TITLE and LIVE_FIGURES use \n, but the dialog shows the system line separator, so
        // the expected texts are converted before comparing.
        final String lines = System.getProperty("line.separator");

        assertEquals(LIVE_TITLE.replace("\n", lines), text(info, R.id.title_text));
        assertEquals(LIVE_FIGURES.replace("\n", lines), text(info, R.id.shoutcast_text));
    }

    @Test
    public void setAsNotificationSoundAsksForSettingsThenStorage() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);

        choose(1, "Set as notification sound");
        // The user allows the app to modify settings and comes back, then allows it to save files.
        allowSettingsThenStorage(Activity.RESULT_CANCELED);

        // The settings page returned RESULT_CANCELED, yet the notification sound is still set,
        // while the alarm default stays null, so only the chosen type was written.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsToldNotSet() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // MEDIA_REMOVED also counts as having no storage, just as MEDIA_UNMOUNTED does in the
        // other screens' tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        // No service was started for either refusal.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        choose(1, "Share");
        assertEquals("Listening to Tone 2", sharedText());

        menuItem(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void trackInfoAndTheTitleOutliveARotation() throws Exception {
        serveStatusPage();

        // Row 2's info dialog is shown and then the screen is rotated; the playing title, still
        // Tone 1, must also survive.
        showTrackInfoThenRotate(2);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        assertReopeningLeavesTheTrackPlaying(1);
    }
}
