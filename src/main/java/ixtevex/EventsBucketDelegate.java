/*
 * Hosts the calendar bucket list, using an IxteVexAdapter for rows, which is refreshed straight
 * from the event source, and a BucketAdapter as the selection. Clicking a calendar event that has
 * not been responded to builds a view intent. A non-editable event with an id is offered to the
 * menu service, whose first item supplies the intent; otherwise the calendar opens at the event's
 * start time. Profile extras are added, plus a fixed target activity when the calendar package can
 * be launched, before ProfileManager starts the intent. A missing activity ends in a log entry and
 * a toast.
 */
package ixtevex;

import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.garrobex.common.ui.list.ListHost;
import com.garrobex.hub.R;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.menu.RequestedItem;
import com.garrobex.profile.ProfileManager;

import app.adapter.CursorFactory;
import app.bootstrap.IntentExtrasUtils;
import app.calendar.CalendarEvent;
import app.calendar.EventsConsumer;
import app.log.Logger;
import menu.MenuService;

import java.util.ArrayList;
import java.util.List;

/**
 * List host for the calendar peek bucket. Rows come from IxteVexAdapter, and filtering comes from
 * BucketAdapter.
 */
public class EventsBucketDelegate implements ListHost {

    private IxteVexAdapter adapter;
    private EventsConsumer eventSource;
    private BucketAdapter filterAdapter;
    private Context context;

    public EventsBucketDelegate(Context context, EventsConsumer eventSource) {

        adapter = new IxteVexAdapter(context, eventSource);
        this.eventSource = eventSource;
        filterAdapter = new BucketAdapter(context);
        this.context = context;
    }

    @Override
    public void initLoader(LoaderManager loaderManager, int id) {
        // Neither the loader manager nor the id is used: rows are reloaded directly from the event
        // source, the same as in loadData.
        adapter.refresh();
    }

    @Override
    public void loadData(LoaderManager loaderManager, int id) {
        adapter.refresh();
    }

    @Override
    public BaseAdapter getAdapter() {
        return adapter;
    }

    @Override
    public CursorFactory getSelection() {
        return filterAdapter;
    }

    @Override
    public void onItemClicked(Object row) {
        // Rows that are not calendar events, and events already responded to, do nothing on click.
        if (!(row instanceof CalendarEvent)) {
            return;
        }

        final CalendarEvent event = (CalendarEvent) row;
        if (event.isResponded()) {
            return;
        }

        Logger.info("EventsBucketDelegate", "Calendar event clicked");
        List<MenuItemDetails> menuItems = new ArrayList<>();

        boolean isOwner = event.isEditable();

        // For events that are not editable, ask the menu service for an activity that handles
        // the event.  Editable events open the calendar at the event's start time instead.
        long eventId = isOwner ? 0 : event.getEventId();

        // For an editable event eventId is 0, so this URI ends in /0; a non-editable event with id
        // 42 gives one ending in /42. It is the fallback data and the value logged on failure.
        final Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

        // Only a non-editable event with a nonzero id is looked up; otherwise menuItems stays
        // empty and the plain view intent is kept.
        if (event.getEventId() !=0 && !isOwner) {

            ArrayList<RequestedItem> requestedItems = new ArrayList<RequestedItem>();

            // The request names the event URI with a directory MIME type and the event's profile,
            // and carries begin and end times as extras.
            RequestedItem reqItem = new RequestedItem(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.getEventId()),
                    "vnd.android.cursor.dir/event", 0, event.getProfileValue());
            Bundle extras = new Bundle();
            extras.putLong("beginTime", event.getBegin());
            extras.putLong("endTime", event.getEndMillis());
            reqItem.setExtras(extras);

            requestedItems.add(reqItem);

            MenuService menuService = new MenuService();
            menuService.addRequestedItems(requestedItems);

            menuItems = menuService.getMenuItemsWithFlags(context, 8);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (menuItems.size() > 0) {
            // The first menu item's intent replaces the plain view intent, unless its action is
            // the menu service's toast action, in which case a plain view of the event URI is used
            // instead.
            intent = menuItems.get(0).getIntent();

            if (intent.getAction().equals("com.garrobex.menu.service.menuservice_toast")) {
                intent = new Intent(Intent.ACTION_VIEW).setData(uri);
            }

        }

        if (null == intent.getData()) {
            if (event.getEventId()!=0 && !isOwner) {
                intent.setData(uri);
            } else {
                Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
                builder.appendPath("time");
                ContentUris.appendId(builder, event.getStartTime().getTimeInMillis());
                intent.setData(builder.build());
            }
        }
        // setFlags drops any flags the menu item's intent carried, leaving only single-top; the
        // flags added below build on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("VIEW", "DAY");

        // Profile id, peek marker and event details are attached only when the event has a profile
        // value; the location is added only when non-empty.
        if (event.getProfileValue() != null){
            long profileId = event.getProfileValue().serialNumber;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("com.garrobex.extras.profile.id",profileId);
            intent.putExtra("CALENDAR_PEEK",true);
            intent.putExtra("allDay",event.isAllDay());
            intent.putExtra("title",event.getTitle());
            intent.putExtra("displayColor",event.getDisplayColor());

            if (!TextUtils.isEmpty(event.getLocation())) {
                intent.putExtra("eventLocation", event.getLocation());
            }
        }

        try {
            // When the calendar package can be launched, the target is fixed: non-editable
            // unselected events open the event viewer, editable or selected ones the main calendar
            // screen. Otherwise the system resolves the intent; both paths start it under the
            // event's profile.
            if (IntentExtrasUtils.isPackageLaunchable("com.garrobex.calendar",context)) {
                if (!isOwner && !event.isSelected()) {
                    ComponentName componentName = new ComponentName(
                            "com.garrobex.calendar",
                            "com.garrobex.calendar.ui.viewevent.ViewEventActivity");
                    intent.setComponent(componentName);
                } else {
                    ComponentName componentName = new ComponentName(
                            "com.garrobex.calendar",
                            "com.garrobex.calendar.AllInOneActivity");
                    intent.setComponent(componentName);
                }

                ProfileManager.startActivity(context, event.getProfileValue(), intent);

            } else {

                ProfileManager.startActivity(context, event.getProfileValue(), intent);
            }

        } catch (ActivityNotFoundException e) {
            // The logged URI is the one built from eventId, so it ends in /0 for editable events
            // even though a time URI was launched.
            Logger.error("EventsBucketDelegate", e, "no activity for %s", uri);
            String actionFailed = context.getString(R.string.commonui_action_failed);
            Toast.makeText(context, actionFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemLongPressed(Object row) {
        //do nothing
    }

    @Override
    public ViewType getViewType() {
        return ViewType.CARD_LIST;
    }

    @Override
    public void setSelectionActive(boolean isActive) {
        // do nothing
    }

}
