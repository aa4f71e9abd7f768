/*
 * Keeps calendar instances from now to the end of tomorrow and turns them into a short display
 * list for today and tomorrow. Loader results arrive through the CursorWatcher callbacks and fill
 * events. rebuildVisibleList then runs EventListBuilder, which splits, caps and summarizes the
 * events, inserts placeholder rows and schedules the next timed reload, before registered
 * ChangeListeners are notified. Consumers read the result through fillEvents. A content observer
 * debounces provider changes into loader restarts, and a time-zone receiver re-initialises
 * CalendarEvent formats. createPlaceholders must have run before the first rebuild, because the
 * builder inserts its items.
 */
package app.calendar;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.log.Logger;
import app.query.CursorWatcher;
import app.query.NullableLoaderManager;
import data.query.ContentQueryBuilder;
import app.query.QueryClauses;

public class EventBucketCache extends CursorWatcher implements EventsConsumer {
	private final EventObservable observable = new EventObservable();
	/**
	 * Raw events from the last load, in ascending begin order; EventListBuilder reads this same
	 * list object as its source.
	 */
	private final ArrayList<CalendarEvent> events = new ArrayList<>(6);
	/**
	 * After a rebuild this is the builder's own items list, so clearEvents also empties what
	 * getItems returns until the next setSource.
	 */
	private ArrayList<CalendarEvent> visibleEvents = new ArrayList<>(6);

	private final EventListBuilder grouper = new EventListBuilder();

	private Context context;
	private Uri uri;
	private Clock clock;

	private Handler handler;
	/**
	 * Set while refreshRunnable is posted; cancelRefresh removes callbacks only while it is true.
	 */
	private boolean timerPending = false;
	/**
	 * Timed reload posted by scheduleRefresh; restarting the loader recomputes the query window
	 * from the current time.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			stopLoader();
			startLoader();

			timerPending = false;
		}
	};

	/**
	 * Runs the debounced reload queued by calendarObserver; message 0 is the only one it handles.
	 */
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Lists are emptied and the loader restarted before the placeholders are
				// recreated, so their start and end times come from this moment; scheduleRefresh
				// later reads those end times.
				clearEvents();

				stopLoader();
				startLoader();

