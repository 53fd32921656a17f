/*
 * Exercises the meeting-slot flow of a person's detail screen: the footer button asks the server
 * for free slots, the server holds the offered slots for this user, and the picker dialog either
 * books one or releases the hold. Busy times from the device calendar leave overlapping slots out.
 * secondUserGetsTheSlot checks the hold from outside the app by asking the server as user u2 for
 * the same person. The picker is fetched anew after every action, since each request shows a new
 * dialog.
 */
package app.matchmaking;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;

import api.MatchmakingApi;

import de.eyeled.android.eyeguidecf.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SlotsTest extends AppTest {
    private static final long HOUR = 3600000;

    private AlertDialog picker() {
        // The picker appears only after an asynchronous server answer, so this waits for a showing
        // AlertDialog that has its list.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String label(AlertDialog picker, int position) {
        return picker.getListView().getAdapter().getItem(position).toString();
    }

    /**
     * Whether the server offers (and holds) Julia Braun's slot to the second user.
     */
    private boolean secondUserGetsTheSlot() {
        try {
            // Offered slots come back as a JSON array, a refusal as an error object; a successful
            // ask also holds the slots for u2, which is why the test releases them before the app
            // asks again.
            return MatchmakingApi.call("free-slots", MatchmakingApi.body("user", "u2", "person", "p11", "times", new JSONObject())).startsWith("[");
        } catch (Exception e) {
            // Wrapped so the method fits the condition waitUntil takes.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void findsSlotsBesideTheCalendarBooksOneAndOpensTheMeeting() {
        // Rounds up to the next full hour, the base the slot times are counted from, e.g. 10:20
        // gives 11:00; the event covers two to three hours after it.
        long nextHour = (System.currentTimeMillis() / HOUR + 1) * HOUR;
        ContentValues busy = new ContentValues();
        busy.put(CalendarContract.Events.DTSTART, nextHour + 2 * HOUR);
        busy.put(CalendarContract.Events.DTEND, nextHour + 3 * HOUR);
        start();
        activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, busy);
        open("p01");
        view(R.id.footer_button).performClick();
        AlertDialog picker = picker();
        assertEquals("the busy time leaves the first slot out", 2, picker.getListView().getCount());
        String booked = label(picker, 0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("app://meeting?person=p01", shadowOf(activity).getNextStartedActivity().getData().toString());
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        picker = picker();
        assertEquals(2, picker.getListView().getCount());
        assertFalse(booked.equals(label(picker, 0)) || booked.equals(label(picker, 1)));
    }

    @Test
    public void backOrCancelReleasesTheHold() throws Exception {
        open("p11");
        view(R.id.footer_button).performClick();
        // Cancelling the dialog releases the hold, so u2 is then offered the slot.
        picker().cancel();
        waitUntil(this::secondUserGetsTheSlot);
        view(R.id.footer_button).performClick();
        // While u2 holds p11's slots the app is told none is free.
        assertEquals("No free slot", alert());
        MatchmakingApi.call("release", MatchmakingApi.body("user", "u2", "person", "p11"));
        view(R.id.footer_button).performClick();
        picker();
        // Showing the picker holds the slot for this user again, so u2 is refused.
        assertFalse(secondUserGetsTheSlot());
        picker().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(this::secondUserGetsTheSlot);
    }

    @Test
    public void refusedBookingShowsTheServersMessage() throws Exception {
        open("p01");
        view(R.id.footer_button).performClick();
        AlertDialog picker = picker();
        // Books slot 1 directly as the same user, so the picker's confirm is refused with the
        // server's text.
        MatchmakingApi.call("book", MatchmakingApi.body("user", "u1", "person", "p01", "slot", 1));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This slot is no longer free.", alert());
    }

    @Test
    public void theScreenComesBackWithoutThePickerAfterARestart() {
        open("p01");
        view(R.id.footer_button).performClick();
        picker();
        activity = controller.recreate().get();
        waitUntil(() -> view(R.id.name).isShown());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        view(R.id.footer_button).performClick();
        // All three slots are offered again: the recreated screen asks anew, and the earlier hold
        // belongs to this user.
        assertEquals(3, picker().getListView().getCount());
    }
}
