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
import android.content.Context;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens screen Audio286213 (two bundled tones and a live stream) from the launcher and drives it
 * as a user would; AppStart does the device's part (player binding, started services).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286213Test {
    private Audio286213 screen;
    private HttpServer server;

    @Before
    public void openTheScreen() throws Exception {
        screen = (Audio286213) AppStart.start(AppStart.open(AppStart.launch(), "Goyang Nasi Padang 7"));
        AppStart.runServices();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    private void contextAction(int index, String entry) throws Exception {
        row(index).performLongClick();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
                return;
            }
        }
        throw new IllegalArgumentException("no entry " + entry);
    }

    /** Asks for the row's track info and waits for the lookup the progress dialog starts. */
    private void trackInfo(int index) throws Exception {
        contextAction(index, "Track info");
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String infoText(int id) {
        final View info = ShadowDialog.getLatestDialog().findViewById(id);
        return info.getVisibility() == View.VISIBLE ? ((TextView) info).getText().toString() : null;
    }

    /** The system's switch for "modify system settings" of this app. */
    private void allowWriteSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    private Intent lastActivity() {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() {
        final List<String> texts = AppStart.texts(screen);

        assertTrue(texts.containsAll(Arrays.asList("Tone 1", "Bundled placeholder tone", "Tone 2",
                "Live stream", "Live stream on this machine")));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 1", text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        AppStart.runServices();

        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("3:00", text(R.id.time_total));

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, AppStart.player.getPosition(), 100);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void pauseNextPrevAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppStart.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, AppStart.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTagsWithTheListsDescription() throws Exception {
        // The device's decoder: the bundled tone carries these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some artist");
        ShadowMediaMetadataRetriever.addMetadata("tone", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        trackInfo(0);

        assertEquals("Tagged tone", infoText(R.id.title_text));
        assertEquals("Some artist", infoText(R.id.artist_text));
        assertNull(infoText(R.id.album_text));
        assertEquals("2020", infoText(R.id.year_text));
        assertEquals("Bundled placeholder tone", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUntaggedToneSaysItHasNone() throws Exception {
        trackInfo(1);

        assertEquals("The file contains no track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        server = AppStart.serve("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");

        trackInfo(2);

        final String lines = System.getProperty("line.separator");
        assertEquals("Live stream" + lines + lines + "Artist - Song", infoText(R.id.title_text));
        assertEquals("Status: online" + lines + "Listeners: 3 (2 unique)" + lines + "Peak listeners: 10" + lines
                + "Max listeners: 100" + lines + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
        assertNull(infoText(R.id.artist_text));
        assertEquals("Live stream on this machine", infoText(R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageAndSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);

        contextAction(1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent settings = lastActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.getDataString());

        // The user allows it and comes back; the screen then asks for storage.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        final String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenTrack() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = lastActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 1", sent.getStringExtra(Intent.EXTRA_TEXT));

        contextAction(2, "Share");
        sent = lastActivity();
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
