package app.matchmaking;

import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;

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

import server.MatchmakingServer;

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
        server = new MatchmakingServer();
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        UserStore.clear();
        EyeGuideCFApp.getInstance().getPreferences().edit().putString("serverUrl", server.getUrl())
                .putString("userId", "u1").putBoolean("mmFilterDone", true).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void setting(String key, boolean value) {
        EyeGuideCFApp.getInstance().putBoolean(key, value);
    }

    /**
     * Starts the activity and waits for the list's first page.
     */
    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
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
     * Runs the main looper until the condition holds; the server answers on other threads.
     */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
