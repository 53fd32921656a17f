/*
 * Reads the device calendar and builds calendar intents. getCalendar queries the calendar provider
 * for visible calendars and wraps the id of the first row in a DeviceCalendar.
 * createAppointmentIntent fills the system insert-event screen with a person's name and email.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import model.MatchmakingPerson;

/**
 * The device's calendar.
 */
public class CalendarHelper {
    /**
     * A calendar of the device.
     */
    public static class DeviceCalendar {
        /**
         * Holds the provider's _ID value as a string, exactly as the cursor returned it.
         */
        private final String id;

        DeviceCalendar(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * The device's first visible calendar, or null when it has none.
     */
    public static DeviceCalendar getCalendar(Context context) {
        // try-with-resources closes the cursor on every path, and a null cursor is skipped when
        // closing. Only the _ID column is asked for, filtered to rows where VISIBLE is 1.
        try (Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, CalendarContract.Calendars.VISIBLE + " = 1", null, null)) {
            // Column 0 is _ID because it is the only column in the projection. A null cursor or an
            // empty result both give null.
            return cursor != null && cursor.moveToFirst() ? new DeviceCalendar(cursor.getString(0)) : null;
        }
    }

    /**
     * Opens the calendar's new event with the person as its title and guest.
     */
    public static Intent createAppointmentIntent(MatchmakingPerson person) {
        // The email goes in as a one-element array because EXTRA_EMAIL expects a string array. The
        // TITLE extra key is "title".
        return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, person.getName())
                .putExtra(Intent.EXTRA_EMAIL, new String[]{person.getEmail()});
    }
}
