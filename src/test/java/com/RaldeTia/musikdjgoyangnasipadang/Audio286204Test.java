/*
 * Tests screen Audio286204 end to end. @Before opens it from the launcher, and each test then
 * drives buttons, the options menu or a row's context menu through ScreenTestBase. The tests check
 * the shared player, the visible texts, toasts, stored preferences and started services. Track
 * info is looked up in the background, so trackInfoTexts polls until the screen reports the sheet
 * shown before reading it.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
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
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens Audio286204 from the launcher as a user would (its list: two bundled tones and a live
 * stream) and drives it through its buttons, menus and the rows' context menu.
 */
public class Audio286204Test extends ScreenTestBase<Audio286204> {
    public Audio286204Test() {
        super(Audio286204.class, "Audio286204");
    }

    @Before
    public void openFromLauncher() throws Exception {
        open();
    }

    @Test
    public void listsItsTracksAndPlaysTheFirst() {
        final List<String> texts = AppStart.texts(screen);

        // The check uses containsAll rather than equality, since the screen's texts also include
        // the controls' title and times.
        assertTrue(texts.toString(), texts.containsAll(List.of("Tone 1", "Tone 2", "Live stream", "Live stream on this machine")));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));

        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        // Only the playing row shows the indicator, and tapping row 1 moves it off row 0.
        assertTrue(row(1).findViewById(R.id.audio_row_indicator).getVisibility() == View.VISIBLE);
        assertTrue(row(0).findViewById(R.id.audio_row_indicator).getVisibility() != View.VISIBLE);
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // Next and previous also work while paused.
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        menuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        // Stop resets the seek bar and the clock to zero and shows the play button.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());

        // The repeat button cycles one track, all tracks, off; the two arrays pair each click with
        // its toast and its mode.
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], AppStart.player.getRepeatMode());
        }

        // Kept for every screen in the shared preferences.
        click(R.id.indicator_repeat);
        // The fourth click wraps back to ONE_TRACK. Both modes are stored in the AudioActivity
        // preferences file, not in one named for this screen.
        final SharedPreferences kept = screen.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", kept.getString("REPEAT_MODE", null));
    }

    /** Waits for the track-info sheet (its lookup runs in the background) and returns its texts. */
    private List<String> trackInfoTexts() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each time so
        // the background result can be delivered. It stops early once showingTrackInfo is set, and
        // reads the latest dialog anyway if it never is.
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            idle();
        }
        final List<String> texts = new ArrayList<String>();
        // TRACK_INFO gives the field ids in the sheet's order.
        for (int id : TRACK_INFO) {
            final View text = ShadowDialog.getLatestDialog().findViewById(id);
            // A hidden field becomes null, so a missing tag shows up as null in the list.
            texts.add(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void trackInfoOfATonesAndOfTheLiveStream() throws Exception {
        // A bundled tone shows its title and description only.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Tone 1", null, null, null, null, "Bundled placeholder tone"), trackInfoTexts());

        // The live stream's lookup needs the status page, which is served from here on.
        serveStatusPage();
        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a managed dialog only when it creates it, so the closed sheet is
        // dropped for the next one to show new fields.
        screen.removeDialog(2);
        choose(2, R.string.audio_context_menu_track_info);
        // The sheet's text uses the platform line separator, so the expected newlines are
        // converted to match.
        final String separator = System.getProperty("line.separator");
        assertEquals(Arrays.asList(LIVE_TITLE.replace("\n", separator), null, null, null,
                LIVE_FIGURES.replace("\n", separator), "Live stream on this machine"), trackInfoTexts());
    }

    @Test
    public void rotationKeepsTheLiveStreamsTrackInfo() throws Exception {
        serveStatusPage();

        showTrackInfoThenRotate(2);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsTheTone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access starts denied, so the rationale and the settings screen come
        // first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_ringtone);

        allowSettingsThenStorage(Activity.RESULT_OK);

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 2 is the live stream.
        choose(2, R.string.audio_context_menu_alarm_sound);

        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        // No service is started for a stream.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheRowsTrackOrTheOnePlaying() throws Exception {
        choose(1, R.string.audio_context_menu_share);
        // From a row, that row's track is shared; the options menu shares the one playing, which
        // is still Tone 1.
        assertEquals("Listening to Tone 2", sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        assertReopeningLeavesTheTrackPlaying(1);
    }
}
