/*
 * Tests screen Audio286203 end to end through the shared ScreenTestBase helpers. setUp fills a
 * path-to-body map and starts the local server from it, and only then does each test open the
 * screen, so the remote playlist and the stream's status page come from that map. Tests then click
 * controls, rows and menus and check the resulting texts, toasts, player state, stored modes and
 * broadcasts. The map stays live after the server starts, which lets a test drop or change the
 * playlist between loads.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives screen Audio286203 as a user would, opened from its launcher entry. Its list is the
 * expandable one: the remote playlist and the live stream's status page come from this machine's
 * server on the loopback port of the track data. ShadowMediaPlayer decodes every track as three
 * minutes of audio.
 */
public class Audio286203Test extends ScreenTestBase<Audio286203> {
    /**
     * Maps a request path to its page body; a change made mid-test is what the next fetch sees, as
     * errorPaths relies on, hence a concurrent map.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<String, String>();

    public Audio286203Test() {
        // The second argument is the label of the screen's launcher entry, which the base class
        // uses to reach it.
        super(Audio286203.class, "Goyang Nasi Padang 1");
    }

    @Before
    public void setUp() throws Exception {
        pages.put("/playlist.m3u", AppStart.PLAYLIST);
        pages.put("/7.html", STATUS_PAGE);
        server = AppStart.serve(pages);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void listShowsTheTracksAndTheFirstPlays() throws Exception {
        open();

        // One bundled tone, the playlist's two remote tones and the live stream, in list order;
        // the first row starts playing on open.
        assertEquals(Arrays.asList("Tone 1", "Remote tone 1", "Remote tone 2", "Live stream"), rowTitles());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();

        click(row(1));

        assertEquals("Remote tone 1", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar counts milliseconds: three minutes is 180000, and the 1:00 below is 60000.
        assertEquals(180000, seekBar.getMax());

        // The user drags the bar to 1:00; the player's position broadcast moves it there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        // Idling delivers the seek and the position broadcast that moves the bar.
        idle();
        assertEquals(60000, seekBar.getProgress());
        // Two more seconds of main-looper time let playback advance, so the clock reads 1:02
        // rather than 1:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void pauseSwapsPauseForPlayAndBlinksTheTime() throws Exception {
        open();

        click(R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // The time blinks, so its visibility is compared with its own state half a second earlier,
        // not with a fixed value.
        final boolean before = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!before, shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();

        click(R.id.next);
        assertEquals("Remote tone 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
    }

    @Test
    public void stopFromTheMenuClearsTheControls() throws Exception {
        open();

        menuItem(R.id.stop);

        assertStoppedAndCleared();

        // With nothing playing, jumping to the current track only shows a toast.
        menuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsCycleAndPersistAcrossARestart() throws Exception {
        open();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        // Destroying the activity makes the next open() build a new one that reads the modes back
        // from storage.
        controller.pause().stop().destroy();
        open();

        // The restarted screen goes on from the stored modes.
        click(R.id.indicator_shuffle);
        // Shuffle was stored on, so one click turns it off; repeat was stored as all songs, and in
        // the cycle one, all, off the next click is off.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
        // The tags go onto the bundled files before the screen opens, so the lookup reads them
        // from the file.
        tagBundledFiles("Tagged tone", "Tone Artist", "Tone Album", "2024");
        open();

        choose(0, R.string.audio_context_menu_track_info);

        // The fields in order are title, artist, album, year, the server figures (empty for a
        // file) and the description.
        assertShows(trackInfo(), "Tagged tone", "Tone Artist", "Tone Album", "2024", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        open();

        // Row 3 is the live stream; its figures come from the served status page.
        choose(3, R.string.audio_context_menu_track_info);

        assertShows(trackInfo(), LIVE_TITLE, "", "", "", LIVE_FIGURES, "Live stream on this machine");
    }

    @Test
    public void rotationKeepsTheShownTrackInfo() throws Exception {
        open();

        showTrackInfoThenRotate(3);

        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void aLookupOfABundledTrackRestoredBeforeTheListIsBackShowsTheTracksOwnTexts() throws Exception {
        open();
        // The first row's lookup is under way when the phone turns; the list comes back later.
        screen.trackInfoPendingItem = AppStart.player.getCurrentItem();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        screen = controller.get();

        // The progress dialog comes back as the framework restores it, which starts the lookup again;
        // without the list's folder the file is not found.
        screen.showDialog(3);

        // Only the title falls back to the list item's own; the tag fields and the server figures
        // stay empty.
        assertShows(trackInfo(), "Tone 1", "", "", "", "", "Bundled placeholder tone");
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissionsToSetRingtoneService() throws Exception {
        // Write-settings access starts denied, so choosing the sound must first go through the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        choose(0, R.string.audio_context_menu_notification_sound);

        assertEquals(2, allowSettingsThenStorage(Activity.RESULT_OK).requestCode);
        // After both grants the service has set the notification sound and sent its RINGTONE_SET
        // broadcast.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();

        choose(1, R.string.audio_context_menu_share);

        // A remote track is shared with its title and its URL on the loopback server.
        assertEquals("Listening to Remote tone 1 http://127.0.0.1:18765/track1.wav", sharedText());
    }

    @Test
    public void errorPaths() throws Exception {
        // No playlist: the remote list cannot be fetched, so the expansion fails.
        pages.remove("/playlist.m3u");
        open();
        // A failed playlist fetch leaves no rows at all, not even the bundled tone.
        assertEquals(Arrays.asList(), rowTitles());
        click(R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());

        // An invalid item: the list is refreshed to a shorter one while the last row's menu is open.
        pages.put("/playlist.m3u", AppStart.PLAYLIST);
        // This refresh brings back the four rows, so row 3 exists when its menu opens.
        menuItem(R.id.refresh);
        pages.put("/playlist.m3u", "#EXTINF:-1,Remote tone 1\ntrack1.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The second refresh has not run yet, so this menu belongs to row 3 of the four-row list;
        // runServices then completes the refresh and leaves three rows.
        final AlertDialog menu = menu(3);
        AppStart.runServices();
        assertEquals(Arrays.asList("Tone 1", "Remote tone 1", "Live stream"), rowTitles());
        pick(menu, screen.getString(R.string.audio_context_menu_share));
        // Row 3 no longer exists in the shorter list, so the menu's action finds no track.
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        open();

        assertReopeningLeavesTheTrackPlaying(1);
    }
}
