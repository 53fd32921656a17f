/*
 * Drives the matchmaking list screen under Robolectric as a user would, by scrolling, typing,
 * ticking filters, clicking the action bar and menu and sending broadcasts, then checks the rows,
 * progress bar, filter badge and overlays that follow. Server loads finish asynchronously, so list
 * assertions go through waitUntil, while the search delay, the drawer slide and the tutorial are
 * moved on by advancing the main looper's clock. The helpers look views and the fragment up again
 * on each call because several tests recreate the activity.
 */
package app.matchmaking;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.R;

import java.time.Duration;
import java.util.ArrayList;

import model.MatchmakingPerson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import widgets.TutorialOverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListScreenTest extends AppTest {
    /**
     * Looked up on every call rather than kept, so it still finds the fragment after
     * controller.recreate().
     */
    private MatchmakingListFragment fragment() {
        return (MatchmakingListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layoutMain);
    }

    private String row(int position) {
        return ((MatchmakingPerson) list().getAdapter().getItem(position)).getName();
    }

    private void scrollToEnd() {
        // Reports the last five rows as visible (first 5, 5 visible, 10 in all for the first
        // page), which makes the screen ask for the next page.
        shadowOf(list()).getOnScrollListener().onScroll(list(), list().getCount() - 5, 5, list().getCount());
    }

    /**
     * Robolectric draws nothing, so the drawer's slide is moved on by hand.
     */
    private boolean drawerOpen() {
        DrawerLayout drawer = view(R.id.drawer_layout);
        // Each round advances the clock a second so the drawer's settle animation can run, applies
        // its scroller position through computeScroll, then runs what that posted.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return drawer.isDrawerOpen(Gravity.END);
    }

    private String badge() {
        TextView badge = activity.getSupportActionBar().getCustomView().findViewById(R.id.filter_badge);
        return badge.getText().toString();
    }

    private void check(String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text containing the title, ignoring case; the first match
        // is clicked, and a title found nowhere makes get(0) throw.
        view(R.id.container_filterpanel).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void browsesPageByPageUntilTheEnd() {
        start();
        assertEquals(10, list().getCount());
        assertEquals("Ali Demir", row(0));
        scrollToEnd();
        assertEquals(View.VISIBLE, view(R.id.pbProgress).getVisibility());
        // The second page brings only two more rows, 12 in all.
        waitUntil(() -> list().getCount() == 12);
        assertEquals(View.GONE, view(R.id.pbProgress).getVisibility());
        // Two rows fall short of a full page of ten, so the list counts as complete and a further
        // scroll starts no load.
        scrollToEnd();
        assertEquals("a short page is the end", View.GONE, view(R.id.pbProgress).getVisibility());
    }

    @Test
    public void searchesASecondAfterTheLastKeyWithItsRules() {
        start();
        EditText field = view(R.id.txtSearch);
        // Neither change searches: the first change after start is skipped and one letter is too
        // short, even after two seconds.
        field.setText("x");
        field.setText("k");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("the first change and one letter search nothing", "", fragment().getListController().getSearchText());
        // The search runs one second after the last change: at 999 ms nothing has run, and the
        // next millisecond starts it.
        field.setText("eb");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("", fragment().getListController().getSearchText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The server matches the text within name, company or job title, so 'eb' finds Jonas
        // Weber.
        waitUntil(() -> list().getCount() == 1);
        assertEquals("Jonas Weber", row(0));
        field.setText("keller");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> list().getCount() == 1 && row(0).equals("Maria Keller"));
        // Of the two searches only 'keller' was stored, each history entry ending with a newline.
        assertEquals("keller\n", EyeGuideCFApp.getInstance().getPreferences().getString("searchHistory", ""));
        field.setText("secura");
        // The keyboard's search action applies the text at once, without the delay.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("secura", fragment().getListController().getSearchText());
        // No name contains 'secura', so Nina Schulz matches by company or job title.
        waitUntil(() -> row(0).equals("Nina Schulz"));
    }

    @Test
    public void drawerPanelFiltersSortsAndCountsTheBadge() {
        start();
        // Clicking the action bar's custom view opens the drawer; the same click closes it at the
        // end.
        activity.getSupportActionBar().getCustomView().performClick();
        assertTrue(drawerOpen());
        check("Health");
        waitUntil(() -> list().getCount() == 2);
        assertEquals("1", badge());
        check("With photo");
        waitUntil(() -> list().getCount() == 1);
        assertEquals("Eva Richter", row(0));
        // Each ticked entry adds one to the badge.
        assertEquals("2", badge());
        check("With photo");
        check("Health");
        // With both ticks undone, 'Company' changes the sort order without filtering: all ten rows
        // return led by Tom Becker, and the badge is blank rather than 0.
        check("Company");
        waitUntil(() -> list().getCount() == 10 && row(0).equals("Tom Becker"));
        assertEquals("", badge());
        activity.getSupportActionBar().getCustomView().performClick();
        assertFalse(drawerOpen());
    }

    @Test
    public void simpleFilterUsesTheDialogAndThePreview() {
        setting("simpleFilter", true);
        setting("useOptionsMenu", true);
        start();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(Gravity.END));
        // The menu item with id Menu.FIRST opens the value dialog; position 1 is ticked, then
        // confirmed.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list().getCount() == 2);
        LinearLayout preview = view(R.id.btnFilterPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The preview's first child counts the values set; its second child clears them, bringing
        // back all ten rows and hiding the preview.
        assertEquals("Filter: 1 values", ((TextView) preview.getChildAt(0)).getText().toString());
        preview.getChildAt(1).performClick();
        waitUntil(() -> list().getCount() == 10);
        assertEquals(View.GONE, preview.getVisibility());
    }

    @Test
    public void reloadsOnBothBroadcasts() {
        start();
        // Each broadcast, sent once paging has ended, returns the list to its first ten rows; the
        // next round paging up to 12 again shows the end-of-list state was reset too.
        for (String action : new String[]{"de.eyeled.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD",
                "de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM"}) {
            scrollToEnd();
            waitUntil(() -> list().getCount() == 12);
            scrollToEnd();
            activity.sendBroadcast(new Intent(action));
            waitUntil(() -> list().getCount() == 10);
        }
    }

    @Test
    public void teaserShowsBlurredAndItsLinksGoToTheNavigator() {
        setting("mmRegistered", true);
        start();
        assertEquals(View.VISIBLE, view(R.id.teaser_layout).getVisibility());
        WebView teaser = view(R.id.teaser_webview);
        assertTrue(shadowOf(teaser).getLastLoadedUrl().endsWith("/matchmaking_teaser.html"));
        // The teaser's link client handles the URL itself, returning true, and starts an activity
        // that views it.
        assertTrue(((web.LinkWebViewClient) shadowOf(teaser).getWebViewClient()).handleUrl(teaser, "https://example.org/join"));
        assertEquals(Uri.parse("https://example.org/join"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void filterTutorialShowsOnceOpensTheDrawerAndBackClosesIt() {
        // With mmFilterDone cleared the filter tutorial is due; the layout pass and a second of
        // looper time let it be placed.
        setting("mmFilterDone", false);
        start();
        view(R.id.layoutMain).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FrameLayout content = activity.findViewById(android.R.id.content);
        TutorialOverlay overlay = (TutorialOverlay) content.getChildAt(content.getChildCount() - 1);
        // The flag is set as soon as the overlay appears, which keeps it from showing after
        // recreation.
        assertTrue(EyeGuideCFApp.getInstance().getBoolean("mmFilterDone", false));
        WebView page = (WebView) overlay.getChildAt(0);
        // Finishing the overlay page's load by hand is what opens the drawer.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertTrue(drawerOpen());
        // Back is consumed: it removes the overlay and closes the drawer.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNull(overlay.getParent());
        assertFalse(drawerOpen());
        assertFalse(fragment().onKeyDown(KeyEvent.KEYCODE_BACK, null));
        controller.recreate();
        activity = controller.get();
        view(R.id.layoutMain).requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, ((FrameLayout) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void tappingAPersonOpensTheirDetail() {
        start();
        // Position 3 is Jonas Weber; his detail loads asynchronously, hence the wait for the name
        // view.
        list().performItemClick(null, 3, 3);
        waitUntil(() -> activity.findViewById(R.id.name) != null && activity.findViewById(R.id.name).isShown());
        assertEquals("Jonas Weber", ((TextView) view(R.id.name)).getText().toString());
    }

    @Test
    public void badgeAndListStateSurviveRecreation() {
        start();
        check("Health");
        waitUntil(() -> list().getCount() == 2);
        controller.recreate();
        activity = controller.get();
        // After recreation the filtered list, its order and the badge come back rather than the
        // unfiltered first page.
        waitUntil(() -> list().getCount() == 2);
        assertEquals("Eva Richter", row(0));
        assertEquals("1", badge());
    }
}
