/*
 * Supplies the current time used for day grouping, placeholders and summaries.
 */
package app.calendar;

import java.util.Calendar;

public interface Clock {
    public Calendar getNow();
}
