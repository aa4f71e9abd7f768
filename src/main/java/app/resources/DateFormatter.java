/*
 * Turns epoch-millisecond timestamps into display text through Android's DateUtils and string
 * resources. formatRelativeDate picks a today, yesterday or full date-and-time form, and
 * formatRelativeTimeSpan describes a time relative to now.
 */
package app.resources;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

public class DateFormatter {
    
    private final Context context;
    private final Resources resources;
    
    public DateFormatter(Context context_) {
        this.context = context_;
        this.resources = context.getResources();
    }
    
    /**
     * Checks today first, then yesterday, else uses the full form; a future timestamp falls
     * through to formatDateTime.
     */
    public CharSequence formatRelativeDate(long milliseconds) {
        if (DateUtils.isToday(milliseconds))
            return resources.getString(StringIds.todayAt,
                    formatDate(milliseconds));
        if (isYesterday(milliseconds))
            return resources.getString(StringIds.yesterdayAt,
                    formatDate(milliseconds));
        return formatDateTime(milliseconds);
    }
    
    /**
     * Despite the name, returns only the time of day, which the today and yesterday strings wrap.
     */
    private CharSequence formatDate(long milliseconds) {
        return DateUtils.formatDateTime(context, milliseconds,
                DateUtils.FORMAT_SHOW_TIME);
    }
    
    /**
     * Compares calendar fields in the default time zone; e.g. on March 1 the step back gives
     * monthDay 0, which normalize rolls to the last day of February.
     */
    private static boolean isYesterday(long milliseconds) {
        Time time = new Time();
        time.set(milliseconds);
        int year = time.year;
        int month = time.month;
        int day = time.monthDay;
        time.set(System.currentTimeMillis());
        // Step back one day so month and year boundaries are handled.
        time.monthDay -= 1;
        time.normalize(true);
        return (year == time.year)
        && (month == time.month)
        && (day == time.monthDay);
    }
    
    public CharSequence formatDateTime(long milliseconds) {
        return DateUtils.formatDateTime(context, milliseconds,
                DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH
        );
    }
    
    public CharSequence formatRelativeTimeSpan(long milliseconds) {
        return DateUtils.getRelativeTimeSpanString(context, milliseconds);
    }
    
}
