/*
 * Receives the display list; EventBucketCache fills it by copying its visible events.
 */
package app.calendar;

import java.util.ArrayList;

public interface EventsConsumer {
    void fillEvents(ArrayList<CalendarEvent> events);
}
