/*
 * Tests of screen Audio286213, where track info is looked up in the background, so awaitTrackInfo
 * polls until the screen's trackInfoTask is cleared before reading the dialog. setUp serves the
 * live stream's status page and mounts storage before every test. Each test then opens the screen
 * itself, which lets it tag files or refuse write-settings first. Playback, seeking, shuffle and
 * repeat, track info for tagged, untagged and live tracks, ringtone permissions and sharing are
 * checked against AppStart.player, the views and the toasts.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives screen Audio286213 (two bundled tones and a live stream) as a user would, opened from its
 * launcher entry; the live stream's status page comes from this machine's server on the loopback
 * port of the track data. ShadowMediaPlayer decodes every track as three minutes of audio.
 */
public class Audio286213Test extends ScreenTestBase<Audio286213> {
    public Audio286213Test() {
        super(Audio286213.class, "Goyang Nasi Padang 7");
    }

    @Before
    public void setUp() throws Exception {
        // The page is served here, before any test opens the screen, so every live track-info
        // lookup can reach it.
        serveStatusPage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Waits for the track-info lookup, which runs in the background; returns the last dialog. */
    private Dialog awaitTrackInfo() throws Exception {
        // Up to 1000 rounds of 10 ms, about ten seconds, alternate a sleep for the background
        // lookup with idle() for the main thread until trackInfoTask is null; if it never clears,
        // the caller just gets whatever dialog was shown last.
        for (int i = 0; i < 1000 && screen.trackInfoTask != null; i++) {
            Thread.sleep(10);
            idle();
        }
        // The untagged-tone test ignores this result and checks the toast instead.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheTracksAndTheFirstPlays() throws Exception {
        open();

        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream"), rowTitles());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();

        click(row(1));

        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The user drags the bar to 1:00: the player seeks there.
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle();
        // Unlike Audio286210, no clock time is run, so the position is the seek target itself,
        // within 100 ms, and the shown time is 1:00.
        assertEquals(60000, AppStart.player.getPosition(), 100);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        open();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Next and previous are pressed while paused; after prev the player is found playing
        // again.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());

        menuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuReachThePlayer() throws Exception {
        open();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledToneWithItsListDescription() throws Exception {
        // Title, artist and year tags are set and one tag is left null; the dialog shows the tags,
        // while the description comes from the list rather than the file.
        tagBundledFiles("Tagged tone", "Tone Artist", null, "2024");
        open();

        choose(1, R.string.audio_context_menu_track_info);

        // The empty third slot corresponds to the null tag, and the server-figures slot is empty
        // for a bundled tone.
        assertShows(awaitTrackInfo(), "Tagged tone", "Tone Artist", "", "2024", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfAnUntaggedToneSaysItHasNone() throws Exception {
        open();

        choose(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        // With no tags at all, the lookup ends in this toast rather than a dialog.
        assertEquals("The file contains no track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        open();

        choose(2, R.string.audio_context_menu_track_info);

        assertShows(awaitTrackInfo(), LIVE_TITLE, "", "", "", LIVE_FIGURES, "Live stream on this machine");
    }

    @Test
    public void rotationKeepsTheLiveStreamsTrackInfo() throws Exception {
        open();

        showTrackInfoThenRotate(2);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionsToSetRingtoneService() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        // Here row 1, Tone 2, is set as the ringtone, starting with write-settings refused.
        choose(1, R.string.audio_context_menu_ringtone);
        // The screen explains why it needs to write settings and opens the system's page for it;
        // then it asks for storage, and the user allows it.
        assertEquals(1, allowSettingsThenStorage(Activity.RESULT_OK).requestCode);

        // A default ringtone now exists, and SetRingtoneService's RINGTONE_SET is the last
        // broadcast.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        open();

        // Share from the options menu gives the playing Tone 1; the live row's own share then adds
        // its stream address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());

        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sharedText());
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        open();

        assertReopeningLeavesTheTrackPlaying(1);
    }
}
