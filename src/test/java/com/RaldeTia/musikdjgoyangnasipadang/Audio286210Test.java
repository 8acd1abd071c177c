package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives screen Audio286210 as a user would, opened from its launcher entry. Its list is built
 * from the bundled tracks and one live stream; the stream's status page comes from this machine's
 * server on the loopback port of the track data, started by the test that reads it.
 * ShadowMediaPlayer decodes every track as three minutes of audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286210Test {
    private static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
    private static final String LIVE_FIGURES =
            "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps";

    private HttpServer server;
    private Activity launcher;
    private ActivityController<Audio286210> controller;
    private Audio286210 screen;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = AppStart.launch();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Taps the screen's launcher entry and lets the services it starts run. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio286210.class, AppStart.open(launcher, "Goyang Nasi Padang 5")).setup();
        screen = controller.get();
        AppStart.runServices();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private List<String> rowTitles() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.audio_row_title));
        }
        return titles;
    }

    /** The view's text, or "" while it is hidden. */
    private static String text(View root, int id) {
        final TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    private void menuItem(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        AppStart.runServices();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks the entry from its context menu. */
    private void choose(int index, int entry) throws Exception {
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < entries.getCount(); i++) {
            names.add(entries.getItem(i).toString());
        }
        assertTrue(names.toString(), names.contains(screen.getString(entry)));
        shadowOf(menu).clickOnItem(names.indexOf(screen.getString(entry)));
        AppStart.runServices();
    }

    /** Waits for the track-info dialog; its lookup runs in the background. */
    private Dialog trackInfo() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static void assertShows(Dialog dialog, String title, String artist, String album, String year,
            String shoutcast, String description) {
        final View root = dialog.getWindow().getDecorView();
        assertEquals(Arrays.asList(title, artist, album, year, shoutcast, description), Arrays.asList(
                text(root, R.id.title_text), text(root, R.id.artist_text), text(root, R.id.album_text),
                text(root, R.id.year_text), text(root, R.id.shoutcast_text), text(root, R.id.description_text)));
    }

    private String lastBroadcast() {
        final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void listShowsTheTracksAndTheFirstPlays() throws Exception {
        open();

        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Live stream"), rowTitles());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        // The list is not expandable, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();

        row(1).performClick();
        AppStart.runServices();

        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());

        // The user drags the bar to 1:00; the player goes on from there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void pauseAndPlaySwapTheButtonsAndPauseBlinksTheTime() throws Exception {
        open();

        click(R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        final boolean before = shown(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!before, shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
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

        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuPersistAcrossARestart() throws Exception {
        open();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());

        controller.pause().stop().destroy();
        open();

        // The restarted screen goes on from the stored modes.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledFileShowsItsTitleAndDescription() throws Exception {
        // The decoder has tags for any bundled file; this screen shows only the playlist's texts.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        final DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        open();

        choose(1, R.string.audio_context_menu_track_info);

        assertShows(trackInfo(), "Tone 2", "", "", "", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFiguresAndSurvivesRotation() throws Exception {
        server = AppStart.serve(Collections.singletonMap("/7.html", STATUS_PAGE));
        open();

        choose(2, R.string.audio_context_menu_track_info);
        assertShows(trackInfo(), "Live stream\n\nArtist - Song", "", "", "", LIVE_FIGURES, "Live stream on this machine");

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        screen = controller.get();
        AppStart.runServices();

        assertShows(trackInfo(), "Live stream\n\nArtist - Song", "", "", "", LIVE_FIGURES, "Live stream on this machine");
    }

    /** The system's answer for "modify system settings", which the user changes on its page. */
    private static void allowWritingSettings(boolean allowed) {
        final AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                RuntimeEnvironment.getApplication().getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsAndReachesSetRingtoneService() throws Exception {
        allowWritingSettings(false);
        open();

        choose(0, R.string.audio_context_menu_ringtone);
        // The screen explains why it needs to write settings, then opens the system's page.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.getDataString());
        allowWritingSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission; the user allows it.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET", lastBroadcast());
    }

    @Test
    public void shareSendsATrackFromItsMenuAndThePlayingTrackFromTheOptionsMenu() throws Exception {
        open();

        choose(2, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));

        menuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void soundsThatCannotBeSetAreRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();

        choose(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService")).count());
    }
}
