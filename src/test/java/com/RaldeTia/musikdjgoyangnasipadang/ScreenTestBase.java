/*
 * Gives each screen test the same way in: a launcher activity is made before every test, open()
 * taps the screen's launcher entry and keeps its controller, and nearly every action then calls
 * AppStart.runServices so the service work it started is done before the checks. The screen and
 * controller fields are replaced by open() and rotate(), and the helpers always read the current
 * screen, so they need open() first. Dialog helpers rely on ShadowDialog's latest dialog, and the
 * @After step stops any status server and clears the decoder tags from tagBundledFiles.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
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
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The steps the screen tests share: a screen opened from its launcher entry as a user would, its
 * buttons, rows and menus, the track-info dialog, the permission pages, and the live stream's
 * status page on this machine's server (stopped after each test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public abstract class ScreenTestBase<S extends Activity> {
    /**
     * Served at /7.html; the track info must turn its figures into LIVE_FIGURES, with 3 listeners
     * of whom 2 are unique, a peak of 10, a maximum of 100 and 128 kbps, and turn its last field
     * into the title line of LIVE_TITLE.
     */
    static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
    /** What the track info shows of the live stream's status page, lines split by "\n". */
    static final String LIVE_TITLE = "Live stream\n\nArtist - Song";
    static final String LIVE_FIGURES =
            "Status: online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps";
    /** The track-info dialog's fields: title, artist, album, year, server figures, description. */
    static final int[] TRACK_INFO = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<S> type;
    private final String entry;
    private Activity launcher;
    ActivityController<S> controller;
    S screen;
    HttpServer server;

    /** The screen's class and its entry on the launcher (title or class name). */
    ScreenTestBase(Class<S> type, String entry) {
        this.type = type;
        this.entry = entry;
    }

    @Before
    public void launch() throws Exception {
        launcher = AppStart.launch();
    }

    @After
    public void stopServerAndResetDecoder() {
        // Only tests that called serveStatusPage have a server. Resetting DataSource drops the
        // tags and the descriptor transform set by tagBundledFiles, so they can't reach the next
        // test.
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** Taps the screen's launcher entry and lets the services it starts run. */
    @SuppressWarnings("unchecked")
    void open() throws Exception {
        // The cast is unchecked because the started controller's type isn't tied to S; type.cast
        // on the next line fails with ClassCastException if the entry opened another activity
        // class.
        controller = (ActivityController<S>) AppStart.start(AppStart.open(launcher, entry));
        screen = type.cast(controller.get());
        AppStart.runServices();
    }

    void serveStatusPage() throws Exception {
        server = AppStart.serve(Collections.singletonMap("/7.html", STATUS_PAGE));
    }

    static void idle() {
        // Runs the tasks already queued on the main looper, so posted UI work such as showing a
        // dialog is done before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps this row, then opens the screen afresh from its launcher entry: the row's track plays on. */
    void assertReopeningLeavesTheTrackPlaying(int index) throws Exception {
        click(row(index));
        // The title comes from the player before reopening, so the check compares against the
        // track that was playing, not against whatever the new screen would choose.
        final String title = AppStart.player.getCurrentItem().title;
        open();
        assertPlaying(title);
    }

    /**
     * Turns the phone to landscape; the screen is made again and goes on. Robolectric keeps managed
     * dialogs out of the saved state, so checks after this read the rebuilt screen's own fields.
     */
    void rotate() throws Exception {
        final S before = screen;
        // Adding the land qualifier and reporting the new configuration makes the controller
        // rebuild the activity; assertNotSame proves it was recreated, not handled in place, and
        // every helper reads the new instance from then on.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        screen = controller.get();
        assertNotSame(before, screen);
        AppStart.runServices();
    }

    /** Shows this row's track info, then turns the phone. */
    void showTrackInfoThenRotate(int index) throws Exception {
        // Waiting for the dialog first means the background lookup has finished and the dialog is
        // up when the screen is rebuilt.
        choose(index, R.string.audio_context_menu_track_info);
        trackInfo();
        rotate();
    }

    /** The rebuilt screen still shows the live stream's track info: its title line and server figures. */
    static void assertKeepsLiveTrackInfo(boolean showingTrackInfo, String title, String figures) {
        assertTrue("showingTrackInfo", showingTrackInfo);
        assertEquals(LIVE_TITLE, title);
        assertEquals(LIVE_FIGURES, figures);
    }

    /** The player is stopped and the controls show no track: empty title, 0:00, seek bar at 0, Play. */
    void assertStoppedAndCleared() {
        assertEquals(AudioService.PlaybackState.Stopped, AppStart.player.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    View row(int index) {
        // getChildAt counts only the rows laid out as children, so index is a position among the
        // attached rows, not an adapter position.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    List<String> rowTitles() {
        final RecyclerView list = screen.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<String>();
        // Like row, this reads only attached children, so rows not laid out are missing from the
        // list.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.audio_row_title));
        }
        return titles;
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    boolean showsPause() {
        // Stricter than !shown(R.id.play): Play must be GONE, not just INVISIBLE.
        return shown(R.id.pause) && screen.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, AppStart.player.getState());
        assertEquals(title, AppStart.player.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertTrue(showsPause());
    }

    void click(int id) throws Exception {
        click(screen.findViewById(id));
    }

    void click(View view) throws Exception {
        view.performClick();
        // Lets the services the click started run before the caller checks anything; menuItem and
        // pick do the same.
        AppStart.runServices();
    }

    /** Picks this entry of the options menu. */
    void menuItem(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        AppStart.runServices();
    }

    /** Long-presses a row: its context menu shows. */
    AlertDialog menu(int index) {
        row(index).performLongClick();
        // The long press only queues the dialog; idling shows it, so getLatestDialog returns this
        // menu and not an older dialog.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void pick(AlertDialog menu, String title) throws Exception {
        final ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches on each entry's toString, so the title must equal the shown text exactly;
            // the first match is clicked.
            if (title.equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                AppStart.runServices();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    void choose(int index, String title) throws Exception {
        pick(menu(index), title);
    }

    void choose(int index, int title) throws Exception {
        choose(index, screen.getString(title));
    }

    /** The decoder reads these tags from any bundled file; a null tag is left out. */
    static void tagBundledFiles(String title, String artist, String album, String year) {
        // Every file descriptor, at any offset, maps to the one key bundled, so all bundled tracks
        // share this single data source and therefore these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        final DataSource bundled = DataSource.toDataSource("bundled");
        final int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        final String[] values = {title, artist, album, year};
        for (int i = 0; i < keys.length; i++) {
            // A null is skipped, so that key gets no metadata at all rather than a stored null.
            if (values[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(bundled, keys[i], values[i]);
            }
        }
    }

    /** Waits for the track-info dialog; its lookup runs in the background. */
    static Dialog trackInfo() throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds plus idling, so the
        // background lookup gets time to finish while the main looper is drained between tries.
        for (int i = 0; i < 1000; i++) {
            idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // Checking for title_text tells the track-info dialog apart from the context menu,
            // which stays the latest dialog until another one replaces it.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** Waits for this track-info lookup, then returns the dialog that shows its result. */
    static Dialog trackInfo(TrackInfoTask<?, ?> lookup) throws Exception {
        if (lookup != null) {
            // Blocks for at most 10 seconds on the lookup; the idle after it runs whatever the
            // lookup posted to the main looper. With a null lookup it only idles.
            lookup.get(10, TimeUnit.SECONDS);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The track-info dialog is up and its fields (TRACK_INFO) show these texts. */
    void assertShows(Dialog dialog, String... texts) {
        assertTrue(dialog.isShowing());
        final List<String> shown = new ArrayList<String>();
        // Fields are read in TRACK_INFO order, so callers pass exactly six texts in that order, an
        // empty string for each blank field.
        for (int id : TRACK_INFO) {
            shown.add(text(dialog.getWindow().getDecorView(), id));
        }
        assertEquals(Arrays.asList(texts), shown);
    }

    /** The user's answer on the system page that lets the app change system settings. */
    void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which is what the system
        // page records for the user's answer.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    /**
     * The user answers the screen's write-settings rationale with OK, allows the access on the
     * system's page it opens and comes back with this result; then grants the storage permission
     * the screen asks for next. Returns that request.
     */
    ShadowActivity.PermissionsRequest allowSettingsThenStorage(int result) throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Reading the next activity started for a result takes it off Robolectric's queue, so
        // later reads see only newer starts.
        final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.RaldeTia.musikdjgoyangnasipadang", settings.getDataString());
        // The op is set to allowed before the result arrives, so the screen finds the access
        // granted when it handles the result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, result, null);
        final ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // The grant on the application comes before the result is delivered by hand, so the
        // permission check and the callback agree as they would on a device.
        shadowOf(app).grantPermissions(storage.requestedPermissions);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppStart.runServices();
        return storage;
    }

    String lastBroadcast() {
        final List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when nothing was broadcast.
        return sent.get(sent.size() - 1).getAction();
    }

    /** The text the screen shared last; it must be sent as a share. */
    String sharedText() {
        // Takes the started activity off the queue, so a second call reads a later start.
        final Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