				createPlaceholders();
			}
		}

	}

	/**
	 * Debounces provider changes. A reload is queued at once when more than quietMillis have passed
	 * since the previous change; otherwise one is queued for quietMillis later. Every change moves
	 * lastChange, so a steady burst triggers one reload at its start and one after it ends.
	 */
	private final ContentObserver calendarObserver = new ContentObserver(new Handler()) {
		// now and lastChange start at 0, so the first change after construction always counts as
		// outside a burst and reloads after 50 ms.
		long now = 0, lastChange = 0, quietMillis = 10000; // look for a quiet 10 sec period
		// Created while the cache is being constructed, so its messages run on that thread's
		// looper.
		RefreshHandler refreshHandler = new RefreshHandler();

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			now = System.currentTimeMillis();

			// Example: changes at 0 s, 3 s and 6 s queue a reload at 0.05 s, then one at 13 s,
			// which the 6 s change replaces with one at 16 s.
			if (now - lastChange > quietMillis) {
				if (refreshHandler != null) {
					// Removing first keeps at most one reload queued at a time.
					refreshHandler.removeMessages(0);
					refreshHandler.sendEmptyMessageDelayed(0, 50);
				}
			} else if (refreshHandler != null) {
				// A change inside a burst queues a reload for after the quiet period.
				refreshHandler.removeMessages(0);
				refreshHandler.sendEmptyMessageDelayed(0, quietMillis);
			}

			// Set after scheduling, so the gap is measured between consecutive changes, not from
			// the last reload.
			lastChange = System.currentTimeMillis();
		}
	};

	/**
	 * Null until createPlaceholders runs; EventListBuilder inserts these rows directly.
	 */
	private CalendarEvent noEventsItem;
	private CalendarEvent headerItem;
	private CalendarEvent footerItem;

	private BroadcastReceiver timeZoneReceiver;

	public EventBucketCache(Context context, NullableLoaderManager loaderManager, Uri uri) {
		// Uses CalendarClock; the package-private constructor accepts any Clock.
		this(context, loaderManager, uri, new CalendarClock());
	}

	EventBucketCache(Context context, NullableLoaderManager loaderManager, Uri uri, Clock calendarClock) {
		super(3, context, loaderManager, CalendarEvent.CALENDAR_PROJECTION);

		this.context = context;
		this.uri = uri;
		this.clock = calendarClock;

		// Uses the constructing thread's looper; refreshRunnable is posted here.
		handler = new Handler();
	}

	private void rebuildVisibleList() {
		// setSource clears the builder's flag, so getItems rebuilds from the current events before
		// observers are notified.
		grouper.setSource(events);
		visibleEvents = grouper.getItems();
		observable.notifyChanged();
	}

	public void clearEvents() {
		events.clear();
		// Observers are not notified here; the emptied list stays visible until the next rebuild.
		visibleEvents.clear();
	}

	public void createPlaceholders() {
		Resources resources = context.getResources();
		Calendar now = clock.getNow();
		Calendar threshold = clock.getNow();
		// Each placeholder spans from now to one hour later, so the timed refresh computed in
		// scheduleRefresh never lands later than about an hour after this call.
		threshold.add(Calendar.HOUR, 1);

		noEventsItem = new CalendarEvent(context, clock, 2147483646, 0,
				resources.getString(R.string.no_events), "", "", false, now.getTimeInMillis(),
				threshold.getTimeInMillis(), 0, 0, false);
		noEventsItem.setSelected(true);

		headerItem = new CalendarEvent(context, clock, 2147483643, 0, "", "", "", false,
				now.getTimeInMillis(), threshold.getTimeInMillis(), 0, 0, false);
		headerItem.setAccepted(true);

		footerItem = new CalendarEvent(context, clock, 2147483642, 0, "", "", "", false,
				now.getTimeInMillis(), threshold.getTimeInMillis(), 0, 0, false);
		footerItem.setInvited(true);
	}

	public void registerListeners() {
		timeZoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Only time-zone changes get here, through the filter or the manual call below.
				if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					CalendarEvent.initFormats();
				}
			}
		};

		// Descendant URIs are included, so a change under any Instances path goes through the
		// debounce.
		context.getContentResolver().registerContentObserver(CalendarContract.Instances.CONTENT_URI, true,
				calendarObserver);

		context.registerReceiver(timeZoneReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED),
				Context.RECEIVER_EXPORTED);
		// invoke once manually so the formats are initialised right away
		timeZoneReceiver.onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
	}

	public void addListener(ChangeListener changeListener) {
		// A listener that is already registered is not added a second time.
		if (!observable.hasObserver(changeListener)) {
			observable.registerObserver(changeListener);
		}
	}

	public void cancelRefresh() {
		// Without a pending timer, nothing is removed.
		if (timerPending && handler != null) {
			Logger.debug("TAG", "canceling timer");
			handler.removeCallbacks(refreshRunnable);
			timerPending = false;
		}
	}

	public void unregisterListeners() {
		if (timeZoneReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; swallowing it lets teardown still reach the observer removal below, and
			// nulling the field makes a repeat call skip this block.
			try {
				context.unregisterReceiver(timeZoneReceiver);
			} catch (RuntimeException e) {

			}
			timeZoneReceiver = null;
		}

		context.getContentResolver().unregisterContentObserver(calendarObserver);
	}

	// consumer
	@Override
	public void fillEvents(ArrayList<CalendarEvent> events) {
		// add the currently visible events to the consumers list
		events.clear();
		// The caller keeps its own list object but shares the event objects with this cache.
		events.addAll(visibleEvents);
	}

	// cursor watcher callbacks
	@Override
	protected void onRowAdded(Cursor cursor) {
		// Appends without a rebuild; the row shows only after a later rebuild.
		if (cursor.getCount() > 0) {
			CalendarEvent event = new CalendarEvent(context, clock, cursor);
			this.events.add(event);
		}
	}

	@Override
	protected Bundle createLoaderArgs() {
		Bundle args = new Bundle();

		// query window: from now until the end of tomorrow
		Calendar startCursor = Calendar.getInstance();
		// Example: at Monday 14:30 the window runs from Monday 14:30 to Tuesday 23:59:00; both
		// millisecond values are appended to the URI path, start first. System time is used here,
		// not clock.
		Calendar endCursor = Calendar.getInstance();
		endCursor.add(Calendar.DATE, 1);
		endCursor.set(Calendar.HOUR_OF_DAY, 23);
		endCursor.set(Calendar.MINUTE, 59);
		endCursor.set(Calendar.SECOND, 0);

		Uri.Builder builder = uri.buildUpon();
		ContentUris.appendId(builder, startCursor.getTimeInMillis());
		ContentUris.appendId(builder, endCursor.getTimeInMillis());

		ContentQueryBuilder queryBuilder = new ContentQueryBuilder();

		queryBuilder.setProjection(CalendarEvent.EVENT_PROJECTION).setUri(builder.build());
		queryBuilder.where(QueryClauses.equalTo("visible", "1"));
		// 2 is Attendees.ATTENDEE_STATUS_DECLINED: events the user declined are left out
		queryBuilder.where(QueryClauses.notEqualTo("selfAttendeeStatus", 2));
		// Ascending begin order carries through to today's and tomorrow's rows, because the
		// builder keeps source order.
		queryBuilder.orderByAsc("begin");

		ContentQuery query = queryBuilder.build();
		args.putParcelable("query", query);

		Logger.debug("EventsBucketCache", "Event Query: " + query.toString());

		return args;

	}

	@Override
	protected boolean onInitialLoad(int loaderId, Cursor cursor) {
		Logger.debug("EventsBucketCache", "EventCache loadFullCursor");
		// Replaces rather than merges. The cursor must already be on its first row, as
		// onLoadFinished ensures, because the do-while reads before it moves.
		clearEvents();

		if (cursor.getCount() > 0) {
			do {
				CalendarEvent event = new CalendarEvent(context, clock, cursor);
				events.add(event);
			} while (cursor.moveToNext());
		}

		rebuildVisibleList();
		return (true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor != null) {
			// Positions the cursor for onInitialLoad's do-while.
			cursor.moveToFirst();
			onInitialLoad(loader.getId(), cursor);
		} else {
			// A null cursor leaves the lists, the timer and the observers untouched.
			Logger.info("TAG", "Received null cursor from loader id()");
		}
	}

	@Override
	protected void onRowRemoved(Cursor cursor) {
		if (cursor.getCount() > 0) {
			CalendarEvent event = new CalendarEvent(context, clock, cursor);
			// Matching relies on CalendarEvent.equals; a removed row with no match changes nothing
			// and notifies no one.
			int indexOf = events.indexOf(event);
			if (indexOf >= 0) {
				events.remove(indexOf);
				rebuildVisibleList();
			}
		}
	}

	@Override
	protected void onRowUpdated(Cursor cursor) {
		if (cursor.getCount() > 0) {
			CalendarEvent event = new CalendarEvent(context, clock, cursor);
			int indexOf = events.indexOf(event);
			if (indexOf >= 0) {
				// Replaced at the same index, so list order is not re-sorted by the new begin
				// time.
				events.set(indexOf, event);
				rebuildVisibleList();
			}
		}
	}

	/**
	 * Builds the display list: an ongoing all-day item and today's timed events within four
	 * positions, with a summary on overflow. If today fits, it adds an optional header, tomorrow's
	 * rows and a footer or summary.
	 */
	private final class EventListBuilder {
		private ArrayList<CalendarEvent> items;
		private ArrayList<CalendarEvent> source;
		/**
		 * False after setSource and true once rebuild has run; getItems rebuilds only while it is
		 * false, so repeated calls reuse one built list.
		 */
		private boolean dirty;

		/**
		 * Adds events while position is below slots and counts the rest as overflow; a summary
		 * then takes one more position. Example: position 1, slots 4 and five events add three
		 * events plus a summary for two, ending at position 5. With slots at or below position,
		 * nothing is added.
		 */
		private boolean addEvents(ArrayList<CalendarEvent> dest, ArrayList<CalendarEvent> orig, boolean startsNextDay,
				int slots, SlotCounter slotCounter) {
			
			boolean hasOverflow = false;
			int n = orig.size();

			for (int i = 0; i < n; i++) {
				if (slotCounter.position < slots) {
					dest.add(orig.get(i));
					slotCounter.position++;
				} else {
					slotCounter.overflowCount++;
				}
			}

			if (slotCounter.overflowCount > 0) {
				addSummary(dest, slotCounter, startsNextDay);
				slotCounter.position++;
				hasOverflow = true;
			}

			return hasOverflow;
		}

		/**
		 * The text is one_event or more_events, formatted with overflowCount and today or
		 * tomorrow. The row has id 0 and runs one hour from now, or from this time tomorrow.
		 */
		private void addSummary(ArrayList<CalendarEvent> dest, SlotCounter slotCounter, boolean startsNextDay) {
			Resources resources = context.getResources();
			CalendarEvent summaryEvent;
			String when = (startsNextDay) ? resources.getString(R.string.tomorrow) : resources
					.getString(R.string.today);
			String summary = String.format(
					resources.getString((slotCounter.overflowCount > 1) ? R.string.more_events : R.string.one_event),
					slotCounter.overflowCount, when);

			Calendar startDate = clock.getNow();
			if (startsNextDay) {
				startDate.add(Calendar.DAY_OF_MONTH, 1);
			}

			Calendar endDate = (Calendar) startDate.clone();
			endDate.add(Calendar.HOUR, 1);

			// generate a summary event for the unscanned events.
			summaryEvent = new CalendarEvent(context, clock, 0, 0, summary, "", "", false,
					startDate.getTimeInMillis(), endDate.getTimeInMillis(), 0, 0, true);
			summaryEvent.setStartsNextDay(startsNextDay);
			dest.add(summaryEvent);
		}

		/**
		 * The ongoing all-day item goes to index 0 and uses one of the four today positions;
		 * usedPinned records it.
		 */
		private boolean addCurrentThenRest(ArrayList<CalendarEvent> dest, CalendarEvent ongoing,
				ArrayList<CalendarEvent> future, SlotCounter slotCounter) {
			
			if (ongoing != null) {
				dest.add(0, ongoing);
				slotCounter.usedPinned++;
				slotCounter.position++;
			}

			return addEvents(dest, future, false, 4, slotCounter);
		}

		private void addTomorrowSection(ArrayList<CalendarEvent> dest, CalendarEvent firstTomorrow,
				ArrayList<CalendarEvent> futureInDate, SlotCounter slotCounter) {
			
			if (slotCounter.usedPinned < 5) {
				boolean thereAreTomorrowEvents = (firstTomorrow != null) || !futureInDate.isEmpty();
				if (!thereAreTomorrowEvents) {
					// no tomorrow events, add the footer alone
					dest.add(footerItem);
				} else {

					// Five rows in all are shared between today and tomorrow. Example: three today
					// rows leave two.
					int remainingSlots = 5 - slotCounter.usedPinned;
					// The header appears only when today contributed rows.
					if (slotCounter.usedPinned > 0) {
						dest.add(headerItem);
					}

					if ((remainingSlots == 1) && (firstTomorrow != null) && !futureInDate.isEmpty()) {
						// only one slot left: summarize all of tomorrow's events
						slotCounter.overflowCount = futureInDate.size() + 1;
						addSummary(dest, slotCounter, true);
					} else {
						// firstTomorrow has not been added. Add it first,
						// and then add the new slot for the footer
						slotCounter.position = 0;
						slotCounter.overflowCount = 0;

						if (firstTomorrow != null) {
							dest.add(firstTomorrow);
							remainingSlots--;
						}

						// One slot is held back for the footer or summary. Example: usedPinned 3,
						// firstTomorrow present and two timed events: remaining 2, firstTomorrow
						// leaves 1, addEvents gets 0 slots, both events overflow, and a summary
						// takes the footer's place.
						boolean overflow = addEvents(dest, futureInDate, true, remainingSlots - 1, slotCounter);

						// A summary and the footer are never both added.
						if (!overflow) {
							dest.add(footerItem);
						}
					}
				}
			}

		}

		private ArrayList<CalendarEvent> buildItems(ArrayList<CalendarEvent> events) {
			ArrayList<CalendarEvent> out = new ArrayList<CalendarEvent>();
			ArrayList<CalendarEvent> inDay = new ArrayList<CalendarEvent>();
			ArrayList<CalendarEvent> allDay = new ArrayList<CalendarEvent>();

			Calendar now = clock.getNow();
			Calendar tomorrow = clock.getNow();
			tomorrow.add(Calendar.DATE, 1);
			CalendarEvent firstToday, firstTomorrow;

			partitionEvents(events, inDay, allDay);
			// firstToday covers all-day events spanning this instant, and firstTomorrow those
			// spanning the same clock time tomorrow.
			firstToday = findDayItem(allDay, now, false);
			firstTomorrow = findDayItem(allDay, tomorrow, true);

			// noEventsItem is used only when there are no timed or all-day events at all.
			if (inDay.isEmpty() && allDay.isEmpty()) {
				out.add(noEventsItem);
				out.add(footerItem);
			} else {
				// build today and tomorrow lists
				ArrayList<CalendarEvent> todayList = new ArrayList<CalendarEvent>();
				ArrayList<CalendarEvent> tomorrowList = new ArrayList<CalendarEvent>();

				splitByToday(inDay, todayList, tomorrowList);

				SlotCounter slots = new SlotCounter();

				// When today overflows, its summary ends the list and tomorrow is left out.
				boolean hasOverflow = addCurrentThenRest(out, firstToday, todayList, slots);

				if (!hasOverflow) {
					// usedPinned becomes the number of today rows, the ongoing item included, so
					// addTomorrowSection can size what is left.
					slots.usedPinned = slots.position;
					addTomorrowSection(out, firstTomorrow, tomorrowList, slots);
				}
			}

			// Every rebuild reschedules the timed reload from the rows just built, placeholders
			// included.
			scheduleRefresh(out);

			return out;
		}

		private void partitionEvents(ArrayList<CalendarEvent> orig, ArrayList<CalendarEvent> inDay,
				ArrayList<CalendarEvent> allDay) {
			
			int n = orig.size();

			for (int i = 0; i < n; i++) {
				CalendarEvent event = orig.get(i);
				ArrayList<CalendarEvent> bucket;
				if (event.isAllDay()) {
					bucket = allDay;
				} else {
					bucket = inDay;
				}

				bucket.add(event);
			}

		}

		/**
		 * Matches all-day events with start <= now < end, collected in reverse, so the result is
		 * built from the last match in source order and titles are joined last-first. With several
		 * matches, the formatted count label goes in the owner-email field and the joined titles
		 * in the calendar-name field. A single match stores the all_day label and its title. No
		 * match returns null.
		 */
		private CalendarEvent findDayItem(ArrayList<CalendarEvent> allDayEvents, Calendar now, boolean nextDay) {
			
			ArrayList<CalendarEvent> matchingAllDay = new ArrayList<CalendarEvent>();

			Resources resources = context.getResources();
			CalendarEvent ret = null;

			for (CalendarEvent event : allDayEvents) {
				if ((event.getStartTime().compareTo(now) <= 0) && (now.compareTo(event.getEndTime()) < 0)) {
					matchingAllDay.add(0, event);
				}
			}

			int n = matchingAllDay.size();

			if (n > 0) {
				ret = new CalendarEvent(matchingAllDay.get(0));
				ret.setStartsNextDay(nextDay);

				if (n > 1) {
					ret.setOwnerEmail(String.format(resources.getString(R.string.all_day_group), n));
					ret.setEditable(true); // marked so we can display it
											// accordingly
					StringBuffer title = new StringBuffer();
					for (int i = 0; i < n; i++) {
						title.append(matchingAllDay.get(i).getTitle());
						if (i != n - 1) {
							title.append(", "); //$NON-NLS-1$
						}
					}

					ret.setCalendarName(title.toString());
				} else {
					ret.setOwnerEmail(resources.getString(R.string.all_day));
					ret.setCalendarName(matchingAllDay.get(0).getTitle());
				}
			}

			return ret;
		}

		private ArrayList<CalendarEvent> rebuild() {
			items = buildItems(source);
			dirty = true;
			return items;
		}

		private void scheduleRefresh(ArrayList<CalendarEvent> out) {
			// Schedules a refresh shortly after midnight if the list is empty, otherwise one minute
			// after the earliest end time of the listed events, or in 15 minutes if that time has passed
			final long currentTime = Calendar.getInstance().getTimeInMillis();

			// Cancel any currently scheduled refresh
			cancelRefresh();

			// currentTime comes from system time, not clock, and is the base for the delay below.
			long triggerTime = Long.MAX_VALUE;
			if (out.isEmpty()) {
				Calendar c = Calendar.getInstance();
				c.set(Calendar.HOUR_OF_DAY, 23);
				c.set(Calendar.MINUTE, 59);
				c.set(Calendar.SECOND, 0);
				// 23:59:00 plus 120 s is 00:01:00 on the next day.
				c.add(Calendar.SECOND, 120);
				triggerTime = c.getTimeInMillis();
			} else {
				
				// An end time replaces the trigger only when it is earlier than the current
				// trigger, which already has a minute added. Example: end times of 10:00:00 and
				// then 10:00:30 give 10:01:00 first, then 10:01:30.
				for (int i = 0; i < out.size(); i++) {
					// Get the end time of each event to schedule alarm
					final long endTime = out.get(i).getEndTime().getTimeInMillis();
					if (triggerTime > endTime) {

						triggerTime = endTime + DateUtils.MINUTE_IN_MILLIS; // Add 1 minute
					}
				}

				// Example: placeholders created more than an hour ago can leave the trigger in the
				// past, so the refresh runs 15 minutes from now.
				if (currentTime > triggerTime) {
					// Refresh in 15 minutes
					Logger.debug("TAG", "WRSCHED");
					triggerTime = currentTime + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
				}
			}

			timerPending = true;
			if (handler != null) {
				// The delay is in milliseconds from currentTime.
				handler.postDelayed(refreshRunnable, (triggerTime - currentTime));
			}
		}

		private void splitByToday(ArrayList<CalendarEvent> in, ArrayList<CalendarEvent> today,
				ArrayList<CalendarEvent> future) {
			
			// splits in two lists: in today and in future dates.

			Calendar current = clock.getNow();

			for (CalendarEvent event : in) {
				// Example: an event from yesterday 22:00 to today 01:00 goes to today, and one
				// starting tomorrow at 09:00 goes to future.
				int today_dom = CalendarEvent.dayKey(current), start_dom = CalendarEvent.dayKey(event.getStartTime()),
						end_dom = CalendarEvent.dayKey(event.getEndTime());

				// Days are compared by year and day of year.
				if ((start_dom <= today_dom) && (today_dom <= end_dom)) {
					today.add(event);
				} else {
					future.add(event);
				}
			}
		}

		public ArrayList<CalendarEvent> getItems() {
			// Rebuilds only the first time after setSource.
			if (!dirty) {
				rebuild();
			}

			return items;
		}

		public void setSource(ArrayList<CalendarEvent> source) {
			dirty = false;
			this.source = source;
		}

		/**
		 * usedPinned is the number of today rows counted before tomorrow, position the rows placed
		 * in the current section, and overflowCount the events left out of it.
		 */
		private class SlotCounter {
			int usedPinned;
			int position;
			int overflowCount;
		}
	}

}
