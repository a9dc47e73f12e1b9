/*
 * Stores analytics events in one SQLite table and reads them back oldest first by timestamp. The
 * row count is capped at maxStoredEvents, 1000 by default, by evicting the oldest timestamp before
 * an insert. Each column mirrors an Event field: foreground is stored as 0 or 1, the event type as
 * its text, and latitude and longitude as nullable reals. EventsDbHelper creates the schema at
 * version 1 and rebuilds it on upgrade.
 */
package com.estimote.sdk.cloud.internal.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.estimote.sdk.cloud.model.analytics.Event;
import com.estimote.sdk.cloud.model.analytics.EventType;

import java.util.ArrayList;
import java.util.List;

public class SqliteEventRepository implements EventRepository {

	private final EventsDbHelper eventsDbHelper;

	private static final String DB_NAME = "ESTIMOTE_ANALYTICS.db";
	private static final int MAX_STORED_EVENTS = 1000;
	private int maxStoredEvents = SqliteEventRepository.MAX_STORED_EVENTS;

	private static final String EVENT_TABLE_NAME = "events";
	private static final String COLUMN_DEVICE_ID = "deviceId";
	private static final String COLUMN_EVENT_TYPE = "event_type";
	private static final String COLUMN_FOREGROUND = "foreground";
	private static final String COLUMN_REGION = "region";
	private static final String COLUMN_LATITUDE = "latitude";
	private static final String COLUMN_LONGITUDE = "longitude";
	private static final String COLUMN_TIMESTAMP = "timestamp";

	public SqliteEventRepository(Context context) {
		eventsDbHelper = new EventsDbHelper(context);
	}

	@Override
	public void save(Event event) {
		// With the default cap, a save at 1000 stored rows gives 1001 > 1000, so the oldest row is
		// removed first. Every row that shares that oldest timestamp is deleted, not only one.
		if (size() + 1 > maxStoredEvents) {
			// delete oldest event
			eventsDbHelper.getWritableDatabase().delete(EVENT_TABLE_NAME,
				COLUMN_TIMESTAMP + " in (" + selectTop(1, COLUMN_TIMESTAMP) + ")",
				null
			);
		}
		eventsDbHelper.getWritableDatabase().insert(EVENT_TABLE_NAME, null, toContentValues(event));
	}

	private ContentValues toContentValues(Event event) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_DEVICE_ID, event.deviceId);
		contentValues.put(COLUMN_EVENT_TYPE, event.eventType.text);
		contentValues.put(COLUMN_FOREGROUND, event.foreground ? 1 : 0);
		contentValues.put(COLUMN_REGION, event.region);
		// A missing location is written as SQL NULL in both columns; hasLocation reads those NULLs
		// back as a null gpsLocation.
		contentValues.put(COLUMN_LATITUDE, event.gpsLocation != null ? event.gpsLocation.latitude : null);
		contentValues.put(COLUMN_LONGITUDE, event.gpsLocation != null ? event.gpsLocation.longitude : null);
		contentValues.put(COLUMN_TIMESTAMP, event.timestamp);
		return contentValues;
	}

	/**
	 * Returns at most limit events, ordered by ascending timestamp, and an empty list for an empty
	 * table. Rows with equal timestamps come back in no fixed order.
	 */
	public List<Event> findOldest(int limit) {
		List<Event> events = new ArrayList<>();
		SQLiteDatabase db = eventsDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectTop(limit, "*"), null);
		while (cursor.moveToNext()) {
			events.add(createEventFrom(cursor));
		}
		cursor.close();
		return events;
	}

	/**
	 * Builds the SQL text for the first limit rows by ascending timestamp. It is used both for
	 * reading events and as the subquery that finds the eviction target.
	 */
	private String selectTop(int limit, String columns) {
		return "select " + columns + " from " + EVENT_TABLE_NAME + " order by " + COLUMN_TIMESTAMP + " asc limit " + limit;
	}

	public void deleteAllBefore(long timestamp) {
		SQLiteDatabase db = eventsDbHelper.getWritableDatabase();
		// The comparison is inclusive, so rows with exactly the given timestamp are removed as
		// well.
		db.delete(EVENT_TABLE_NAME, COLUMN_TIMESTAMP + " <= ?", new String[] {String.valueOf(timestamp)});
	}

	private Event createEventFrom(Cursor cursor) {
		Event event = new Event();
		event.deviceId = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
		// The text written by toContentValues is turned back into an EventType here, so the two
		// must stay in step.
		event.eventType = EventType.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_EVENT_TYPE)));
		event.foreground = cursor.getInt(cursor.getColumnIndex(COLUMN_FOREGROUND)) == 1;
		event.region = cursor.getString(cursor.getColumnIndex(COLUMN_REGION));
		event.gpsLocation = hasLocation(cursor) ?
			new Event.GpsLocation(
				cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)),
				cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE))
			) : null;
		event.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
		return event;
	}

	public int size() {
		SQLiteDatabase db = eventsDbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from " + EVENT_TABLE_NAME, null);
		// count(*) always yields exactly one row, so the result of moveToNext needs no check.
		cursor.moveToNext();
		int size = cursor.getInt(0);
		cursor.close();
		return size;
	}

	@Override
	public void setMaxStoredEvents(int maxStoredEvents) {
		this.maxStoredEvents = maxStoredEvents;
	}

	private boolean hasLocation(Cursor res) {
		// A row counts as having a location if either coordinate is non-null.
		return !res.isNull(res.getColumnIndex(COLUMN_LATITUDE)) || !res.isNull(res.getColumnIndex(COLUMN_LONGITUDE));
	}

	private class EventsDbHelper extends SQLiteOpenHelper {

		public EventsDbHelper(Context context) {
			// Version 1. Raising this number runs onUpgrade, which empties the table.
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + EVENT_TABLE_NAME + " (" +
				COLUMN_DEVICE_ID + " text, " +
				COLUMN_EVENT_TYPE + " text, " +
				COLUMN_FOREGROUND + " integer, " +
				COLUMN_LATITUDE + " real, " +
				COLUMN_LONGITUDE + " real, " +
				COLUMN_REGION + " text, " +
				COLUMN_TIMESTAMP + " integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping a table means dropping unsent events, possibly losing data.
			db.execSQL("DROP TABLE IF EXISTS " + EVENT_TABLE_NAME);
			onCreate(db);
		}
	}
}
