/*
 * Tests screen Audio286207 end to end. @Before mounts storage, keeps the shared player and opens
 * the screen from the launcher. Each test drives buttons, the options menu or a row's context menu
 * through ScreenTestBase helpers. Results are read from the player, the visible texts, toasts,
 * stored preferences, broadcasts and started activities. Track info is read only after the base
 * class waits for the screen's lookup task.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio286207 ("Goyang Nasi Padang 3") opened from the launcher and used as a user would:
 * two bundled tones and a live stream.
 */
public class Audio286207Test extends ScreenTestBase<Audio286207> {
    /**
     * This package prefix is shared by the preferences file name and the ringtone broadcast
     * action.
     */
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";
    private AudioService player;

    public Audio286207Test() {
        super(Audio286207.class, "Goyang Nasi Padang 3");
    }

    @Before
    public void openFromLauncher() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Taken before open(); the tests read playback state through it afterwards, so it must be
        // the player the screen drives.
        player = AppStart.player;
        open();
    }

    /** Waits for the track-info lookup and returns the text the info dialog shows in this view. */
    private String trackInfo(int id) throws Exception {
        // The base helper waits for the screen's lookup task and returns the dialog it produced.
        final TextView view = (TextView) trackInfo(screen.trackInfoTask).findViewById(id);
        // Fields the dialog hides come back as null.
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() throws Exception {
        assertEquals("Goyang Nasi Padang 3", screen.getTitle().toString());
        // The screen's texts start with the controls' title, current time and total time, then
        // each row's title and description.
        assertEquals(Arrays.asList("Tone 1", "0:00", "3:00", "Tone 1", "Bundled placeholder tone", "Tone 2",
                "Bundled placeholder tone", "Live stream", "Live stream on this machine"), AppStart.texts(screen));
        assertPlaying("Tone 1");
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        click(row(1));

        assertPlaying("Tone 2");
        // The playlist's index follows the tapped row.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A bundled track's seek bar is enabled, with its three minutes, 180000 ms, as the
        // maximum.
        assertTrue(seekBar.isEnabled());
        assertEquals(180000, seekBar.getMax());
        assertEquals("3:00", text(R.id.time_total));
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertFalse(showsPause());
        // Play resumes the same track.
        click(R.id.play);
        assertPlaying("Tone 1");

        click(R.id.next);
        assertPlaying("Tone 2");
        click(R.id.prev);
        assertPlaying("Tone 1");

        menuItem(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertFalse(showsPause());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences(RT + "AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // The choice is stored at once, in the AudioActivity preferences file that the screens
        // share.
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The options menu sets the shuffle mode directly, without cycling.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

        final String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }
        // After the cycle ends at off, the menu jumps straight to all tracks, and that choice is
        // stored as well.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfTheFirstTrackAndOfTheLiveStream() throws Exception {
        // The first row's item id is 0: its context actions are handled, not passed on.
        choose(0, "Track info");
        assertEquals("Tone 1", trackInfo(R.id.title_text));
        assertEquals("Bundled placeholder tone", trackInfo(R.id.description_text));
        // The artist field is hidden for a tone without tags.
        assertNull(trackInfo(R.id.artist_text));

        serveStatusPage();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it on
        // every showDialog), so the closed dialog is dropped for the next one to show new fields.
        screen.removeDialog(2);
        choose(2, "Track info");
        // The dialog shows the platform line separator where the expected texts have newlines.
        final String separator = System.getProperty("line.separator");
        assertEquals(LIVE_TITLE.replace("\n", separator), trackInfo(R.id.title_text));
        assertEquals(LIVE_FIGURES.replace("\n", separator), trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void rotationKeepsTheLiveStreamsTrackInfo() throws Exception {
        serveStatusPage();

        showTrackInfoThenRotate(2);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void setAsNotificationSoundThroughItsPermissions() throws Exception {
        // Write-settings access starts denied, so the rationale and the settings screen come
        // first.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as notification sound");

        allowSettingsThenStorage(Activity.RESULT_OK);

        assertEquals(RT + "SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Row 2 is the live stream, and no service is started for it.
        choose(2, "Set as alarm sound");

        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareATrackOrWhatIsPlaying() throws Exception {
        choose(2, "Share");
        // A live stream is shared with its URL on the loopback server.
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sharedText());

        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu's share goes out as a plain-text intent that carries the playing track.
        final Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        assertReopeningLeavesTheTrackPlaying(1);
    }
}
