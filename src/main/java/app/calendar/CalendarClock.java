/*
 * Hands out the current time as a new Calendar in the default zone and locale.
 */
package app.calendar;

import java.util.Calendar;

public class CalendarClock implements Clock {
    @Override
    public Calendar getNow() {
        return Calendar.getInstance();
    }
}
