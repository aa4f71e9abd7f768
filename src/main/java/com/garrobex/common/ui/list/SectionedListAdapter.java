/*
 * Wraps a cursor-backed adapter and shows its rows as one flat list, with a header row inserted
 * before each section, and answers SectionIndexer queries. Section titles and per-section row
 * counts come from the cursor's extras. loadSections turns those counts into the flat position of
 * each header, and every lookup (header position, cursor row index, view type, first/last flags)
 * is derived from that array. A data set observer on the wrapped adapter reloads sections and
 * clears the position-to-id map on every change. Bound rows record their _id in that map, and the
 * swipe callbacks use it to find the row again and hand it to the item view binder.
 */
package com.garrobex.common.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrobex.common.ui.bblist.StableIdMap;
import com.garrobex.common.ui.bblist.SwipeLayout;
import com.garrobex.widget.listview.BBListView;

import app.adapter.BaseCursorAdapter;
import app.list.item.SwipeActionListener;
import app.list.item.SwipeStateListener;
import app.log.Logger;
import app.res2.DimenResources;
import app.res2.IdResources;
import app.touch.TouchHelper;
import app.util.AbstractPredicate;

import java.util.Arrays;
import java.util.List;

public class SectionedListAdapter extends ItemListAdapter implements SectionIndexer {

	private static final java.lang.String TAG = "FSLAdapter";

	protected Context context;

	private int headerLayoutId;
	private String[] sectionTitles;
	/**
	 * Flat position of each section's header row, in ascending order, because each section takes
	 * its row count plus one.
	 */
	private int[] sectionStarts;
	/**
	 * -1 means no lock; any other value makes isItemSelectable reject every position.
	 */
	private int lockedPosition = -1;
	protected SwipeLayout.SwipeListener swipeHandler;
	private BaseCursorAdapter adapter;
	protected AdapterStateListener stateListener;
	private AbstractPredicate<Cursor> primaryFilter;
	private AbstractPredicate<Cursor> excludeFilter;
	private AbstractPredicate<Cursor> secondaryFilter;

	private boolean headerSelectable = true;

	protected boolean headersEnabled = true;
	private ItemViewBinder itemActionHandler;
	private ToggleListener selectionListener;
	/**
	 * One-shot flag set by the observer; the next getItemCount clears it and reports to
	 * selectionListener whether the list is now empty.
	 */
	private boolean sectionsChanged;
	/**
	 * Set on invalidation so that the emptiness report sends false instead of true.
	 */
	private boolean cursorInvalidated;
	/**
	 * Total from the last getItemCount, needed to remove the old rows once the cursor is gone and
	 * can no longer be counted.
	 */
	private int lastItemCount = 0;
	/**
	 * Maps bound positions to row or header ids; cleared on every data change, because positions
	 * shift when sections are reloaded.
	 */
	protected StableIdMap positionIdMap;

	public SectionedListAdapter(Context context, int headerLayout, BaseCursorAdapter baseCursorAdapter) {
		initialize(context, baseCursorAdapter, headerLayout);
	}

	/**
	 * Leaves both arrays untouched when there is no cursor. The loop reads one count per title, so
	 * the counts list is expected to be at least as long as the titles list.
	 */
	private void loadSections() {
		Cursor cursor = adapter.getCursor();
		if (cursor != null) {
			Bundle extras = cursor.getExtras();
			List<String> stringArrayList = extras.getStringArrayList("sect_titles");
			sectionTitles = stringArrayList != null ? new String[stringArrayList.size()] : new String[0];
			List<Integer> integerArrayList = extras.getIntegerArrayList("sect_counts");
			sectionStarts = integerArrayList != null ? new int[integerArrayList.size()] : new int[0];

			// Example: titles [A, B] with counts [2, 3] give starts [0, 3]: A's header is at 0
			// with rows at 1–2, and B's header is at 3 with rows at 4–6.
			for (int i = 0, count = 0; i < sectionTitles.length; i++) {
				sectionTitles[i] = stringArrayList.get(i);
				sectionStarts[i] = count;
				count += integerArrayList.get(i) + 1;
			}
		}
	}

	/**
	 * Header ids derived this way are never positive: a hash of 5 becomes -5, while -7 and 0 stay
	 * as they are.
	 */
	private long hashId(String id) {
		long l = id.hashCode();
		return l > 0 ? l * -1 : l;
	}

