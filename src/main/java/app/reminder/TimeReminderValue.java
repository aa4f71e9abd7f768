package app.reminder;

import android.net.Uri;
import android.util.Log;
import android.util.SparseLongArray;

import java.util.Calendar;

/**
 * For use in creating and deconstructing a time reminder value. A single type
 * may be used.
 */
public class TimeReminderValue extends ReminderValue {
    // Offset in milliseconds for each relative time type.
    private static final SparseLongArray offsetsByType = new SparseLongArray(4);
    private long time;
    /**
     * 501 is the type whose time is given by the caller. It is also the fallback when a Uri has no
     * usable type.
     */
    private int timeType = 501;

    /*
    ┌───────────────────────────────────────────────────────────────────────────────────┐
    │                                                                                   │
    │                                    Static Elements                                │
    │                                                                                   │
    └───────────────────────────────────────────────────────────────────────────────────┘
     */

    static {
        // All four offsets are computed in int. The largest, 33 * 3,600,000 = 118,800,000 ms,
        // still fits. The first is 1,800,000 ms.
        offsetsByType.put(502, 30 * 60 * 1000);
        offsetsByType.put(503, 3 * 60 * 60 * 1000);
        offsetsByType.put(504, 6 * 60 * 60 * 1000);
        // Added to today's midnight, not to now: 33 hours after midnight is 09:00 the next day, on
        // a day without a clock change.
        offsetsByType.put(505, 33 * 60 * 60 * 1000);
    }

    /*
    ┌───────────────────────────────────────────────────────────────────────────────────┐
    │                                                                                   │
    │                         Constructors                                              │
    │                                                                                   │
    └───────────────────────────────────────────────────────────────────────────────────┘
     */

    /**
     * Creates a TimeReminderValue from the parameters provided.
     *
     * @param time
     *            A {@code long} representing the reminder time in milliseconds, used for
     *            the user set type.
     * @param type
     *            An {@code int} representing the time type.
     */
    public TimeReminderValue(long time, int type) {
        super();
        // Always 104, the only type fromUri rebuilds.
        setReminderType(104);
        this.timeType = type;
        // The current time in the default time zone; types 502 to 504 count from this moment.
        Calendar cal = Calendar.getInstance();
        switch (type) {
            case 501:
                setTime(time);
                break;
            case 502:
            case 503:
            case 504:
                setTime(cal.getTimeInMillis() + offsetsByType.get(type));
                break;
            case 505:
                // startOfDay changes cal itself before the offset is added.
                setTime(startOfDay(cal).getTimeInMillis()
                        + offsetsByType.get(type));
                break;
            default:
                // The unknown type is still stored, and toUri writes it with the user-set
                // placeType 5.
                Log.w("TRV", "Unexpected time type value");
                // The time keeps its default value.
                break;
        }
    }

    /**
     * Creates a new instance of the TimeReminderValue object based on Uri values provided.
     *
     * @param uri
     *          The URI from which the reminder object will be constructed. The URI key
     *          reminderTime must have a valid parsable, long value and the URI key
     *          reminderTimeType must have a valid parsable, integer value.
     */
    TimeReminderValue(Uri uri) {
        // super(uri) throws first if reminderType is missing or invalid. This constructor does not
        // check that the type is 104.
        super(uri);
        String uriTime = uri.getQueryParameter("reminderTime");

        // reminderTime and reminderTimeType are both required. A missing, empty or non-numeric
        // value throws IllegalArgumentException, which fromUri turns into null.
        if(uriTime != null && !uriTime.isEmpty()) {
            try {
                this.time = Long.valueOf(uriTime);
            } catch(NumberFormatException e) {
                Log.w("TRV", "Invalid value for reminderTime. Should be an long value.");
                throw new IllegalArgumentException("Invalid value for reminderTime. Should be an long value.");
            }
        } else {
            Log.w("TRV", "Missing reminderTime for a TimeReminderValue.");
            throw new IllegalArgumentException("Missing reminderTime for a TimeReminderValue.");
        }

        String uriTimeType = uri.getQueryParameter("reminderTimeType");

        if(uriTimeType != null && !uriTimeType.isEmpty()) {
            try {
                this.timeType = Integer.valueOf(uriTimeType);
            } catch(NumberFormatException e) {
                Log.w("TRV", "Invalid value for reminderTimeType for a TimeReminderValue. Should be an int value.");
                throw new IllegalArgumentException("Invalid value for reminderTimeType for a TimeReminderValue. Should be an int value.");
            }
        } else {
            Log.w("TRV", "Missing reminderTimeType for a TimeReminderValue.");
            throw new IllegalArgumentException("Missing reminderTimeType for a TimeReminderValue.");
        }
    }

    /*
    ┌───────────────────────────────────────────────────────────────────────────────────┐
    │                                                                                   │
    │                         Public Methods                                            │
    │                                                                                   │
    └───────────────────────────────────────────────────────────────────────────────────┘
     */

    public long getTime() {
        return this.time;
    }

    @Override
    public Uri toUri() {
        StringBuilder stringBuilder = buildUriPrefix();

        stringBuilder.append("reminderTime");
        stringBuilder.append('=');
        stringBuilder.append(time);
        stringBuilder.append('&');

        stringBuilder.append("reminderTimeType");
        stringBuilder.append('=');
        stringBuilder.append(timeType);
        stringBuilder.append('&');

        stringBuilder.append("placeType");
        stringBuilder.append('=');
        // placeType is last, without a trailing '&'. 502 to 505 map to placeTypes 1 to 4, and any
        // other type maps to 5.
        switch (timeType) {
            case 502:
                stringBuilder.append(ReminderType.THIRTY_MINUTES.getValue());
                break;
            case 503:
                stringBuilder.append(ReminderType.THREE_HOURS.getValue());
                break;
            case 504:
                stringBuilder.append(ReminderType.SIX_HOURS.getValue());
                break;
            case 505:
                stringBuilder.append(ReminderType.TOMORROW.getValue());
                break;
            case 501:
            default:
                stringBuilder.append(ReminderType.USER_SET.getValue());
                break;
        }

        return Uri.parse(stringBuilder.toString());
    }

    /**
     * Returns the time type.
     */
    public int getTimeType() {
        return this.timeType;
    }

    /*
    ┌───────────────────────────────────────────────────────────────────────────────────┐
    │                                                                                   │
    │                          Internal Methods                                         │
    │                                                                                   │
    └───────────────────────────────────────────────────────────────────────────────────┘
     */

    private void setTime(long time) {
        this.time = time;
    }

    /**
     * Changes and returns the same Calendar, set to midnight in its own time zone.
     */
    private Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
}
