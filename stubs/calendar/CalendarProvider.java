/*
 * Serves calendar URIs from an in-memory SQLite database, taking each URI's first path segment as
 * the table.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (CalendarContract), which a host outside the app
 * gives: one visible calendar and the events inserted into it, in an SQLite database in memory.
 * The start and the tests register it for CalendarContract.AUTHORITY.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, visible INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER DEFAULT 1, dtstart INTEGER, dtend INTEGER,"
                + " deleted INTEGER DEFAULT 0, allDay INTEGER DEFAULT 0, eventStatus INTEGER DEFAULT 1)");
        db.execSQL("INSERT INTO calendars (_id) VALUES (1)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the device's provider, inserts here need no time zone.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }
}
