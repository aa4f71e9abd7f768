/*
 * Fills a row of labels for a timestamp: fromView always gets the time, and dateView and
 * subjectView are hidden for today's items. For older items, dateView shows either a weekday or a
 * month and day.
 */
package app.intent2;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

public class DateFormatUtils {
    public static void bindDate(Context context, long when, TextView dateView, TextView fromView, TextView subjectView) {
        bindDateLabels(context, when, dateView, fromView, subjectView, false);
    }

    public static void bindDateLabels(Context context, long when, TextView dateView, TextView fromView, TextView subjectView, boolean noToday) {
        // Setting noToday forces the non-today layout even for a timestamp from today.
        boolean todayHeader = !noToday && DateUtils.isToday(when);
        dateView.setVisibility(todayHeader ? View.GONE : View.VISIBLE);
        subjectView.setVisibility(todayHeader ? View.GONE : View.VISIBLE);
        fromView.setText(DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME));

        if (!todayHeader) {
            // Age is measured from local midnight of that day. An item three days old gives 3.x
            // days, which integer-divides by 604800000 (7 × 86,400,000 ms) to 0, so the weekday is
            // shown. An item eight days old gives 1, so month and day are shown.
            Date d = new Date(when);
            d.setHours(0);
            d.setMinutes(0);
            d.setSeconds(0);
            // Dates outside the current week show month and day instead of the weekday
            if (noToday || (System.currentTimeMillis() - d.getTime()) / 604800000L != 0L) {
                dateView.setText(DateUtils.formatDateTime(context, when, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR));
            } else {
                dateView.setText(DateUtils.formatDateTime(context, when, DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY));
            }
        }
    }
}
