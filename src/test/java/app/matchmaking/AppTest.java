/*
 * Base class for Robolectric tests that run the real MainActivity against a MatchmakingServer and
 * a registered CalendarProvider. Before each test it starts the server, clears the user store, and
 * writes the server URL, user id u1 and the mmFilterDone flag into the preferences. start then
 * builds the activity and waits for the list's first page. open, alert and waitUntil let
 * subclasses drive navigation and read dialogs. Since the server answers on other threads, every
 * check goes through waitUntil, which keeps running the main looper until a condition holds.
 */
package app.matchmaking;

import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import api.UserStore;

import calendar.CalendarProvider;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.MainActivity;
import de.eyeled.android.eyeguidecf.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.MatchmakingServer;

import util.UriBuilder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the README's start does: the server stand-in, the calendar stand-in, the
 * settings pointing at them (user u1 signed in), then the launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MatchmakingServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // The server starts before the activity, because the preferences written below need its
        // URL.
        server = new MatchmakingServer();
        // Registers CalendarProvider under the calendar authority, so the app's calendar queries
        // reach it.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        UserStore.clear();
        // commit() writes the preferences at once, so they are in place before any activity reads
        // them.
        EyeGuideCFApp.getInstance().getPreferences().edit().putString("serverUrl", server.getUrl())
                .putString("userId", "u1").putBoolean("mmFilterDone", true).commit();
    }

    @After
    public void stopServer() {
        // Stopping the server after each test keeps tests from sharing one. A test may already
        // have stopped it.
        server.stop();
    }

    protected void setting(String key, boolean value) {
        // Writes the flag through the application object. Only activities started afterwards are
        // sure to see it.
        EyeGuideCFApp.getInstance().putBoolean(key, value);
    }

    /**
     * Starts the activity and waits for the list's first page.
     */
    protected MainActivity start() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for a non-empty list means the first page has arrived from the server.
        waitUntil(() -> list().getCount() > 0);
        return activity;
    }

    protected ListView list() {
        return activity.findViewById(R.id.list);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Opens the person's detail screen through the navigator and waits until it shows them.
     */
    protected void open(String id) {
        // A null activity makes open start one first. Tests set activity to null to force a fresh
        // start.
        if (activity == null) {
            start();
        }
        // The fragment shown before opening is kept, so the wait needs a different fragment.
        // Opening the same person again still waits for the new screen.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.layoutMain);
        activity.open(UriBuilder.detailUri(id));
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.layoutMain) != shown && view(R.id.name).isShown());
    }

    /**
     * The message of the alert that shows next.
     */
    protected String alert() {
        // An always-true condition just idles the main looper once, so pending posts run before
        // the dialog is looked for.
        waitUntil(() -> true);
        // The latest dialog must also be showing. A dismissed earlier dialog does not count.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds; the server answers on other threads.
     */
    protected void waitUntil(BooleanSupplier condition) {
        // Ten seconds from now. Past that the test fails with "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets the server's threads answer between looper passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs work posted by whatever made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
