/*
 * Models one calendar event instance, built from explicit values, from the current row of a
 * CalendarContract Instances cursor, or by copying another event. Each path turns the begin and
 * end millis into Calendars through setTimes, which reads the injected Clock and flags a start or
 * end on a later day, and then precomputes a relative label with buildTimeLabel. setTimes has to
 * run before buildTimeLabel, because the label reads startTime and startsNextDay. The four
 * SimpleDateFormat fields are static and shared by every instance. They are built when the class
 * loads and rebuilt whenever initFormats is called.
 */
package app.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileValue;
import com.garrobex.profile.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.log.Logger;

/**
 * Encapsulates a calendar event instance.
 */
public class CalendarEvent {

    /**
     * Source of "now" for setTimes and buildTimeLabel. setTimes changes the zone and time of the
     * Calendars it returns, so each getNow call should hand out a separate instance, as
     * CalendarClock does.
     */
    private Clock clock;
    private Context context;
    private Resources resources;

    private String title;

    private int calendarId;
    private int eventId;
    /**
     * begin and end keep the raw millis as read. startTime and endTime hold the values after the
     * all-day offset shift.
     */
    private long begin;
    private long end;
    private Calendar startTime;
    private Calendar endTime;
    private String description;
    private String location;
    private boolean allDay;
    private int displayColor;
    private boolean editable;
    private int availability;

    /**
     * Columns that loadFromCursor looks up by name with getColumnIndexOrThrow, so a cursor without
     * one of the read columns throws there.
     */
    static final String[] EVENT_PROJECTION = {CalendarContract.Instances._ID,
                                              CalendarContract.Instances.EVENT_ID,
                                              CalendarContract.Instances.CALENDAR_ID,
                                              CalendarContract.Instances.DISPLAY_COLOR,
                                              CalendarContract.Instances.TITLE,
                                              CalendarContract.Instances.EVENT_LOCATION,
                                              CalendarContract.Instances.DESCRIPTION,
                                              CalendarContract.Instances.BEGIN,
                                              CalendarContract.Instances.END,
                                              CalendarContract.Instances.ALL_DAY,
                                              CalendarContract.Instances.EVENT_TIMEZONE,
                                              CalendarContract.Instances.AVAILABILITY};

    static final String[] CALENDAR_PROJECTION = {CalendarContract.Instances.CALENDAR_ID};

    private boolean selected;
    /**
     * setTimes only ever sets these flags to true; startsNextDay can also be overridden through
     * setStartsNextDay.
     */
    private boolean startsNextDay;
    private boolean endsNextDay;

    private String calendarName;
    private String ownerEmail;
    private boolean invited;
    private boolean responded;
    private boolean accepted;

    private ProfileValue profileValue;
    /**
     * Computed once at construction, so it does not change as time passes.
     */
    private String displayTime;

    /**
     * The formats capture Locale.getDefault() at creation time.
     */
    static SimpleDateFormat timeFormat12;
    static SimpleDateFormat dateTimeFormat12;
    static SimpleDateFormat timeFormat24;
    static SimpleDateFormat dateTimeFormat24;

    static { // initialize static fields
        initFormats();
    }

    /**
     * Null title, description or location become empty strings, so later getters and equals can
     * call methods on them without a null check.
     */
    CalendarEvent(Context context, Clock clock, int calendarId, int eventId, String title,
                  String desc, String location, boolean allDay, long begin, long end, int color,
                  int availability, boolean editable) {
        this.context = context;
        this.clock = clock;
        resources = context.getResources();

        this.calendarId = calendarId;
        this.eventId = eventId;
        this.title = (title == null ? "" : title);
        this.description = (desc == null ? "" : desc);
        this.location = (location == null ? "" : location);

        this.allDay = allDay;

        this.begin = begin;
        this.end = end;
        // Must run before buildTimeLabel, which reads startTime and startsNextDay.
        setTimes(begin, end);

        this.displayColor = color;

        this.editable = editable;
        this.availability = availability;

        // Takes the currently active profile, whereas the cursor constructor reads the profile
        // from the row.
        profileValue = ProfileManager.getCurrentProfile(context);
        displayTime = buildTimeLabel();
    }

    CalendarEvent(Context context, Clock clock, Cursor cursor) {
        this.context = context;
        this.clock = clock;
        resources = context.getResources();
        loadFromCursor(cursor);
    }

    /**
     * Shares the source's context, resources and Calendar objects rather than cloning them.
     * selected, invited, calendarName and ownerEmail are not copied and start at their defaults.
     */
    CalendarEvent(CalendarEvent event) {
        this.context = event.context;
        this.clock = event.clock;
        this.resources = event.resources;

        this.title = event.title;

        this.calendarId = event.calendarId;
        this.eventId = event.eventId;

        this.begin = event.begin;
        this.end = event.end;
        this.startTime = event.startTime;
        this.endTime = event.endTime;

        this.description = event.description;
        this.location = event.location;
        this.allDay = event.allDay;

        this.displayColor = event.displayColor;
        this.editable = event.editable;
        this.availability = event.availability;
        // Recomputed against the clock's current time, so the label can differ from the source
        // event's label.
        this.displayTime = buildTimeLabel();

        this.profileValue = event.profileValue;
    }

