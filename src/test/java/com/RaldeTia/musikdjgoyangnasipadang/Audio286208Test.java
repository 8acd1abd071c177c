package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens screen 08 from the launcher and uses it as a user would: its list is two bundled tones
 * and a live stream on this machine (not expandable). AppStart does the device's part: it runs the
 * service intents the screen starts, and the player decodes every track as three minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286208Test {
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio286208 screen;
    private HttpServer server;

    @Before
    public void openScreen() throws Exception {
        screen = (Audio286208) AppStart.start(AppStart.open(AppStart.launch(), "Audio286208"));
        AppStart.runServices();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        AppStart.runServices();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void choose(int index, String title) throws Exception {
        row(index).performLongClick();
        idle();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(entries.getChildAt(i), i, entries.getItemIdAtPosition(i));
                AppStart.runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Waits for the track-info lookup the progress dialog started, then shows its result. */
    private Dialog trackInfo(int index) throws Exception {
        choose(index, "Track info");
        final TrackInfoTask<?, ?> task = screen.trackInfoTask;
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Write-settings access as the system settings screen leaves it. */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals(title, AppStart.player.getCurrentItem().title);
        assertEquals(title, text(screen.findViewById(R.id.track_title)));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);

        assertEquals("Goyang Nasi Padang 4", screen.getTitle().toString());
        assertEquals(3, list.getChildCount());
        assertEquals(Arrays.asList("Tone 1", "Bundled placeholder tone", "Tone 2", "Bundled placeholder tone",
                "Live stream", "Live stream on this machine"), AppStart.texts(screen).subList(3, 9));
        assertPlaying("Tone 1");
        // The list is built from its arrays, so there is nothing to refresh.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        AppStart.runServices();

        assertPlaying("Tone 2");
        assertEquals("3:00", text(screen.findViewById(R.id.time_total)));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pauseNextPrevAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.next);
        assertPlaying("Tone 2");
        click(R.id.prev);
        assertPlaying("Tone 1");

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("0:00", text(screen.findViewById(R.id.time_current)));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        final View time = screen.findViewById(R.id.time_current);
        click(R.id.pause);

        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());
        assertEquals("SEQUENTIAL", app.getSharedPreferences(RT + "AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", app.getSharedPreferences(RT + "AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoOfABundledToneShowsItsTitleAndDescription() throws Exception {
        final Dialog dialog = trackInfo(1);

        assertEquals("Tone 2", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Bundled placeholder tone", text(dialog.findViewById(R.id.description_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerFigures() throws Exception {
        server = AppStart.serve(Collections.singletonMap("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>"));

        final Dialog dialog = trackInfo(2);

        final String lines = System.getProperty("line.separator");
        assertEquals("Live stream" + lines + lines + "Artist - Song", text(dialog.findViewById(R.id.title_text)));
        assertEquals(String.join(lines, "Status: online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), text(dialog.findViewById(R.id.shoutcast_text)));
    }

    @Test
    public void setAsRingtoneThroughItsPermissions() throws Exception {
        // A fresh install: no write-settings access, no storage permission, storage mounted.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        choose(0, "Set as ringtone");
        // The rationale's OK opens the system settings screen; the user allows access there.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, which the user grants.
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(RT + "SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareFromTheRowAndFromTheMenu() throws Exception {
        choose(1, "Share");
        assertEquals("Listening to Tone 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.share);
        final Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone 1", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
