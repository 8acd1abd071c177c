package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens screen Audio286211 ("Goyang Nasi Padang 6") from the launcher and uses it as a user
 * would: its list holds two bundled tones and a live stream, and it starts playing the first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286211Test {
    private Audio286211 screen;

    @Before
    public void openFromLauncher() throws Exception {
        // A phone with its storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = (Audio286211) AppStart.start(AppStart.open(AppStart.launch(), "Goyang Nasi Padang 6"));
        AppStart.runServices();
    }

    private View row(int position) {
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        AppStart.runServices();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void pick(int position, String entry) throws Exception {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();

        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(((MenuItem) entries.getItemAtPosition(i)).getTitle().toString())) {
                entries.performItemClick(entries.getChildAt(i), i, i);
                AppStart.runServices();
                return;
            }
        }
        fail("no entry " + entry);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the running track-info lookup, then shows what its dialog says. */
    private Dialog trackInfo() throws Exception {
        final TrackInfoTask lookup = screen.trackInfoTask;
        if (lookup != null) {
            lookup.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String sharedText() {
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() {
        assertEquals(Arrays.asList("Tone 1", "0:00", "3:00", "Tone 1", "Bundled placeholder tone", "Tone 2",
                "Bundled placeholder tone", "Live stream", "Live stream on this machine"), AppStart.texts(screen));
        assertTrue(AppStart.player.isPlaying());
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void refreshIsNotOfferedForItsBundledList() {
        final Menu options = shadowOf(screen).getOptionsMenu();

        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.share));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        AppStart.runServices();

        assertTrue(AppStart.player.isPlaying());
        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.audio_row_indicator).getVisibility());
    }

    @Test
    public void pauseNextPrevAndStop() throws Exception {
        tap(R.id.pause);
        assertTrue(AppStart.player.isPaused());
        assertTrue(shown(R.id.play));

        tap(R.id.next);
        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertTrue(AppStart.player.isPlaying());

        tap(R.id.prev);
        assertEquals("Tone 1", AppStart.player.getCurrentItem().title);

        menu(R.id.stop);
        assertTrue(AppStart.player.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        final SharedPreferences kept = screen.getSharedPreferences(
                "com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", Context.MODE_PRIVATE);

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));

        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, AppStart.player.getRepeatMode());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppStart.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, AppStart.player.getShuffleMode());
        assertEquals("ALL_TRACKS", kept.getString("REPEAT_MODE", null));
        final Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoOfABundledTrack() throws Exception {
        pick(0, "Track info");
        final Dialog info = trackInfo();

        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Bundled placeholder tone",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerFigures() throws Exception {
        final HttpServer server = AppStart.serve(
                Collections.singletonMap("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>"));
        final Dialog info;
        try {
            pick(2, "Track info");
            info = trackInfo();
        } finally {
            server.stop(0);
        }
        final String lines = System.getProperty("line.separator");

        assertEquals("Live stream" + lines + lines + "Artist - Song",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Status: online" + lines + "Listeners: 3 (2 unique)" + lines + "Peak listeners: 10" + lines
                + "Max listeners: 100" + lines + "Bitrate: 128 kbps",
                ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void setAsNotificationSoundAsksForSettingsThenStorage() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        pick(1, "Set as notification sound");
        final android.support.v7.app.AlertDialog ask =
                (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.intent.getDataString());

        // The user allows the app to modify settings and comes back.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));

        // ... and allows it to save files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamOrMissingStorageIsToldNotSet() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        pick(1, "Share");
        assertEquals("Listening to Tone 2", sharedText());

        menu(R.id.share);
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void trackInfoAndTheTitleOutliveARotation() throws Exception {
        // The screen again, under a controller that can rotate it.
        final ActivityController<Audio286211> rotating =
                Robolectric.buildActivity(Audio286211.class, screen.getIntent()).setup();
        screen = rotating.get();
        AppStart.runServices();
        pick(0, "Track info");
        trackInfo();

        screen = rotating.recreate().get();
        AppStart.runServices();
        final Dialog info = ShadowDialog.getLatestDialog();

        assertTrue(info.isShowing());
        assertEquals("Tone 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone 1", text(R.id.track_title));
    }
}
