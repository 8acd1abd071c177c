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
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Screen Audio286207 ("Goyang Nasi Padang 3") opened from the launcher and used as a user would:
 * two bundled tones and a live stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class Audio286207Test {
    private static final String RT = "com.RaldeTia.musikdjgoyangnasipadang.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService player;
    private Audio286207 screen;
    private HttpServer server;

    @Before
    public void openFromLauncher() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Activity launcher = AppStart.launch();
        player = AppStart.player;
        screen = (Audio286207) AppStart.start(AppStart.open(launcher, "Goyang Nasi Padang 3"));
        AppStart.runServices();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private View row(int index) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        AppStart.runServices();
    }

    /** Long-presses the row and picks the context menu entry with this title. */
    private void choose(int index, String title) throws Exception {
        row(index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                AppStart.runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    private String shown(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean showsPause() {
        return screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(title, player.getCurrentItem().title);
        assertEquals(title, shown(R.id.track_title));
        assertTrue(showsPause());
    }

    /** Waits for the track-info lookup and returns the text the info dialog shows in this view. */
    private String trackInfo(int id) throws Exception {
        final TrackInfoTask lookup = screen.trackInfoTask;
        if (lookup != null) {
            lookup.get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
        final TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    private void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent sent() {
        return shadowOf(screen).getNextStartedActivity();
    }

    private String lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void listShowsItsTracksAndPlaysTheFirst() throws Exception {
        assertEquals("Goyang Nasi Padang 3", screen.getTitle().toString());
        assertEquals(Arrays.asList("Tone 1", "0:00", "3:00", "Tone 1", "Bundled placeholder tone", "Tone 2",
                "Bundled placeholder tone", "Live stream", "Live stream on this machine"), AppStart.texts(screen));
        assertPlaying("Tone 1");
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        row(1).performClick();
        AppStart.runServices();

        assertPlaying("Tone 2");
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(180000, seekBar.getMax());
        assertEquals("3:00", shown(R.id.time_total));
    }

    @Test
    public void pauseNextPreviousAndStop() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertFalse(showsPause());
        click(R.id.play);
        assertPlaying("Tone 1");

        click(R.id.next);
        assertPlaying("Tone 2");
        click(R.id.prev);
        assertPlaying("Tone 1");

        shadowOf(screen).clickMenuItem(R.id.stop);
        AppStart.runServices();
        assertEquals(AudioService.PlaybackState.Stopped, player.getState());
        assertFalse(showsPause());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenuAndAreKept() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences(RT + "AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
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
        assertNull(trackInfo(R.id.artist_text));

        server = AppStart.serve(Collections.singletonMap("/7.html",
                "<html><body>3,1,10,100,2,128,Artist - Song</body></html>"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it creates it (a device prepares it on
        // every showDialog), so the closed dialog is dropped for the next one to show new fields.
        screen.removeDialog(2);
        choose(2, "Track info");
        final String separator = System.getProperty("line.separator");
        assertEquals("Live stream" + separator + separator + "Artist - Song", trackInfo(R.id.title_text));
        assertEquals(String.join(separator, "Status: online", "Listeners: 3 (2 unique)", "Peak listeners: 10",
                "Max listeners: 100", "Bitrate: 128 kbps"), trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void setAsNotificationSoundThroughItsPermissions() throws Exception {
        final ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as notification sound");
        press(DialogInterface.BUTTON_POSITIVE);
        final Intent settings = sent();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();
        assertEquals(RT + "SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(2, "Set as alarm sound");

        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareATrackOrWhatIsPlaying() throws Exception {
        choose(2, "Share");
        Intent share = sent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live stream http://127.0.0.1:18765/stream", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        share = sent();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
