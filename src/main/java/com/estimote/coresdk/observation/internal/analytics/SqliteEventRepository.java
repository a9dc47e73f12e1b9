/*
 * Keeps analytics events in one SQLite table, one row per event, with latitude and longitude
 * columns that may be NULL. save trims the oldest rows once the stored count reaches the cap, and
 * findOldest reads rows in ascending timestamp order with a limit. deleteAllBefore removes rows by
 * timestamp, and size counts all rows. Every read and write opens the database through
 * EventsDbHelper, which creates the table at schema version 1.
 */
package com.estimote.coresdk.observation.internal.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;

import java.util.ArrayList;
import java.util.List;

class SqliteEventRepository implements EventRepository {

    /**
     * Default cap on stored rows; setMaxStoredEvents can replace it.
     */
    private static final int MAX_STORED_EVENTS = 1000;

    private static final String DB_NAME = "ESTIMOTE_ANALYTICS.db";
    private static final String EVENT_TABLE_NAME = "events";

    private static final String COLUMN_DEVICE_ID = "deviceId";
    private static final String COLUMN_EVENT_TYPE = "event_type";
    private static final String COLUMN_FOREGROUND = "foreground";
    private static final String COLUMN_REGION = "region";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_LONGITUDE = "longitude";

    private final EventsDbHelper eventsDbHelper;
    private int maxStoredEvents = MAX_STORED_EVENTS;

    SqliteEventRepository(Context context) {
        eventsDbHelper = new EventsDbHelper(context);
    }

    @Override
    public void save(Event event) {
        // With 1000 rows stored and a cap of 1000, 1001 > 1000, so the oldest timestamp is removed
        // before the insert. The subquery returns that single timestamp, and every row sharing it
        // is deleted, leaving 1000 rows or fewer after the insert.
        if (size() + 1 > maxStoredEvents) {
            eventsDbHelper.getWritableDatabase().delete(
                    EVENT_TABLE_NAME,
                    COLUMN_TIMESTAMP + " in ("
                            + selectTop(1, COLUMN_TIMESTAMP)
                            + ")",
                    null);

        }
        eventsDbHelper.getWritableDatabase().insert(EVENT_TABLE_NAME, null, toContentValues(event));
    }

    private ContentValues toContentValues(Event event) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_DEVICE_ID, event.deviceId);
        // The event type is stored as its text and rebuilt with EventType.fromString, so the two
        // have to round-trip.
        contentValues.put(COLUMN_EVENT_TYPE, event.eventType.text);
        // The boolean is stored as 1 or 0 and read back as true only for 1.
        contentValues.put(COLUMN_FOREGROUND, event.foreground ? 1 : 0);
        contentValues.put(COLUMN_REGION, event.region);
        // An event without a location stores SQL NULL in both coordinate columns.
        contentValues.put(COLUMN_LATITUDE, event.gpsLocation != null ? event.gpsLocation.latitude : null);
        contentValues.put(COLUMN_LONGITUDE, event.gpsLocation != null ? event.gpsLocation.longitude : null);
        contentValues.put(COLUMN_TIMESTAMP, event.timestamp);

        return contentValues;
    }

    @Override
    public List<Event> findOldest(int count) {
        List<Event> events = new ArrayList<>();

        final SQLiteDatabase db = eventsDbHelper.getReadableDatabase();
        // Rows come back oldest first, and count caps how many are read.
        final Cursor cursor = db.rawQuery(selectTop(count, "*"), null);
        while (cursor.moveToNext()) {
            events.add(createEventFrom(cursor));
        }
        cursor.close();

        return events;
    }

    /**
     * With count 1 and the column "timestamp", the query yields the single oldest timestamp; save
     * uses it as its subquery.
     */
    private String selectTop(int count, String column) {
        return "select " + column + " from " + EVENT_TABLE_NAME + " order by " + COLUMN_TIMESTAMP
                + " asc limit " + count;
    }

    @Override
    public void deleteAllBefore(long timestamp) {
        final SQLiteDatabase db = eventsDbHelper.getWritableDatabase();
        // The timestamp is passed as a bound argument. The comparison is <=, so rows equal to it
        // are removed as well.
        db.delete(EVENT_TABLE_NAME, COLUMN_TIMESTAMP + " <= ?", new String[]{String.valueOf(timestamp)});
    }

    private Event createEventFrom(Cursor cursor) {
        Event event = new Event();
        event.deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
        event.eventType = EventType.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_TYPE)));
        event.foreground = cursor.getInt(cursor.getColumnIndex(COLUMN_FOREGROUND)) == 1;
        event.region = cursor.getString(cursor.getColumnIndex(COLUMN_REGION));
        // A location is rebuilt when either coordinate column is non-null; when both are NULL,
        // gpsLocation stays null.
        event.gpsLocation = hasLocation(cursor) ?
                new Event.GpsLocation(
                        cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)),
                        cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE))
                )
                : null;
        event.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));

        return event;
    }

    @Override
    public int size() {
        // count(*) always returns exactly one row, so moveToNext followed by getInt(0) reads the
        // total.
        Cursor res = eventsDbHelper.getReadableDatabase().rawQuery("select count(*) from " + EVENT_TABLE_NAME, null);
        res.moveToNext();
        int size = res.getInt(0);
        res.close();
        return size;
    }

    @Override
    public void setMaxStoredEvents(int maxStoredEvents) {
        this.maxStoredEvents = maxStoredEvents;
    }

    private boolean hasLocation(Cursor res) {
        return !res.isNull(res.getColumnIndex(COLUMN_LATITUDE))
                || !res.isNull(res.getColumnIndex(COLUMN_LONGITUDE));
    }

    private class EventsDbHelper extends SQLiteOpenHelper {

        public EventsDbHelper(Context context) {
            // Schema version 1; raising this number makes the helper call onUpgrade on existing
            // databases.
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + EVENT_TABLE_NAME
                    + " (" + COLUMN_DEVICE_ID + " text"
                    + ", " + COLUMN_EVENT_TYPE + " text"
                    + ", " + COLUMN_FOREGROUND + " integer"
                    + ", " + COLUMN_LATITUDE + " real"
                    + ", " + COLUMN_LONGITUDE + " real"
                    + ", " + COLUMN_REGION + " text"
                    + ", " + COLUMN_TIMESTAMP + " integer)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table, discarding any unsent events, and then recreates the
            // empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
            onCreate(db);
        }
    }
}
