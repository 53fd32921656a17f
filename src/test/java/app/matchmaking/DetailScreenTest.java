/*
 * Checks the person detail screen end to end against the server's persons p01 to p08 and p99. It
 * covers which fields and buttons show, the intents the buttons start, the contact request and
 * send-contact flows with their error alerts, ending the session, hiding one's own profile with
 * the list reload or cache drop, the hide-person toggle, and the navigator URIs for chat and
 * meeting. It also checks the HTML category profile with its view fallback, MatchSorter's
 * ordering, and the confirm broadcast. Each test goes through AppTest's open, alert and waitUntil,
 * because the server answers on other threads.
 */
package app.matchmaking;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.eyeled.android.eyeguidecf.AssetLoader;
import de.eyeled.android.eyeguidecf.EyeGuideCFApp;
import de.eyeled.android.eyeguidecf.R;

import java.io.File;
import java.util.Arrays;

import matching.MatchSorter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.UriBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailScreenTest extends AppTest {
    /**
     * The action expected on the first broadcast sent after the profile is shown. It is compared
     * as it stands.
     */
    private static final String RELOAD = "de.eyeled.android.eyeguidecf.fragments.matchmaking.MatchmakingPersonListFragment.RELOAD";

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as not shown.
        return view(id).getVisibility() == View.VISIBLE;
    }

    private Intent clicked(int id) {
        view(id).performClick();
        // Returns the next activity intent Robolectric recorded after the click. Clicks that start
        // nothing give null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsAPersonFromTheServerOrFromTheUser() {
        // p01 has every field set, so each text view and the photo must be filled.
        open("p01");
        assertEquals("Maria Keller", text(R.id.name));
        assertEquals("CTO at Nordlicht Labs", text(R.id.subtitle));
        assertEquals("Builds sensor networks.", text(R.id.about));
        assertEquals("\"Measure first.\"", text(R.id.quote));
        assertEquals("Speaks German", text(R.id.language_view));
        assertEquals("+49 30 1234567", text(R.id.primary_contact));
        assertTrue(shown(R.id.actions_container));
        assertNotNull(((ImageView) view(R.id.photo)).getDrawable());
        open("p02");
        // For p02 the request actions are hidden and the hide contact button shows instead.
        assertFalse("a known contact needs no request", shown(R.id.actions_container));
        assertTrue(shown(R.id.hide_contact_button));
    }

    @Test
    public void showsOnlyWhatThePersonHas() {
        // p08 has only a subtitle. Its optional fields and buttons must all be hidden, while the
        // quote section itself stays.
        open("p08");
        assertEquals("Gridwise", text(R.id.subtitle));
        assertFalse(shown(R.id.about) || shown(R.id.quote) || shown(R.id.primary_contact) || shown(R.id.detail_calendar_button)
                || shown(R.id.detail_url_button) || shown(R.id.unhide_detail_button));
        assertTrue(shown(R.id.quote_section));
        open("p05");
        // p05 has a URL and the unhide detail button, but no request actions.
        assertTrue(shown(R.id.detail_url_button) && shown(R.id.unhide_detail_button));
        assertFalse(shown(R.id.actions_container));
    }

    @Test
    public void unknownPersonOrSessionClosesTheScreenWithAMessage() {
        start();
        // p99 is unknown to the server, so its error body comes up as an alert and the screen
        // returns to the list.
        activity.open(UriBuilder.detailUri("p99"));
        assertEquals("Unknown person", alert());
        waitUntil(() -> view(R.id.list) != null && view(R.id.list).isShown());
        // Dismissing this dialog makes the next alert() wait for a new one rather than read the
        // old message again.
        ShadowDialog.getLatestDialog().dismiss();
        // A user the server does not know, u9, is signed in for the next request.
        EyeGuideCFApp.getInstance().getPreferences().edit().putString("userId", "u9").commit();
        activity.open(UriBuilder.detailUri("p01"));
        // Ending the session shows this message and clears the stored user id.
        assertEquals(activity.getString(R.string.unknown_person_description), alert());
        assertNull(EyeGuideCFApp.getInstance().getPreferences().getString("userId", null));
    }

    @Test
    public void contactButtonsStartTheirIntents() {
        open("p01");
        // getSchemeSpecificPart drops the scheme, so only the number or address is compared. For
        // web links the whole URI is compared.
        assertEquals("+49 30 1234567", clicked(R.id.primary_contact).getData().getSchemeSpecificPart());
        assertEquals("maria@nordlicht.example", clicked(R.id.website).getData().getSchemeSpecificPart());
        assertEquals("https://nordlicht.example", clicked(R.id.homepage).getData().toString());
        assertEquals("https://www.linkedin.com/in/mariakeller", clicked(R.id.linkedin).getData().toString());
        assertEquals("https://www.twitter.com/mkeller", clicked(R.id.twitter).getData().toString());
        assertEquals("https://www.instagram.com/mkeller", clicked(R.id.instagram).getData().toString());
        assertEquals("https://www.facebook.com/mariakeller", clicked(R.id.facebook).getData().toString());
        assertEquals("https://www.youtube.com/@nordlicht", clicked(R.id.youtube).getData().toString());
        Intent appointment = clicked(R.id.detail_calendar_button);
        assertEquals(Intent.ACTION_INSERT, appointment.getAction());
        // "title" is the key CalendarHelper uses for the event title. The email extra is not
        // checked.
        assertEquals("Maria Keller", appointment.getStringExtra("title"));
        open("p05");
        // The detail URL button opens the person's own link unchanged.
        assertEquals("https://byteforge.example/sara", clicked(R.id.detail_url_button).getData().toString());
    }

    @Test
    public void contactRequestIsConfirmedSentAndThenShownAsSent() {
        open("p01");
        ((EditText) view(R.id.message_edit)).setText("Hello");
        // Sending first asks for confirmation, and the dialog's positive button sends the request.
        view(R.id.send_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send button turns disabled once the server has accepted the request.
        waitUntil(() -> !view(R.id.send_button).isEnabled());
        assertEquals(activity.getString(R.string.matchmaking_request_sent_button), text(R.id.send_button));
        open("p01");
        // Reopening the person shows the sent status from the server and no send button.
        assertEquals(activity.getString(R.string.matchmaking_request_sent_status), text(R.id.send_message_status));
        assertFalse(shown(R.id.send_button));
    }

    @Test
    public void contactRequestShowsErrorBodyClosedGroupAndFailure() throws Exception {
        open("p01");
        // Sending the same request through the API first makes the screen's request come back with
        // the server's error body.
        api.MatchmakingApi.call("contact-request", api.MatchmakingApi.body("user", "u1", "person", "p01"));
        view(R.id.send_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Request already sent", alert());
        // After an error body the button is enabled again, so the user can retry.
        assertTrue(view(R.id.send_button).isEnabled());
        // p04 is in a closed group, so its request is refused with the closed-group message.
        open("p04");
        view(R.id.send_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.matchmaking_group_closed), alert());
        // With the server stopped, the request fails and the generic connection error comes up.
        server.stop();
        view(R.id.send_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.connection_error), alert());
    }

    @Test
    public void sendsOwnContactOnce() {
        open("p01");
        view(R.id.send_contact_button).performClick();
        // The button hides once the server confirms, and a toast reports the sent contact.
        waitUntil(() -> !shown(R.id.send_contact_button));
        assertEquals(activity.getString(R.string.matchmaking_detail_sent_contact), ShadowToast.getTextOfLatestToast());
        open("p01");
        // The sent state comes back from the server when the person is reopened.
        assertFalse(shown(R.id.send_contact_button));
        open("p04");
        view(R.id.send_contact_button).performClick();
        // p04's closed group refuses the contact too, showing an alert instead of a toast.
        assertEquals(activity.getString(R.string.matchmaking_group_closed), alert());
    }

    @Test
    public void hidingMyProfileReloadsALiveListOrDropsTheCachedOne() {
        open("p01");
        // u1's profile starts hidden: the hint and show button are visible and the hide button is
        // not.
        assertTrue(shown(R.id.hide_hint) && shown(R.id.show_profile_button) && !shown(R.id.hide_button));
        view(R.id.show_profile_button).performClick();
        waitUntil(() -> shown(R.id.hide_button));
        assertFalse(shown(R.id.hide_hint) || shown(R.id.show_profile_button));
        // Showing the profile must broadcast the list reload, as the first broadcast of this test.
        assertEquals(RELOAD, shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        view(R.id.hide_button).performClick();
        // Hiding again brings the show button back, which puts the profile in its hidden state for
        // the cached-list run below.
        waitUntil(() -> shown(R.id.show_profile_button));
        setting("liveCache", false);
        // liveCache only applies to a new activity, so it is cleared and open starts a fresh one.
        activity = null;
        open("p01");
        File list = new File(activity.getFilesDir(), "list");
        // Without the live cache the list is stored in the files directory under "list", and
        // showing the profile deletes that file.
        assertTrue(list.exists());
        view(R.id.show_profile_button).performClick();
        waitUntil(() -> !list.exists());
    }

    @Test
    public void hidePersonButtonFollowsTheMark() {
        open("p01");
        assertEquals(activity.getString(R.string.hide_person), text(R.id.hide_person_button));
        // The label toggles at once with no server round trip, so no wait is needed.
        view(R.id.hide_person_button).performClick();
        assertEquals(activity.getString(R.string.hide_person_hidden), text(R.id.hide_person_button));
        view(R.id.hide_person_button).performClick();
        assertEquals(activity.getString(R.string.hide_person), text(R.id.hide_person_button));
    }

    @Test
    public void chatMeetingAndDetailOpenThroughTheNavigator() {
        open("p02");
        // p02 has no image, so the chat URI ends with an empty image parameter. The space in the
        // name is encoded as %20, and the initials come from the first and last word of the name.
        assertEquals("app://chat?user=u1&peer=p02&name=Jonas%20Weber&initials=JW&image=", clicked(R.id.hide_contact_button).getData().toString());
        // The meeting URI carries only the person id as a query parameter.
        assertEquals("app://meeting?person=p02", clicked(R.id.unhide_detail_button).getData().toString());
        view(R.id.detail_open_detail_button).performClick();
        // Opening a person from the detail screen pushes a second back stack entry.
        waitUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 2 && view(R.id.name).isShown());
    }

    @Test
    public void categoryProfileMarksCommonInterestsInTheTemplateOrInViews() {
        open("p01");
        // The profile is the HTML last loaded with loadDataWithBaseURL, built from the template
        // asset.
        String html = shadowOf((WebView) view(R.id.profile_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<title>Maria Keller</title>"));
        // Interests shared with the user come first in each list, marked with the common-interest
        // class. The others get an empty class.
        assertTrue(html, html.contains("<h3 class='egcfMMHeaderText'><span>Industry</span></h3><ul>"
                + "<li class='egcfMMCommonInterest'><a>IT</a></li><li class=''><a>Energy</a></li></ul>"));
        assertTrue(html, html.contains("<h3 class='egcfMMHeaderText'><span>Offers</span></h3><h3 class='egcfMMTitleText'>Topics:</h3><ul>"
                + "<li class='egcfMMCommonInterest'><a>IoT</a></li><li class='egcfMMCommonInterest'><a>Security</a></li><li class=''><a>AI</a></li></ul>"));
        LinearLayout interests = view(R.id.interests);
        assertEquals(activity.getString(R.string.matchmaking_detail_interests_header), ((TextView) interests.getChildAt(0)).getText().toString());
        // An empty template makes the screen fall back to plain views.
        AssetLoader.INSTANCE = new AssetLoader() {
            @Override
            public String readAsset(String name) {
                return "";
            }
        };
        try {
            open("p01");
        } finally {
            AssetLoader.INSTANCE = new AssetLoader();
        }
        assertFalse(shown(R.id.profile_content));
        LinearLayout flat = view(R.id.interests_container);
        assertEquals("Industry", ((TextView) flat.getChildAt(0)).getText().toString());
        // In the fallback each section title is followed by its values as bullet lines.
        assertEquals("\u2022 IT", ((TextView) flat.getChildAt(1)).getText().toString());
        assertEquals("\u2022 IoT", ((TextView) ((LinearLayout) view(R.id.offer_container)).getChildAt(2)).getText().toString());
    }

    @Test
    public void matchSorterPutsTheUsersIdsFirst() {
        // The user's ids [c, x] bring c to the front, and the rest keep their order. The x that is
        // not in the list adds nothing. The result is [c, a, b].
        assertEquals(Arrays.asList("c", "a", "b"), MatchSorter.sort("topics", Arrays.asList("a", "b", "c"), Arrays.asList("c", "x")));
        // Without user ids the list keeps its order.
        assertEquals(Arrays.asList("b", "a"), MatchSorter.sort("topics", Arrays.asList("b", "a"), null));
    }

    @Test
    public void confirmBroadcastForThisPersonShowsTheConfirmedState() {
        open("p01");
        activity.sendBroadcast(new Intent("de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM").putExtra("peer_id", "p02"));
        // Idling once delivers the broadcast for p02, which must leave p01's screen unchanged.
        waitUntil(() -> true);
        assertFalse(shown(R.id.unhide_detail_button));
        activity.sendBroadcast(new Intent("de.eyeled.android.eyeguidecf.fragments.matchmaking.CONFIRM").putExtra("peer_id", "p01"));
        // A confirm for the person shown switches the screen to the confirmed state: the unhide
        // button is visible and the request actions are hidden.
        waitUntil(() -> shown(R.id.unhide_detail_button));
        assertFalse(shown(R.id.actions_container));
    }
}
