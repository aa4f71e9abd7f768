/*
 * Builds the calendar bucket's rows as an ArrayAdapter of CalendarEvent. refresh has the
 * EventsConsumer fill a new list, and replaceEvents swaps it in with a single change notice.
 * getView picks a row builder from the event's flags: all-day rows, spacing rows for accepted
 * events, a tappable calendar header for invited ones, detailed rows for other non-editable
 * unselected events, and date items for editable or selected events. Builders reuse a recycled
 * view only when its tag is the matching holder type; otherwise they inflate a fresh layout whose
 * new holder sets itself as the tag.
 */
package ixtevex;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.hub.R;
import com.garrobex.hub.ui.HubActivity;

import app.bootstrap.IntentExtrasUtils;
import app.calendar.CalendarEvent;
import app.calendar.EventsConsumer;
import app.log.Logger;

import calendar.DayCodeMapper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Provide views for the calendar buckets in the Peek window
 */

public class IxteVexAdapter extends ArrayAdapter<CalendarEvent> {

    private Context context;
    private Resources resources;
    private EventsConsumer eventSource;
    private LayoutInflater inflater;


    public IxteVexAdapter(Context context, EventsConsumer eventSource) {
        super(context, R.layout.ixtevex_event_item);
        this.context =context;
        this.eventSource = eventSource;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Ignores the event and the recycled view and always inflates a fresh header row with no
     * holder tag; the header shows today's day icon and, on tap, opens the calendar at the moment
     * of the tap.
     */
    private View createCalendarRow(final CalendarEvent event, View view,
                                   ViewGroup parent) {
        View retval = inflater.inflate(R.layout.ixtevex_calendar_item, parent, false);
        RelativeLayout root = (RelativeLayout) retval.findViewById(R.id.cal_peek_header);
        ImageView img = (ImageView) retval.findViewById(R.id.cal_peek_calendar_icon);
        img.setImageResource(DayCodeMapper.getTodayId());
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, Calendar.getInstance().getTimeInMillis());
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());

