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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens Audio286204 from the launcher as a user would (its list: two bundled tones and a live
 * stream) and drives it through its buttons, menus and the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286204Test {
    private Audio286204 screen;
    private RecyclerView list;
    private HttpServer server;

    @Before
    public void open() throws Exception {
        screen = (Audio286204) AppStart.start(AppStart.open(AppStart.launch(), "Audio286204"));
        AppStart.runServices();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    /** Long-presses the row and picks the context menu entry with this label. */
    private void choose(int row, int label) throws Exception {
        list.getChildAt(row).performLongClick();
        final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        final ListView entries = menu.getListView();

        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                AppStart.runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(label));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsItsTracksAndPlaysTheFirst() {
        final List<String> texts = AppStart.texts(screen);

        assertTrue(texts.toString(), texts.containsAll(List.of("Tone 1", "Tone 2", "Live stream", "Live stream on this machine")));
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        list.getChildAt(1).performClick();
        AppStart.runServices();

        assertEquals("Tone 2", AppStart.player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertTrue(list.getChildAt(1).findViewById(R.id.audio_row_indicator).getVisibility() == View.VISIBLE);
        assertTrue(list.getChildAt(0).findViewById(R.id.audio_row_indicator).getVisibility() != View.VISIBLE);
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, AppStart.player.getState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppStart.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, AppStart.player.getShuffleMode());

        final Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        final int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], AppStart.player.getRepeatMode());
        }

        // Kept for every screen in the shared preferences.
        click(R.id.indicator_repeat);
        final SharedPreferences kept = screen.getSharedPreferences("com.RaldeTia.musikdjgoyangnasipadang.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", kept.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", kept.getString("REPEAT_MODE", null));
    }

    /** Waits for the track-info sheet (its lookup runs in the background) and returns its texts. */
    private List<String> trackInfo() throws InterruptedException {
        for (int i = 0; i < 200 && !screen.showingTrackInfo; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final List<String> texts = new ArrayList<String>();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            final View text = ShadowDialog.getLatestDialog().findViewById(id);
            texts.add(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText().toString() : null);
        }
        return texts;
    }

    @Test
    public void trackInfoOfATonesAndOfTheLiveStream() throws Exception {
        // A bundled tone shows its title and description only.
        choose(0, R.string.audio_context_menu_track_info);
        assertEquals(Arrays.asList("Tone 1", null, null, null, null, "Bundled placeholder tone"), trackInfo());

        server = AppStart.serve(Collections.singletonMap("/7.html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>"));
        ShadowDialog.getLatestDialog().cancel();
        // Robolectric prepares a managed dialog only when it creates it, so the closed sheet is
        // dropped for the next one to show new fields.
        screen.removeDialog(2);
        choose(2, R.string.audio_context_menu_track_info);
        final String separator = System.getProperty("line.separator");
        assertEquals(Arrays.asList("Live stream" + separator + separator + "Artist - Song", null, null, null,
                String.join(separator, "Status: online", "Listeners: 3 (2 unique)", "Peak listeners: 10", "Max listeners: 100", "Bitrate: 128 kbps"),
                "Live stream on this machine"), trackInfo());
    }

    /** The user's answer on the system page that lets the app change system settings. */
    private void writeSettings(int mode) {
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForSettingsAndStorageThenSetsTheTone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, R.string.audio_context_menu_ringtone);

        final android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.intent.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(2, R.string.audio_context_menu_alarm_sound);

        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void shareSendsTheRowsTrackOrTheOnePlaying() throws Exception {
        choose(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone 2", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Tone 1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
