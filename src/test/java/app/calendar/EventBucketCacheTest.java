package app.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.query.NullableLoaderManager;
import provider.CalendarUris;

/** J21: upcoming events are read from the calendar instances provider and bucketed for the hub. */
@RunWith(RobolectricTestRunner.class)
public class EventBucketCacheTest {
    /**
     * The calendar instances provider, which neither Robolectric nor the companion stand-in has:
     * instances/when/BEGIN/END answers the rows overlapping that window.
     */
    public static class Instances extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, calendar_id INTEGER,"
                    + " displayColor INTEGER, title TEXT, eventLocation TEXT, description TEXT, begin INTEGER,"
                    + " end INTEGER, allDay INTEGER, eventTimezone TEXT, availability INTEGER, visible INTEGER,"
                    + " selfAttendeeStatus INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String> path = uri.getPathSegments();
            String window = "begin <= " + Long.parseLong(path.get(3)) + " AND end >= " + Long.parseLong(path.get(2));
            return db.query("instances", projection, selection == null ? window : window + " AND (" + selection + ")",
                    args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("instances", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private TimeZone zone;

    @Before
    public void setUp() {
        // A zone in which it is about noon now, so the next hours fall on the same day.
        zone = TimeZone.getDefault();
        long utcMinutes = (System.currentTimeMillis() / 60000L) % (24 * 60);
        long offset = ((12 * 60 - utcMinutes) + 24 * 60) % (24 * 60);
        if (offset > 12 * 60) {
            offset -= 24 * 60;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:%02d", offset / 60, Math.abs(offset % 60))));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void todaysEventsFillFourRowsAndTheRestAreSummed() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Instances.class, "com.garrobex.unified.calendar.provider");
        Uri instances = CalendarUris.withCalendarAuthority(CalendarContract.Instances.CONTENT_URI);
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 7; i++) {
            ContentValues v = new ContentValues();
            v.put("title", "meeting " + i);
            v.put("begin", now + i * 3600000L);
            v.put("end", now + i * 3600000L + 1800000L);
            v.put("allDay", 0);
            v.put("visible", i == 7 ? 0 : 1);
            v.put("selfAttendeeStatus", 2);
            context.getContentResolver().insert(instances, v);
        }

        EventBucketCache cache = new EventBucketCache(context, new NullableLoaderManager(null), instances,
                Calendar::getInstance);
        cache.createPlaceholders();
        CalendarEvent.initFormats();
        CursorLoader loader = cache.onCreateLoader(3, cache.createLoaderArgs());
        cache.onLoadFinished(loader, loader.loadInBackground());

        ArrayList<CalendarEvent> shown = new ArrayList<>();
        cache.fillEvents(shown);
        List<String> titles = new ArrayList<>();
        for (CalendarEvent event : shown) {
            titles.add(event.getTitle());
        }
        String today = context.getString(com.garrobex.hub.R.string.today);
        assertEquals("[meeting 1, meeting 2, meeting 3, meeting 4, "
                + context.getString(com.garrobex.hub.R.string.more_events, 2, today) + "]", titles.toString());
    }
}
