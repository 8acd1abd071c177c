/*
 * Acceptance tests for screen Audio286210, each opening it through the inherited open() and then
 * acting through ScreenTestBase helpers such as click, choose and menuItem while checking
 * AppStart.player, the views and the toasts. setUp mounts external storage before every test, so
 * only the refusal test sees missing storage, by unmounting it itself. Setup that the screen must
 * find already in place is done before open(): the status page, file tags, write-settings mode and
 * permissions.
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives screen Audio286210 as a user would, opened from its launcher entry. Its list is built
 * from the bundled tracks and one live stream; the stream's status page comes from this machine's
 * server on the loopback port of the track data, started by the test that reads it.
 * ShadowMediaPlayer decodes every track as three minutes of audio.
 */
public class Audio286210Test extends ScreenTestBase<Audio286210> {
    public Audio286210Test() {
        super(Audio286210.class, "Goyang Nasi Padang 5");
    }

    @Before
    public void setUp() throws Exception {
        // Mounted storage is the starting point for every test; soundsThatCannotBeSetAreRefused
        // unmounts it later to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The view's text, or "" while it is hidden. */
    @Override
    String text(View root, int id) {
        final TextView view = root.findViewById(id);
        // A view that is not VISIBLE, whether GONE or INVISIBLE, counts as "", so checks such as
        // the blinking time compare against an empty string rather than stale text left in a
        // hidden view.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void listShowsTheTracksAndTheFirstPlays() throws Exception {
        open();

        // Row order follows the bundled track arrays with the live stream last, which is why later
        // tests use index 2 for the stream.
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream"), rowTitles());
        assertEquals("Tone 1", text(R.id.track_title));
        // The screen starts the first row playing on its own, without any tap.
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        // The list is not expandable, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();

        click(row(1));

        assertEquals("Tone 2", text(R.id.track_title));
        // Every track decodes as three minutes, so the total is 180000 ms, shown as 3:00, and the
        // seek bar's max is that same duration in milliseconds.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        final SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());

        // The user drags the bar to 1:00; the player goes on from there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        // Two seconds of main-looper time after seeking to 60000 ms move the shown position to
        // 62000 ms, that is 1:02, so the clock keeps running from the new point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlaySwapTheButtonsAndPauseBlinksTheTime() throws Exception {
        open();

        click(R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // Whether the time starts shown or hidden depends on where the blink is, so the test
        // records the state and only requires that it has flipped 500 ms later.
        final boolean before = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!before, shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        // After play, the time must be visible again rather than left in the hidden half of the
        // blink.
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
    }

    @Test
    public void stopFromTheMenuClearsTheControls() throws Exception {
        open();

        menuItem(R.id.stop);

        assertStoppedAndCleared();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuPersistAcrossARestart() throws Exception {
        open();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menuItem(R.id.repeat_mode_all);
        // The menu sets repeat-all over the one-track mode chosen by the button, so all tracks is
        // the repeat mode in force when the screen restarts.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());

        // Pause, stop and destroy tear this instance down; open() then builds a new one that has
        // to read the modes back.
        controller.pause().stop().destroy();
        open();

        // The restarted screen goes on from the stored modes.
        click(R.id.indicator_shuffle);
        // Shuffle was left on, so one tap turns it off; repeat was left at all tracks, and the
        // next tap gives off.
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledFileShowsItsTitleAndDescription() throws Exception {
        // This screen shows only the playlist's texts, whatever tags the file has.
        tagBundledFiles(null, "Tone Artist", null, null);
        open();

        choose(1, R.string.audio_context_menu_track_info);

        // Only the title and description slots carry text; the artist tag set above stays out, and
        // the server-figures slot is empty for a bundled file.
        assertShows(trackInfo(), "Tone 2", "", "", "", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFiguresAndSurvivesRotation() throws Exception {
        // The status page must be served before the screen first asks for the stream's info.
        serveStatusPage();
        open();

        choose(2, R.string.audio_context_menu_track_info);
        assertShows(trackInfo(), LIVE_TITLE, "", "", "", LIVE_FIGURES, "Live stream on this machine");

        rotate();

        // The rotated instance's showingTrackInfo, trackInfoTitle and trackInfoShoutcast fields
        // must still hold the stream's info.
        assertKeepsLiveTrackInfo(screen.showingTrackInfo, screen.trackInfoTitle, screen.trackInfoShoutcast);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsAndReachesSetRingtoneService() throws Exception {
        // Write-settings is refused at the start, so setting a ringtone has to pass through the
        // settings page before storage is asked for.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        choose(0, R.string.audio_context_menu_ringtone);
        // The screen explains why it needs to write settings, then opens the system's page; then
        // it asks for storage.
        assertEquals(1, allowSettingsThenStorage(Activity.RESULT_OK).requestCode);

        // A default ringtone now exists, and the last broadcast is SetRingtoneService's
        // RINGTONE_SET action, so the request went all the way through.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void shareSendsATrackFromItsMenuAndThePlayingTrackFromTheOptionsMenu() throws Exception {
        open();

        choose(2, R.string.audio_context_menu_share);
        // A live stream's share text adds its stream address after the title, while a bundled
        // track shares only its title.
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sharedText());

        menuItem(R.id.share);
        // Share from the options menu takes the playing track, still Tone 1, not the row last
        // chosen from the context menu.
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void soundsThatCannotBeSetAreRefused() throws Exception {
        // Storage permission is granted up front, so both refusals below come from the track type
        // and the storage state rather than from a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        // Neither refusal broadcasts anything with SetRingtoneService's action prefix.
        assertEquals(0, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService")).count());
    }

    @Test
    public void openingTheScreenAgainLeavesItsPlayingTrackAlone() throws Exception {
        open();

        assertReopeningLeavesTheTrackPlaying(1);
    }

    @Test
    public void rotationWhileItsManagerIsBusyShowsTheListTheManagerHolds() throws Exception {
        open();
        // The manager holds the list and is at work on it, as during a refresh.
        Audio286210_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio286210_track_files, R.array.Audio286210_track_titles,
                R.array.Audio286210_track_descriptions, R.array.Audio286210_track_types).build());
        // The PlaylistManager preferences are marked EXPANDING; commit writes them before
        // returning, so the status is in place when rotate() rebuilds the screen.
        app.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.Audio286210.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistManagerStatus.EXPANDING.name()).commit();

        rotate();
        // The manager's playlist is cleared right after the rotation, so the rows checked below
        // are those the new screen already holds.
        Audio286210_PlaylistManager.setCurrentPlaylist(null);

        final AudioListAdapter rows =
                (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertNotNull(rows);
        // Three rows with Tone 2 at index 1 match the list handed to the manager before the
        // rotation.
        assertEquals(3, rows.getItemCount());
        assertEquals("Tone 2", rows.getItem(1).title);
    }
}
