package app.calendar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.query.NullableLoaderManager;
import provider.CalendarUris;
import stubs.companion.Companion;

/** Upcoming events are read from the calendar instances provider and bucketed for the hub. */
@RunWith(RobolectricTestRunner.class)
public class EventBucketCacheTest {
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
        Companion.install(context);
        Uri instances = CalendarUris.withCalendarAuthority(CalendarContract.Instances.CONTENT_URI);
        for (int i = 1; i <= 7; i++) {
            insertEvent(context, instances, "meeting " + i, i, i == 7 ? 0 : 1, 1);
        }

        List<String> titles = shownTitles(context, instances);
        String today = context.getString(com.garrobex.hub.R.string.today);
        assertEquals("[meeting 1, meeting 2, meeting 3, meeting 4, "
                + context.getString(com.garrobex.hub.R.string.more_events, 2, today) + "]", titles.toString());
    }

    @Test
    public void declinedEventsAreLeftOut() {
        Context context = RuntimeEnvironment.getApplication();
        Companion.install(context);
        Uri instances = CalendarUris.withCalendarAuthority(CalendarContract.Instances.CONTENT_URI);
        // the user's answer: 1 accepted, 2 declined, 4 tentative
        int[] statuses = {1, 2, 4};
        for (int i = 0; i < statuses.length; i++) {
            insertEvent(context, instances, "status " + statuses[i], i + 1, 1, statuses[i]);
        }

        assertEquals("[status 1, status 4]", shownTitles(context, instances).subList(0, 2).toString());
    }

    /** A half-hour event starting the given number of hours from now. */
    private static void insertEvent(Context context, Uri instances, String title, int hours, int visible, int status) {
        long begin = System.currentTimeMillis() + hours * 3600000L;
        ContentValues v = new ContentValues();
        v.put("title", title);
        v.put("begin", begin);
        v.put("end", begin + 1800000L);
        v.put("allDay", 0);
        v.put("visible", visible);
        v.put("selfAttendeeStatus", status);
        context.getContentResolver().insert(instances, v);
    }

    /** The titles of the rows the cache shows once it has loaded the instances. */
    private static List<String> shownTitles(Context context, Uri instances) {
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
        return titles;
    }
}