    /**
     * Reads the cursor's current row. A missing column makes getColumnIndexOrThrow throw
     * IllegalArgumentException, which is logged. Every field after the failing column then keeps
     * its default.
     */
    private void loadFromCursor(Cursor cursor) {
        try {
            this.title = getStringOrEmpty(cursor, cursor.getColumnIndexOrThrow(CalendarContract.Instances.TITLE));

            description = getStringOrEmpty(cursor, cursor.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION));

            location =
                getStringOrEmpty(cursor, cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION));

            // ALL_DAY is stored as an int, and any nonzero value means true. It is read before
            // setTimes because setTimes checks isAllDay.
            allDay = (cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)) != 0);

            this.begin = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN));
            this.end = cursor.getLong(cursor.getColumnIndexOrThrow(CalendarContract.Instances.END));
            setTimes(begin, end);

            this.displayColor = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Instances.DISPLAY_COLOR));

            this.calendarId = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID));
            this.eventId = cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID));

            this.availability =
                cursor.getInt(cursor.getColumnIndexOrThrow(CalendarContract.Instances.AVAILABILITY));

            // Runs after setTimes so that startTime is set.
            displayTime = buildTimeLabel();

            profileValue = ProfileManager.getProfileFromCursor(context, cursor);
        } catch (IllegalArgumentException ex) {
            Logger.error("EV", ex.getMessage());
        }
    }

    /**
     * Compares days by year and day of year. Started or due events read "now"; later ones the
     * same day show rounded hours or minutes; anything else reads "tomorrow".
     */
    private String buildTimeLabel() {
        String retString;
        Calendar nowTime = clock.getNow();
        int nowDate = dayKey(nowTime);
        int startDate = dayKey(startTime);
        long timeToEvent = nowTime.getTimeInMillis();
        timeToEvent = startTime.getTimeInMillis() - timeToEvent;

        // Any start day up to today counts as today unless startsNextDay is set, so an event that
        // began on an earlier day reads "now".
        if ((nowDate >= startDate) && !isStartsNextDay()) { // This is today
            if (timeToEvent <= 0) {
                retString = resources.getString(R.string.now);
            } else if (timeToEvent >= DateUtils.HOUR_IN_MILLIS) {
                // For example, 2h40m away gives hours = 2 and minutes = 40, which is more than 30,
                // so the label shows 3 hours. An event exactly 1h30m away stays at 1.
                long hours = timeToEvent / DateUtils.HOUR_IN_MILLIS;
                long minutes = (timeToEvent % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS;
                if (minutes > 30) {
                    hours++;
                }
                retString = String.format(resources.getString(R.string.range_hr), hours);
            } else {
                // Partial minutes are truncated. An event 5m59s away gives min = 5 and reads "in 5
                // mins", while 20m10s away reads 20 minutes.
                long min = timeToEvent % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
                if (min <= 5) {
                    retString = resources.getString(R.string.range_in_5_mins);
                } else {
                    retString = String.format(resources.getString(R.string.range_mins), min);
                }
            }
        } else {
            retString = resources.getString(R.string.tomorrow);
        }

        return retString;
    }

    private String getStringOrEmpty(Cursor cursor, int columnIndex) {
        // A -1 index or a null value both give "".
        String value = (columnIndex != -1) ? cursor.getString(columnIndex) : null;
        return (value != null ? value : "");
    }

    /** A day as year * 1000 + day of year, so days compare across months and years. */
    static int dayKey(Calendar cal) {
        // For example, the last day of year Y gives Y*1000+365 and the first day of Y+1 gives
        // (Y+1)*1000+1, so the later day always has the larger key.
        return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The parameters shadow the fields of the same names. All-day timestamps are stored at UTC
     * midnight, and subtracting the local offset moves them to local midnight. In a UTC+2 zone the
     * offset is 7,200,000 ms, so 00:00 UTC becomes 22:00 UTC the previous day, which is 00:00
     * local. In a UTC-5 zone the negative offset adds 5 hours.
     */
    private void setTimes(long startTime, long endTime) {
        // Used only as a Calendar instance; its time is replaced below.
        this.startTime = clock.getNow();
        this.startTime.setTimeZone(TimeZone.getDefault());

        if (isAllDay()) {
            // If this is an all day event, UTC timestamp needs to be converted from GMT
            startTime -= Calendar.getInstance().getTimeZone().getOffset(startTime);
        }
        this.startTime.setTimeInMillis(startTime);

        Calendar now = clock.getNow();
        // Compares with the clock's current day, so the flag reflects when the event was built.
        if (dayKey(this.startTime) > dayKey(now)) {
            this.startsNextDay = true;
        }

        this.endTime = clock.getNow();
        this.endTime.setTimeZone(TimeZone.getDefault());

        if (isAllDay()) {
            // If this is an all day event, UTC timestamp needs to be converted from GMT
            endTime -= Calendar.getInstance().getTimeZone().getOffset(endTime);
        }
        this.endTime.setTimeInMillis(endTime);

        // When the end falls on a later day, formatTimeRange adds the date to the end
        // time.
        if (dayKey(this.endTime) > dayKey(this.startTime)) {
            this.endsNextDay = true;
        }
    }

    /**
     * Public so the shared formats can be rebuilt. Each one uses whatever default locale is
     * current when it runs.
     */
    public static void initFormats() {
        timeFormat12 = new SimpleDateFormat("h:mma", Locale.getDefault());
        dateTimeFormat12 = new SimpleDateFormat("MMM d, h:mma", Locale.getDefault());

        timeFormat24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dateTimeFormat24 = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCalendarName(String name) {
        calendarName = name;
    }

    public void setOwnerEmail(String email) {
        ownerEmail = email;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public void setAccepted(boolean isAccepted) {
        accepted = isAccepted;
    }

    public void setStartsNextDay(boolean startsNextDay) {
        this.startsNextDay = startsNextDay;
    }

    public boolean isStartsNextDay() {
        return startsNextDay;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public long getBegin() {
        return begin;
    }

    /**
     * An empty title is replaced with the no_title string and stored, so later calls and equals
     * see the placeholder.
     */
    public String getTitle() {
        Resources res = context.getResources();

        if (title.isEmpty()) {
            title = res.getString(R.string.no_title);
        }

        return title;
    }

    public int getAvailability() {
        return availability;
    }

    public int getCalendarId() {
        return calendarId;
    }

    public String getDescription() {
        return description;
    }

    public int getDisplayColor() {
        return displayColor;
    }

    @Override
    public boolean equals(Object object) {
        // Titles are compared through getTitle, so an empty title matches the placeholder. Start
        // and end are compared by reference, so the times only match when both events hold the
        // same Calendar objects, as a copy from the copy constructor does.
        return ((object == this) || ((object instanceof CalendarEvent)
            && ((CalendarEvent) object).getTitle().equals(getTitle())
            && ((CalendarEvent) object).getCalendarId() == calendarId
            && ((CalendarEvent) object).getEventId() == eventId
            && ((CalendarEvent) object).isAllDay() == allDay
            && ((CalendarEvent) object).getStartTime() == startTime
            && ((CalendarEvent) object).getEndTime() == endTime
            && ((CalendarEvent) object).getLocation().equals(location)
            && ((CalendarEvent) object).getDescription().equals(description)));
    }

    @Override
    public int hashCode() {
        // A 31-multiplier hash over the ids, the all-day flag, both Calendars' value-based hashes
        // and the color.
        int result = 0;
        result = 31 * result + calendarId;
        result = 31 * result + eventId;
        result = 31 * result + (allDay ? 1 : 0);
        result = 31 * result + startTime.hashCode();
        result = 31 * result + endTime.hashCode();
        result = 31 * result + displayColor;
        return result;
    }

    public boolean isMultiDay() {
        // All-day events always count as multi-day. Otherwise the duration must be at least 24
        // hours, so a 23-hour event crossing midnight does not count.
        return allDay || endTime.getTimeInMillis() - startTime.getTimeInMillis() >= DateUtils.DAY_IN_MILLIS;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public long getEndMillis() {
        return end;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Picks the 24-hour or 12-hour formats from the device setting. The end gets its month and day
     * only when endsNextDay is set; for example, a 22:00 to 01:00 event renders its end like "MMM
     * d, 01:00".
     */
    public String formatTimeRange() {
        if (DateFormat.is24HourFormat(context)) {
            return String.format(resources.getString(R.string.time_range_format),
                                 timeFormat24.format(startTime.getTime()),
                                 (!endsNextDay ? timeFormat24.format(endTime.getTime()) :
                                  dateTimeFormat24.format(endTime.getTime())));
        } else {
            return String.format(resources.getString(R.string.time_range_format),
                                 timeFormat12.format(startTime.getTime()),
                                 (!endsNextDay ? timeFormat12.format(endTime.getTime()) :
                                  dateTimeFormat12.format(endTime.getTime())));
        }
    }

    public String getCalendarName() {
        return calendarName;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public boolean isAllDay() {
        return allDay;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isInvited() {
        return invited;
    }

    public boolean isResponded() {
        return responded;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getLocation() {
        return location;
    }

    public ProfileValue getProfileValue() {
        return profileValue;
    }

    /**
     * Returns the label fixed at construction rather than recomputing it.
     */
    public String getDisplayTime() {
        return displayTime;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
