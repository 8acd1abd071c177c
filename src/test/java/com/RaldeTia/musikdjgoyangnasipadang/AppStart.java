/*
 * Runs the app's launcher screen under Robolectric and prints the texts its windows show,
 * optionally following one launcher entry into its screen. launch() sets up the media info
 * provider, creates AudioService and wires its binder for bindService, then builds the launch
 * activity. open() clicks entries until one matches, and start() builds the target activity.
 * runServices() feeds queued service starts to the player or to an IntentService's onHandleIntent,
 * and serve() answers loopback requests from a map of pages. The start test chains these, keeping
 * the local server up only while the opened screen and its services run.
 */
package com.RaldeTia.musikdjgoyangnasipadang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric doing the device's part, and prints what its windows show:
 * the manifest's LAUNCHER activity, then with -Dopen="entry title or screen class" the screen that
 * entry starts (or the link it sends). The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppStart.PHONE)
public class AppStart {

    /** A common phone screen, tall enough for every launcher entry. */
    static final String PHONE = "w360dp-h640dp";

    /** The remote playlist that this machine's server lists for the expandable screen. */
    static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,Remote tone 1\ntrack1.wav\n#EXTINF:-1,Remote tone 2\ntrack2.wav\n";

    /** The player the screens bind to. */
    static AudioService player;

    /** Builds the LAUNCHER activity as the home screen would, with a stand-in media decoder. */
    static Activity launch() throws ClassNotFoundException {
        // Any track decodes as three minutes of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        final Context context = RuntimeEnvironment.getApplication();
        // The screens bind AudioService: the device creates it and hands them its binder.
        player = Robolectric.buildService(AudioService.class).create().get();
        // Without this mapping, a bindService to AudioService would get no binder under
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, AudioService.class), player.onBind(null));
        // The launch intent comes from the manifest's LAUNCHER entry for this package.
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
    }

    /** Builds the activity the intent names, shown and laid out. */
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component; asSubclass throws ClassCastException if
        // it is not an Activity.
        final Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs the work posted to the main looper during setup before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Runs the services the app has started, in order, until none is left: the player gets each
     * command, an IntentService handles its intent on this thread. Bind intents are in the list
     * too; the player's START does nothing.
     */
    static void runServices() throws Exception {
        Intent intent;
        // Idles first, so starts queued by posted work are already in the list.
        shadowOf(Looper.getMainLooper()).idle();

        // Each call removes the intent it returns, so the loop ends once nothing new is queued;
        // starts made while handling an intent join the queue and run too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);

            if (type == AudioService.class) {
                // Every command goes in with flags 0 and start id 1.
                player.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                // getDeclaredMethod looks only at the class itself, so the service must declare
                // onHandleIntent directly; it is protected, hence setAccessible.
                final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // A fresh service instance per intent, created and then called on this thread, so
                // its broadcast is queued before the next idle.
                handle.invoke(Robolectric.buildService(type, intent).create().get(), intent);
            }
            // Delivers whatever that service posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** This machine's server for the loopback URLs of the track data: a path answers its page, else 404. */
    static HttpServer serve(Map<String, String> pages) throws IOException {
        // Binds loopback port 18765; the track data's URLs must name the same port. A backlog of 0
        // takes the system default.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18765), 0);
        server.createContext("/", exchange -> {
            // Looks up the path only, so a query string does not change the match.
            final String page = pages.get(exchange.getRequestURI().getPath());
            final byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body, as for the 404; a known page sends
            // its exact length.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // With no executor set, exchanges are handled on the server's own thread, apart from the
        // test thread.
        server.start();
        return server;
    }

    /** Clicks the launcher's entry with this title, or the one that starts this class; returns what it sent. */
    static Intent open(Activity launcher, String entry) {
        final AdapterView<?> list = (AdapterView<?>) launcher.findViewById(R.id.launcher_list);

        for (int i = 0; i < list.getCount(); i++) {
            // Entries are clicked in turn, so earlier ones start activities that are discarded
            // until one matches.
            list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            // Taking the started intent here clears it, so each pass sees only its own click's
            // intent.
            final Intent sent = shadowOf(launcher).getNextStartedActivity();

            // Matches the entry's title text, or a component whose class name ends in "." plus
            // entry, e.g. "X" matches one ending in ".X".
            if (entry.equals(list.getItemAtPosition(i)) || sent.getComponent() != null
                    && sent.getComponent().getClassName().endsWith("." + entry)) {
                return sent;
            }
        }
        throw new IllegalArgumentException("no entry " + entry);
    }

    /** Texts of the shown text views in the activity's content, in layout order. */
    static List<String> texts(Activity activity) {
        final List<String> texts = new ArrayList<String>();
        // Starts from the activity's content root, the parent of its own layout.
        collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        // Only non-empty texts are kept, in child order, which gives the layout's depth-first
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void print(Activity activity) {
        // Title line first, then the texts indented beneath it.
        System.out.println("== " + activity.getTitle());

        for (String text : texts(activity)) {
            System.out.println("   " + text);
        }
    }

    @Test
    public void start() throws Exception {
        final Activity launcher = launch();
        print(launcher);
        // Set with -Dopen; without it only the launcher is printed.
        final String entry = System.getProperty("open");

        if (entry != null) {
            final Intent sent = open(launcher, entry);

            // A null component means the entry sent an implicit intent such as a link, so there is
            // no screen to build.
            if (sent.getComponent() != null) {
                // Serves the playlist text at /playlist.m3u while the opened screen may expand it.
                final HttpServer server = serve(Collections.singletonMap("/playlist.m3u", PLAYLIST));

                try {
                    final Activity screen = start(sent).get();
                    runServices();
                    print(screen);
                } finally {
                    // stop(0) closes the server at once without waiting for open exchanges.
                    server.stop(0);
                }
            } else {
                // Prints the action and data of the intent the entry sent.
                System.out.println("-> " + sent.getAction() + " " + sent.getDataString());
            }
        }
    }
}
