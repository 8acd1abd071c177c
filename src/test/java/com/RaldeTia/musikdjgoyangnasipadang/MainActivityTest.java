/*
 * Launches the first activity on a phone configuration through AppStart. It checks the title and
 * the on-screen entries, that an entry opens its screen, and that the store entry sends a market
 * link, or the web store page when only a browser resolves.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class MainActivityTest {

    /**
     * Store path shared by the market link and the web link, so both tests compare the same app
     * id.
     */
    private static final String STORE_PAGE = "details?id=com.RaldeTia.musikdjgoyangnasipadang";

    @Test
    public void launcherShowsTheScreensAndTheStoreEntry() throws Exception {
        final Activity launcher = AppStart.launch();

        assertEquals(MainActivity.class, launcher.getClass());
        assertEquals("Musik DJ Goyang Nasi Padang", launcher.getTitle().toString());
        assertEquals(Arrays.asList("Goyang Nasi Padang 1", "Goyang Nasi Padang 2", "Goyang Nasi Padang 3",
                "Goyang Nasi Padang 4", "Goyang Nasi Padang 5", "Goyang Nasi Padang 6", "Goyang Nasi Padang 7",
                "Rate this app"), AppStart.texts(launcher));
        // AppStart.open returns the intent that was sent. For example, "Goyang Nasi Padang 5"
        // opens Audio286210.
        assertEquals("com.RaldeTia.musikdjgoyangnasipadang.Audio286210",
                AppStart.open(launcher, "Goyang Nasi Padang 5").getComponent().getClassName());
    }

    @Test
    public void storeEntryOpensTheStorePage() throws Exception {
        final Intent sent = AppStart.open(AppStart.launch(), "Rate this app");

        // With activity checks off, the market link is sent as it is.
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("market://" + STORE_PAGE, sent.getDataString());
    }

    @Test
    public void storeEntryOpensTheWebPageWhenNoStoreAppAnswers() throws Exception {
        final Uri webPage = Uri.parse("http://play.google.com/store/apps/" + STORE_PAGE);
        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL has a resolver. With checkActivities on, starting the unresolvable
        // market intent throws, so the activity has to fall back to the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, webPage), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        final Intent sent = AppStart.open(AppStart.launch(), "Rate this app");

        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(webPage, sent.getData());
    }
}