                // The main calendar screen is targeted only when that package can be launched;
                // otherwise the system resolves the view intent.
                if (IntentExtrasUtils.isPackageLaunchable("com.garrobex.calendar",context)){
                    ComponentName componentName = new ComponentName(
                            "com.garrobex.calendar",
                            "com.garrobex.calendar.AllInOneActivity");
                    intent.setComponent(componentName);
                }
                try {
                    context.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    Logger.error("EBA", e, "no activity for %s", intent);
                    String actionFailed = context.getString(R.string.commonui_action_failed);
                    Toast.makeText(context, actionFailed, Toast.LENGTH_LONG).show();
                }

            }
        });

        return retval;
    }

    /**
     * Create the view for an editable or selected event: a day icon and the title.
     */

    private View createDateItemView(CalendarEvent event, View useView,
                                    ViewGroup parent) {

        View retval = useView;

        Object tag = useView != null ? useView.getTag() : null;

        DefaultEventHolder holder;
        // A recycled view is kept only when its tag is a DefaultEventHolder; anything else gets a
        // newly inflated default item.
        if (tag instanceof DefaultEventHolder) {
            holder = (DefaultEventHolder) tag;
        } else {
            retval = inflater.inflate(R.layout.ixtevex_default_item, parent, false);
            holder = new DefaultEventHolder(retval);
        }
        // Editable events show today's day number, or tomorrow's when the event starts the next
        // day; Calendar.add carries across months, so on the last day of a month the icon is for
        // day 1.
        if (event.isEditable()) {
            //show the day of the month
            Calendar now = Calendar.getInstance();
            if (event.isStartsNextDay()) {
                now.add(Calendar.DAY_OF_MONTH, 1);
            }
            holder.icon.setImageResource(DayCodeMapper.getDayId(now.get(Calendar.DAY_OF_MONTH)));
            //editable events get a blue title
            holder.title.setTextColor(context.getResources().getColor(R.color.OceanBlue_400));
        }else{
            holder.title.setTextColor(context.getResources().getColor(R.color.primary_text_dark));
            // A recycled view may still carry the day icon of an editable event.
            holder.icon.setImageDrawable(null);
        }

        setTextOrHide(holder.title, event.getTitle());

        return retval;
    }

    /**
     * Used for all-day events: the title line shows the owner email, the time line shows the
     * calendar name, and the location line is always hidden.
     */
    private View createEventView(CalendarEvent event, View useView, ViewGroup parent) {

        View retval = useView;

        if (retval == null) {
            retval = inflater.inflate(R.layout.ixtevex_event_item, parent, false);
        }

        Object tag = retval != null ? retval.getTag() : null;

        EventHolder holder;
        // A recycled view is reused only when its tag is an EventHolder; otherwise a new row is
        // inflated and tagged.
        if (tag instanceof EventHolder) {
            holder = (EventHolder) tag;
        } else {
            retval = inflater.inflate(R.layout.ixtevex_event_item, parent, false);
            holder = new EventHolder(retval);
        }

        setTextOrHide(holder.title, event.getOwnerEmail());
        setTextOrHide(holder.time, event.getCalendarName());
        holder.location.setVisibility(View.GONE);

        if (event.isAllDay()) {
            setTextOrHide(holder.timeToStart, event.getDisplayTime());
        } else {
            setTextOrHide(holder.timeToStart, "");
        }
        applyStatusIcon(holder.icon, event);

        return retval;
    }

    /**
     * Editable events hide the icon with INVISIBLE, which keeps its space in the row. Others get
     * an icon by availability: free and busy have their own, and any other value falls to the
     * default case, which shows the tentative icon, or the busy all-day icon for multi-day events.
     */
    private void applyStatusIcon(ImageView view, CalendarEvent event) {
        if (event.isEditable()) {
            //editable events show no status icon
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        boolean multiday = event.isMultiDay();
        switch (event.getAvailability()) {
            default:
                if (multiday) {
                    view.setImageResource(R.drawable.ic_agenda_allday_busy);
                } else {
                    view.setImageResource(R.drawable.ic_agenda_event_tentative);
                }
                break;
            case CalendarContract.Events.AVAILABILITY_FREE:
                if (multiday) {
                    view.setImageResource(R.drawable.ic_agenda_allday_free);
                } else {
                    view.setImageResource(R.drawable.ic_agenda_event_free);
                }
                break;
            case CalendarContract.Events.AVAILABILITY_BUSY:
                if (multiday) {
                    view.setImageResource(R.drawable.ic_agenda_allday_busy);
                } else {
                    view.setImageResource(R.drawable.ic_agenda_event_busy);
                }
                break;
        }
        // Whichever icon was chosen is tinted with the event's display color.
        view.setColorFilter(event.getDisplayColor());
    }

    /**
     * Used for non-editable, unselected events that are neither accepted nor invited: title,
     * location, time range or a fixed all-day label, and the time-to-start text.
     */
    private View createDetailedEventView(CalendarEvent event, View useView, ViewGroup parent) {
        View retval = useView;

        if (retval == null) {
            retval = inflater.inflate(R.layout.ixtevex_event_item, parent, false);
        }

        Object tag = retval != null ? retval.getTag() : null;

        EventHolder holder;
        if (tag instanceof EventHolder) {
            holder = (EventHolder) tag;
        } else {
            //If the view is not being reused, create a new instance
            retval = inflater.inflate(R.layout.ixtevex_event_item, parent, false);
            holder = new EventHolder(retval);
        }

        setTextOrHide(holder.title, event.getTitle());
        setTextOrHide(holder.location, event.getLocation());

        if (event.isAllDay()) {
            holder.time.setText("All Day Event");
        } else {
            setTextOrHide(holder.time, event.formatTimeRange());
        }

        setTextOrHide(holder.timeToStart, event.getDisplayTime());
        applyStatusIcon(holder.icon, event);

        return retval;
    }

    /**
     * The event is not used; SpacingHolder has no fields and only marks the view as a spacing row
     * so it can be recycled for the next one.
     */
    private View createSpacingView(CalendarEvent item, View useView, ViewGroup parent) {

        View retval = useView;

        Object tag = retval != null ? retval.getTag() : null;

        SpacingHolder holder;
        if (tag instanceof SpacingHolder) {
            holder = (SpacingHolder) tag;
        } else {
            retval = inflater.inflate(R.layout.ixtevex_event_spacing, parent, false);
            holder = new SpacingHolder(retval);
        }

        return retval;
    }

    private void setTextOrHide(TextView view, String text) {
        // Null and empty text both hide the view with GONE, so it takes no space; any other text
        // makes it visible again, which matters for recycled rows.
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    @Override
    public View getView(int position, View useView, ViewGroup parent) {
        // While a HubActivity host is not content-ready, the recycled view is returned unchanged
        // or an empty TextView is made, so no event is bound.
        if (context instanceof HubActivity && !((HubActivity) context).isContentReady()) {
            return useView != null ? useView : new TextView(context);
        }
        View result = null;

        CalendarEvent event = getItem(position);
        if (null != event) {
            // The all-day check comes first. A non-selected, non-editable event then becomes a
            // spacing row if accepted, a calendar header if invited, or else a detailed row, and
            // selected or editable events get the date item. E.g. a timed, unselected,
            // non-editable, accepted event gives a spacing row.
            if (event.isAllDay()) {
                result = createEventView(event, useView, parent);
            } else if (!event.isSelected() && !event.isEditable()) {
                if (event.isAccepted()) {
                    result = createSpacingView(event, useView, parent);
                } else if (event.isInvited()) {
                    result = createCalendarRow(event, useView, parent);
                } else {
                    result = createDetailedEventView(event, useView, parent);
                }
            } else {
                result = createDateItemView(event, useView, parent);
            }
        } else {
            // A missing item is only logged at debug level, and result stays null.
            Logger.debug("EBA", "Cannot find event at position: " + position);
        }

        return result;
    }

    // Cache the view of the item
    private class EventHolder {
        TextView title;
        TextView location;
        TextView timeToStart;
        TextView time;
        ImageView icon;

        /**
         * Looks up the row's views once and stores itself as the view's tag, which the builders
         * test when deciding whether to reuse a view.
         */
        EventHolder(View parent) {
            title = (TextView) parent.findViewById(R.id.title);
            location = (TextView) parent.findViewById(R.id.location);
            timeToStart = (TextView) parent.findViewById(R.id.time_to_start);
            time = (TextView) parent.findViewById(R.id.time);
            icon = (ImageView) parent.findViewById(R.id.icon_image);
            parent.setTag(this);
        }
    }

    // Cache the view of the item
    private class DefaultEventHolder {
        TextView title;
        ImageView icon;

        DefaultEventHolder(View parent) {
            icon = (ImageView) parent.findViewById(R.id.icon_image);
            title = (TextView) parent.findViewById(R.id.default_event_title);
            parent.setTag(this);
        }
    }

    // Cache the view of the spacing item
    private class SpacingHolder {

        SpacingHolder(View parent) {
            parent.setTag(this);
        }
    }

    /**
     * Asks the event source to fill a new list, then replaces the adapter's contents with it.
     */
    public void refresh() {
        ArrayList<CalendarEvent> events = new ArrayList<>();
        eventSource.fillEvents(events);
        replaceEvents(events);
    }

    public void replaceEvents(ArrayList<CalendarEvent> events) {
        // Turning off auto-notify keeps clear and addAll from each notifying; notifyDataSetChanged
        // then sends one notice and, in ArrayAdapter, turns auto-notify back on.
        super.setNotifyOnChange(false);
        super.clear();
        super.addAll(events);
        super.notifyDataSetChanged();
    }

}
