package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives screen Audio286203 as a user would, opened from its launcher entry. Its list is the
 * expandable one: the remote playlist and the live stream's status page come from this machine's
 * server on the loopback port of the track data. ShadowMediaPlayer decodes every track as three
 * minutes of audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286203Test {
    private static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";

    private final Map<String, String> pages = new ConcurrentHashMap<String, String>();
    private HttpServer server;
    private Activity launcher;
    private ActivityController<Audio286203> controller;
    private Audio286203 screen;

    @Before
    public void setUp() throws Exception {
        pages.put("/playlist.m3u", AppStart.PLAYLIST);
        pages.put("/7.html", STATUS_PAGE);
        server = AppStart.serve(pages);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = AppStart.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Taps the screen's launcher entry and lets the services it starts run. */
    private void open() throws Exception {
        controller = Robolectric.buildActivity(Audio286203.class, AppStart.open(launcher, "Goyang Nasi Padang 1")).setup();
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

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row: its context menu shows. */
    private AlertDialog menu(int index) {
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void pick(AlertDialog menu, int entry) throws Exception {
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AppStart.runServices();
    }

    private void choose(int index, int entry) throws Exception {
        pick(menu(index), entry);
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

    @Test
    public void listShowsTheTracksAndTheFirstPlays() throws Exception {
        open();

        assertEquals(Arrays.asList("Tone 1", "Remote tone 1", "Remote tone 2", "Live stream"), rowTitles());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() throws Exception {
        open();

        row(1).performClick();
        AppStart.runServices();

        assertEquals("Remote tone 1", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(180000, seekBar.getMax());

        // The user drags the bar to 1:00; the player's position broadcast moves it there.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, seekBar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void pauseSwapsPauseForPlayAndBlinksTheTime() throws Exception {
        open();

        click(R.id.pause);

        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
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

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppStart.runServices();

        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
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

        controller.pause().stop().destroy();
        open();

        // The restarted screen goes on from the stored modes.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledFile() throws Exception {
        // The decoder reads these tags from any bundled file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        final DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        choose(0, R.string.audio_context_menu_track_info);

        assertShows(trackInfo(), "Tagged tone", "Tone Artist", "Tone Album", "2024", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        open();

        choose(3, R.string.audio_context_menu_track_info);

        assertShows(trackInfo(), "Live stream\n\nArtist - Song", "", "", "",
                "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Live stream on this machine");
    }

    @Test
    public void rotationKeepsTheShownTrackInfo() throws Exception {
        open();
        choose(3, R.string.audio_context_menu_track_info);
        trackInfo();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        screen = controller.get();
        AppStart.runServices();

        assertShows(trackInfo(), "Live stream\n\nArtist - Song", "", "", "",
                "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Live stream on this machine");
    }

    @Test
    public void setAsNotificationSoundGoesThroughThePermissionsToSetRingtoneService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        choose(0, R.string.audio_context_menu_notification_sound);
        // The screen explains why it needs to write settings and opens the system's page for it.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.getDataString());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for storage, and the user allows it.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET",
                sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        open();

        choose(1, R.string.audio_context_menu_share);

        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote tone 1 http://127.0.0.1:18765/track1.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void errorPaths() throws Exception {
        // No playlist: the remote list cannot be fetched, so the expansion fails.
        pages.remove("/playlist.m3u");
        open();
        assertEquals(Arrays.asList(), rowTitles());
        click(R.id.next);
        assertEquals("No playlist is loaded.", ShadowToast.getTextOfLatestToast());

        // An invalid item: the list is refreshed to a shorter one while the last row's menu is open.
        pages.put("/playlist.m3u", AppStart.PLAYLIST);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AppStart.runServices();
        pages.put("/playlist.m3u", "#EXTINF:-1,Remote tone 1\ntrack1.wav\n");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        final AlertDialog menu = menu(3);
        AppStart.runServices();
        assertEquals(Arrays.asList("Tone 1", "Remote tone 1", "Live stream"), rowTitles());
        pick(menu, R.string.audio_context_menu_share);
        assertEquals("Could not get the selected track.", ShadowToast.getTextOfLatestToast());
    }
}