	/**
	 * When the adapter starts out empty, sections are not loaded here and sectionTitles stays null
	 * until the observer fires.
	 */
	private void initialize(Context context, BaseCursorAdapter listAdapter, int headerLayout) {

		if (listAdapter == null) {
			throw new IllegalArgumentException("listAdapter cannot be null.");
		}

		adapter = listAdapter;
		headerLayoutId = headerLayout;

		this.context = context;
		this.positionIdMap = new StableIdMap();

		if(adapter.getCount() > 0) {
			loadSections();
		}

		// Both callbacks clear the id map before reloading, since every cached position may now
		// point at a different row.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				cursorInvalidated = false;
				sectionsChanged = true;
				positionIdMap.clearAll();
				loadSections();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				cursorInvalidated = true;
				sectionsChanged = true;
				positionIdMap.clearAll();
				// Without a cursor nothing can be counted, so the cached lastItemCount tells the
				// list how many rows to remove.
				if(adapter.getCursor() == null) {
					// No cursor left: drop every item that is still shown
					notifyItemRangeRemoved(0, lastItemCount);
				} else {
					loadSections();
					notifyDataSetChanged();
				}
			}
		});

		// Every callback unboxes the id set in onBindViewHolder and looks up its position; -1
		// means the row is no longer mapped, and the callback then does nothing or resets the
		// swipe.
		this.swipeHandler = new SwipeLayout.SwipeListener() {
			@Override
			public SwipeLayout.SwipeAction loadSwipeAction(Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1) {
					return itemActionHandler.getSwipeState(getRawItem(pos));
				}
				return null;
			}

			@Override
			public void onSwipeReset(Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1) {
					itemActionHandler.onItemRemoved(getRawItem(pos));
				}
			}

			@Override
			public void onRightSwipeStart(SwipeStateListener swipeState, Object id) {
				onLeftSwipeStart(swipeState, id);
			}

			@Override
			public void onLeftSwipeStart(SwipeStateListener swipeState, Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				// Falls back to resetting the swipe when the row is unmapped or no binder is set.
				if (pos != -1 && itemActionHandler != null) {
					itemActionHandler.onItemLongClicked(swipeState, getRawItem(pos));
				} else {
					swipeState.resetSwipe();
				}
			}

			public void onSwipeRecycled(SwipeStateListener swipeState, Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1) {
					itemActionHandler.onItemRecycled(swipeState, getRawItem(pos));
				}
			}

			public void onSwipeClicked(SwipeStateListener swipeState, Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1 && itemActionHandler != null) {
					itemActionHandler.onItemClicked(swipeState, getRawItem(pos));
				} else {
					swipeState.resetSwipe();
				}
			}

			@Override
			public void onSwipeDismissed(Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1) {
					itemActionHandler.onItemDismissed(getRawItem(pos));
				}
			}

			@Override
			public void onSwipeActionChanged(Object id, boolean leftSwipe) {
				// Passes the raw row id to the binder, not a position.
				itemActionHandler.setItemChecked(id, leftSwipe);
			}

			@Override
			public void onRightSwipeDone(SwipeStateListener swipeState, Object id) {
				onLeftSwipeDone(swipeState, id);
			}

			@Override
			public void onLeftSwipeDone(SwipeStateListener swipeState, Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1 && itemActionHandler != null) {
					itemActionHandler.onItemAttached(swipeState, getRawItem(pos));
				} else {
					swipeState.resetSwipe();
				}
			}

			@Override
			public void onRightSwipeSettled(SwipeStateListener swipeState, Object id) {
				onLeftSwipeSettled(swipeState, id);
			}

			@Override
			public void onLeftSwipeSettled(SwipeStateListener swipeState, Object id) {
				long l = (long) id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1) {
					itemActionHandler.bindView(swipeState, getRawItem(pos));
				}
			}

			public void onSwipeItemClicked(SwipeStateListener swipeState, Object id) {
				long l = (long)id;
				int pos = positionIdMap.getPosition(l);
				if (pos != -1 && itemActionHandler != null) {
					itemActionHandler.onItemClicked(swipeState, getRawItem(pos));
				} else {
					swipeState.resetSwipe();
				}
			}
		};

		// Pinching in (shrink) triggers a refresh request and pinching out (grow) a change
		// request, both sent to stateListener.
		setScaleListener(new BBListView.SelectableAdapter.ThresholdScaleListener() {
			@Override
			public void onScaleShrink() {
			 	onPinchIn();
			}
			@Override
			public void onScaleGrow() {
				onPinchOut();
			}
		});

    }

    /**
     * True when the row just above is a header. With starts [0, 3]: position 4 checks 3, which is
     * B's header, so it is true; position 2 checks 1, which is not a header, so it is false.
     */
    private boolean isFirstInSection(int position) {
		int i = position - 1;
        if (i == 0) {
            return true;
        }
		return getPositionForSection(getSectionForPosition(i)) == i;
    }

    /**
     * True when the next row belongs to a new section or lies past the end. With starts [0, 3] and
     * 7 rows: position 2 is followed by section 1, and position 6 is followed by -1.
     */
    private boolean isLastInSection(int position) {
		int last = getSectionForPosition(position + 1);
        if (last == -1) {
            return true;
        }
		return getSectionForPosition(position) + 1 == last;
    }

	public void onPinchOut() {
		if(stateListener != null) {
			stateListener.onAdapterChanged();
		} else {
			Logger.warn(TAG, "Pinch Filter handler not set");
		}
	}

	/**
	 * Returns the header position of the section that contains the given position.
	 */
	@Override
	public int findPreviousPinned(int position) {
		int section = getSectionForPosition(position);
		return getPositionForSection(section);
	}

	@Override
	public boolean isItemSelectable(int position) {

		// nothing is selectable while a position is locked
		if (lockedPosition != -1) {
			return false;
		}

		// 2 = section header view type
		if(getItemViewType(position) == 2 && !headersEnabled) {
			return false;
		}

		int section = getSectionForPosition(position);
		int headerPos = getPositionForSection(section);
		// Index of the cursor row: the position minus the section+1 headers before it. With starts
		// [0, 3], position 4 maps to cursor row 2.
		int groupPos = position - section - 1;
		if (headerPos == position) {
			return headerSelectable;
		}
		// A row is selectable unless the adapter yields no cursor for it or excludeFilter matches
		// it.
		Cursor cursor = (Cursor) adapter.getItem(groupPos);
		if(cursor == null) {
			Logger.error(TAG, "Non header item returned as null for position" + groupPos);
			return false;
		}
		if(excludeFilter != null) {
			if(excludeFilter.test(cursor)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public boolean isPinnedHeader(int position) {
		return isSectionHeader(position);
	}

	/**
	 * Headers return their section title string and other rows return the adapter's item, which
	 * getItemId tells apart by type.
	 */
	@Override
	public Object getRawItem(int position) {
		int sectionIdx = getSectionForPosition(position);
		int sectionPosition = getPositionForSection(sectionIdx);

		if (sectionPosition == position) {
			return getSections()[sectionIdx];
		}

		return adapter.getItem(position - sectionIdx - 1);
	}

	@Override
	public int getGroupIndex(int position) {
		// Same row-index arithmetic as in isItemSelectable; position 0 is forced to 0 rather than
		// computed.
		return position == 0 ? 0 : position - getSectionForPosition(position) - 1;
	}

	@Override
	public void clear() {
		adapter.changeCursor(null);
	}

	@Override
	public void setTouchHelper(TouchHelper touchHelper) {
	}

	@Override
	public void setSelectionListener(ToggleListener listener) {
		selectionListener = listener;
	}

	@Override
	public void setSelectionMode(boolean showHeaders) {
		// When false, isItemSelectable rejects header view types.
		headersEnabled = showHeaders;
	}

	@Override
	public void setLegacyCursorCallbacks(AbstractPredicate<Cursor> secondaryCursorFilter) {
		secondaryFilter = secondaryCursorFilter;
	}

	@Override
	public void setStateListener(AdapterStateListener listener) {
		stateListener = listener;
	}

	@Override
	public void setLegacyCallbacks(AbstractPredicate<Cursor> cursorFilter) {
		primaryFilter = cursorFilter;
	}

	@Override
	public void setCheckMode(int lockedPosition) {
		this.lockedPosition = lockedPosition;
	}

	@Override
	public void setCursorCallbacks(AbstractPredicate<Cursor> cursorPredicate) {
		excludeFilter = cursorPredicate;
	}

	@Override
	public void setItemViewBinder(ItemViewBinder itemViewBinder) {
		itemActionHandler = itemViewBinder;
	}

	/**
	 * Header holders get the title; other holders get their cursor row, swipe wiring and
	 * first/last flags.
	 */
	@Override
	public void onBindViewHolder(BBListView.ItemViewHolder viewHolder, int i) {
		int sectionIndex = getSectionForPosition(i);
		if (viewHolder instanceof HeaderViewHolder) {
			bindSectionHeader(context, viewHolder, i, sectionIndex);
		} else {
			Cursor cursor = adapter.getCursor();
			// Fails loudly if the section arrays and the cursor disagree on how many rows there
			// are.
			if (!cursor.moveToPosition(i - sectionIndex - 1)) {
				throw new IllegalStateException("couldn't move cursor to position " + i + " section=" + sectionIndex + " cnt=" + cursor.getCount());
			}
			long id = cursor.getLong(cursor.getColumnIndex("_id"));
			// Records the position-to-id pair that the swipe callbacks and getItemId read back.
			positionIdMap.put(i, id);

			if(viewHolder instanceof SwipeActionListener) {
				SwipeActionListener listener = (SwipeActionListener)viewHolder;
				listener.setSwipeEnabled(true);
				listener.setSwipeListener(swipeHandler, id);
				// The filters run against the cursor positioned on this row: a primaryFilter match
				// disables swipe dismiss, and a secondaryFilter match calls setSwipeLocked(false).
				if(primaryFilter != null) {
					if(primaryFilter.test(cursor)) {
						listener.setSwipeDismissEnabled(false);
					}
				}
				if(secondaryFilter != null) {
					if(secondaryFilter.test(cursor)) {
						listener.setSwipeLocked(false);
					}
				}
				listener.setSwipeCancelAction(false);
			}

			// Same first/last tests as isFirstInSection and isLastInSection, worked out inline for
			// the binding call.
			int curSectionPos = i - 1;
			int sectionIdx = getSectionForPosition(curSectionPos);
			boolean isFirstInSection = curSectionPos == 0 || getPositionForSection(sectionIdx) == curSectionPos;
			int currentSection = getSectionForPosition(i);
			int nextSection = getSectionForPosition(i + 1);
			boolean isLastInSection = currentSection + 1 == nextSection || nextSection == -1;
			adapter.bindViewHolderWithState(viewHolder, cursor, isFirstInSection, isLastInSection);
		}
	}

	@Override
	public BBListView.ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		// view types: 2 section header, 3 custom, 4 first and last, 5 first, 7 last, else middle
		if(viewType == 2) {
			return createHeaderViewHolder(viewGroup, viewType, headerLayoutId);
		} else if(viewType == 3) {
			return createCustomViewHolder(viewGroup, headerLayoutId);
		} else if (viewType == 4) {
			return adapter.createViewHolder(adapter.getCursor(), viewGroup, true, true);
		} else if (viewType == 5) {
			return adapter.createViewHolder(adapter.getCursor(), viewGroup, true, false);
		} else if (viewType == 7) {
			return adapter.createViewHolder(adapter.getCursor(), viewGroup, false, true);
		} else {
			return adapter.createViewHolder(adapter.getCursor(), viewGroup, false, false);
		}
	}

	protected String formatSectionTitle(String object) {
		// Throwing null raises a NullPointerException, so bindSectionHeader works only where a
		// subclass overrides this method.
		throw null;
	}

	public void onPinchIn() {
		if(stateListener != null) {
			stateListener.onAdapterRefreshed();
		} else {
			Logger.warn(TAG, "Pinch Filter handler not set");
		}
	}

	@Override
	public boolean isSectionHeader(int viewType) {
		return viewType == 2;
	}

	@Override
	public int getPositionForSection(int section) {
		// Also turns the -1 from getSectionForPosition into -1. Reading sectionTitles.length
		// requires sections to have been loaded.
		if (section < 0 || section >= sectionTitles.length) {
			return -1;
		}
		return sectionStarts[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Calls getItemCount, so any position lookup can fire the one-shot emptiness report.
		if (position < 0 || position >= getItemCount()) {
			return -1;
		}
		// A miss returns -(insertionPoint)-1, so -index-2 is the section whose header comes before
		// the position. With starts [0, 3], position 4 gives -3, then 1.
		int index = Arrays.binarySearch(sectionStarts, position);
		return index >= 0 ? index : -index - 2;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	@Override
	public int getItemCount() {
		// Headers are added only when there is at least one cursor row, so an empty cursor gives 0
		// and not a list of bare headers.
		int total = 0;
		if (adapter != null) {
			total += adapter.getCount();
			if (total != 0 && sectionTitles != null) {
				total += sectionTitles.length;
			}
		}
		// Reports true only when the data changed without an invalidation and nothing is left to
		// show.
		if(sectionsChanged) {
			sectionsChanged = false;
			if(selectionListener != null) {
				selectionListener.onToggled(!cursorInvalidated && total == 0);
			}
		}
		lastItemCount = total;
		return total;
	}

	@Override
	public long getItemId(int position) {
		// Cached ids come first; an uncached position falls back to reading the row or hashing the
		// title, and stays -1 otherwise.
		long id = positionIdMap.getId(position);
		if(id == -1) {
			Object item = getRawItem(position);
			if (item instanceof Cursor) {
				Cursor cursor = (Cursor) item;
				try {
					id = cursor.getLong(cursor.getColumnIndex("_id"));
				} catch (CursorIndexOutOfBoundsException ie) {
					Logger.error(TAG, ie.getMessage());
				}
			} else if (item instanceof String) {
				id = hashId((String)item);
			}
		}
		return id;
	}

	@Override
	public int getItemViewType(int position) {
		// With starts [0, 3] and counts [2, 3]: position 1 gives 5, position 2 gives 7, positions
		// 4, 5 and 6 give 5, 6 and 7, and a one-row section gives 4.
		if (getPositionForSection(getSectionForPosition(position)) == position) {
			return 2;
		}
		boolean isFirst = isFirstInSection(position);
		boolean isLast = isLastInSection(position);
		if (isFirst && isLast) {
			return 4;
		} else if (isFirst) {
			return 5;
		} else if (isLast) {
			return 7;
		}
		return 6;
	}

	public BaseCursorAdapter getListAdapter() {
		return adapter;
	}

	protected int getSectionCount() {
		return sectionTitles.length;
	}

	public static class HeaderViewHolder extends BBListView.ItemViewHolder {

		private TextView titleView;
		protected FrameLayout headerContainer;

		public HeaderViewHolder(ViewGroup viewGroup, int layoutId) {
			// The layout is inflated against the parent for its layout params but not attached to
			// it.
			super(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
			titleView = itemView.findViewById(IdResources.sectionTitle);
			headerContainer = itemView.findViewById(IdResources.sectionContainer);
		}

		public void setTitle(String title) {
			titleView.setText(title);
		}

	}

	protected BBListView.ItemViewHolder createCustomViewHolder(ViewGroup viewGroup, int layoutId) {
		return null;
	}

	protected BBListView.ItemViewHolder createHeaderViewHolder(ViewGroup viewGroup, int viewType, int layoutId) {
		return new HeaderViewHolder(viewGroup, layoutId);
	}

	protected void bindSectionHeader(Context context, BBListView.ItemViewHolder viewHolder, int position, int sectionIndex) {
		HeaderViewHolder headerHolder = (HeaderViewHolder)viewHolder;
		// Only the header at position 0 gets the extra top margin. It is set on every bind, so a
		// holder bound earlier at position 0 does not keep the larger margin elsewhere.
		if (position == 0) {
			int topEdgeMargin = Math.round(this.context.getResources().getDimension(DimenResources.sectionTopMargin));
			ViewGroup.LayoutParams params = headerHolder.titleView.getLayoutParams();
			if (params instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams) params).topMargin = topEdgeMargin;
			}
		} else {
			ViewGroup.LayoutParams params = headerHolder.titleView.getLayoutParams();
			if (params instanceof RelativeLayout.LayoutParams) {
				((RelativeLayout.LayoutParams) params).topMargin = 0;
			}
		}
		String section = (String) getSections()[sectionIndex];
		headerHolder.setTitle(formatSectionTitle(section));
		long id = hashId(section);
		// Stores the hashed title id for this header position, so getItemId returns it without
		// hashing again.
		positionIdMap.put(position, id);

	}

}
