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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives screen Audio286213 (two bundled tones and a live stream) as a user would, opened from its
 * launcher entry; the live stream's status page comes from this machine's server on the loopback
 * port of the track data. ShadowMediaPlayer decodes every track as three minutes of audio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286213Test {
    private static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";

    private HttpServer server;
    private Activity launcher;
    private Audio286213 screen;

    @Before
    public void setUp() throws Exception {
        server = AppStart.serve(Collections.singletonMap("/7.html", STATUS_PAGE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = AppStart.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /** Taps the screen's launcher entry and lets the services it starts run. */
    private void open() throws Exception {
        screen = (Audio286213) AppStart.start(AppStart.open(launcher, "Goyang Nasi Padang 7"));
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

    /** Long-presses a row and picks the entry of its context menu. */
    private void choose(int index, int entry) throws Exception {
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        final ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        AppStart.runServices();
    }

    /** Waits for the track-info lookup, which runs in the background. */
    private void awaitTrackInfo() throws Exception {
        for (int i = 0; i < 1000 && screen.trackInfoTask != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertShows(String title, String artist, String album, String year, String shoutcast,
            String description) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        final View root = dialog.getWindow().getDecorView();
        assertEquals(Arrays.asList(title, artist, album, year, shoutcast, description), Arrays.asList(
                text(root, R.id.title_text), text(root, R.id.artist_text), text(root, R.id.album_text),
                text(root, R.id.year_text), text(root, R.id.shoutcast_text), text(root, R.id.description_text)));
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

        row(1).performClick();
        AppStart.runServices();

        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The user drags the bar to 1:00: the player seeks there.
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, AppStart.player.getPosition(), 100);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        open();

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppStart.runServices();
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
        // The decoder reads these tags from any bundled file; it has no album tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        final DataSource bundled = DataSource.toDataSource("bundled");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();

        choose(1, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        assertShows("Tagged tone", "Tone Artist", "", "2024", "", "Bundled placeholder tone");
    }

    @Test
    public void trackInfoOfAnUntaggedToneSaysItHasNone() throws Exception {
        open();

        choose(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        assertEquals("The file contains no track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        open();

        choose(2, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        assertShows("Live stream\n\nArtist - Song", "", "", "",
                "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
                "Live stream on this machine");
    }

    @Test
    public void setAsRingtoneGoesThroughThePermissionsToSetRingtoneService() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        open();

        choose(1, R.string.audio_context_menu_ringtone);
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
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.SetRingtoneService.RINGTONE_SET",
                sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        open();

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 1", sent.getStringExtra(Intent.EXTRA_TEXT));

        choose(2, R.string.audio_context_menu_share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
