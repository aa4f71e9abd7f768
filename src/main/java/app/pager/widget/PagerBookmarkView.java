/*
 * Keeps a horizontal row of tab children, one per page of the adapter of an ancestor ViewPager,
 * and pages that ViewPager when a tab is clicked. On attach it finds the ViewPager by walking up
 * the parents, registers for adapter and page changes, and then replays onAdapterChanged and
 * onPageSelected to sync with the present state. refresh adds or removes trailing tabs until the
 * tab count matches the adapter count, and rebinds only tabs whose page state changed.
 * onPageSelected rebinds the previous and the new tab, so that only the selected tab is disabled.
 */
package app.pager.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontal row of tabs, one per page, that automatically links up with
 * a parent ViewPager. Clicking a tab selects its page.
 */
public class PagerBookmarkView extends DecorLinearLayout implements ViewPager.OnAdapterChangeListener, ViewPager.OnPageChangeListener {
	
	protected PagerAdapterBase adapter;
	protected ViewPager pager;
	/**
	 * Index of the tab last bound as selected; it starts at 0 before any page is selected.
	 */
	protected int currentPosition;
	protected final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			
			refresh();
		}
	};
	protected final View.OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(pager != null) {
				// The child index is the page index, because refresh adds exactly one tab per
				// page, in order.
				pager.setCurrentItem(indexOfChild(v), true);
			}
		}
	};
	/**
	 * Last page state bound to each tab index, which lets refresh skip tabs whose state is
	 * unchanged.
	 */
	protected final SparseArray<Object> tabStates = new SparseArray<>();
	
	public PagerBookmarkView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		setOrientation(HORIZONTAL);
	}
	
	@Override
	public void onAdapterChanged(ViewPager viewPager, PagerAdapter prevAdapter, PagerAdapter newAdapter) {
		// unregister the observer
		if(prevAdapter != null) {
			prevAdapter.unregisterDataSetObserver(dataObserver);
		}
		
		// An adapter that is not a PagerAdapterBase fails this cast.
		adapter = (PagerAdapterBase) newAdapter;
		
		if(adapter == null) {
			throw new IllegalStateException("PagerBookmarkView requires that the parent ViewPager have a ViewPagerAdapter");
		}
		
		// register the observer
		adapter.registerDataSetObserver(dataObserver);
		refresh();
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {
	
	}
	
	@Override
	public void onPageSelected(int position) {
		if(adapter == null) {
			throw new IllegalStateException("PagerBookmarkView got to onPageSelected() without its ViewPagerAdapter set");
		}
		
		// Example: with 5 pages, moving from page 2 to page 4 re-enables tab 2 and disables tab 4.
		// The size checks skip indexes that no longer have a page after the data shrank.
		if(currentPosition != position) {
			final int adapterSize = adapter.getCount();
			
			View previousChild = getChildAt(currentPosition);
			if(currentPosition < adapterSize && previousChild != null) {
				bindTab(adapter, previousChild, currentPosition, false);
			}
			View newChild = getChildAt(position);
			if(position < adapterSize && newChild != null) {
				bindTab(adapter, newChild, position, true);
			}
			
			currentPosition = position;
		}
	}
	
	protected void bindTab(PagerAdapterBase adapter, View v, int position, boolean selected) {
		if(v instanceof TextView) {
			((TextView) v).setText(adapter.getPageTitle(position));
		}
		// The selected tab is disabled, so clicking it again does nothing.
		v.setEnabled(!selected);
	}
	
	protected View createTabView() {
		return new Button(getContext());
	}
	
	protected LayoutParams createTabLayoutParams() {
		// A width of 0 with weight 1 gives every tab an equal share of the row.
		LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		
		return lp;
	}
	
	protected void refresh() {
		// keep the number of children congruent with the adapter count
		if(adapter == null) {
			throw new IllegalStateException("PagerBookmarkView got to onDataChanged() without its ViewPagerAdapter set");
		}
		
		final int currentChildCount = getChildCount();
		final int newDataSize = adapter.getCount();
		
		if(currentChildCount > newDataSize) {
			int diff = currentChildCount - newDataSize;
			for(int i = 0; i < diff; i++) {
				// Each pass removes the current last tab and its state entry under the same index,
				// so 5 tabs and 3 pages removes index 4 and then index 3.
				final int lastChildIndex = getChildCount() - 1;
				removeViewAt(lastChildIndex);
				tabStates.remove(lastChildIndex);
			}
		} else if(currentChildCount < newDataSize) {
			int diff = newDataSize - currentChildCount;
			for(int i = 0; i < diff; i++) {
				addView(createTabView(), createTabLayoutParams());
			}
		}
		
		// reattach the click listeners and binds
		final int finalCount = getChildCount();
		// A single tab hides the row. Zero tabs takes the else branch and leaves an empty row
		// visible.
		if(finalCount == 1) {
			setVisibility(GONE);
		} else {
			for(int i = 0; i < finalCount; i++) {
				View view = getChildAt(i);
				
				// only rebind a tab whose page state changed
				Object newState = adapter.getPageState(i);
				Object lastState = tabStates.get(i);
				// Newly added tabs have no stored state, so they are always bound. A null page
				// state is stored as null and is therefore rebound on every refresh.
				if(lastState == null || !lastState.equals(newState)) {
					bindTab(adapter, view, i, currentPosition == i);
					tabStates.put(i, newState);
				}
				
				view.setOnClickListener(tabClickListener);
			}
			
			setVisibility(VISIBLE);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// find the ViewPager
		ViewParent parent = getParent();
		// The walk stops at the first parent that is not a View, such as the view root.
		while(parent instanceof View) {
			if(parent instanceof ViewPager) {
				pager = (ViewPager) parent;
				break;
			}
			parent = parent.getParent();
		}
		if(pager == null) {
			throw new IllegalStateException("PagerBookmarkView is designed to be a descendant of a ViewPager");
		}
		
		pager.addOnAdapterChangeListener(this);
		pager.addOnPageChangeListener(this);
		
		// Passes null as the previous adapter because no observer from this view is registered
		// yet.
		onAdapterChanged(pager, null, pager.getAdapter());
		onPageSelected(pager.getCurrentItem());
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(pager != null) {
			pager.removeOnAdapterChangeListener(this);
			pager.removeOnPageChangeListener(this);
		}
		
		// unregister the observer; it is registered again on attach
		if(adapter != null) {
			// The adapter reference is kept, and the next attach registers the observer again
			// through onAdapterChanged.
			adapter.unregisterDataSetObserver(dataObserver);
		}
	}

	@Override
	public void setOrientation(int orientation) {
		super.setOrientation(orientation);
		
		// The throw comes after super, so the vertical orientation is already applied when the
		// exception is raised.
		if(orientation == VERTICAL) {
			throw new IllegalStateException("PagerBookmarkView is designed to be a horizontal LinearLayout");
		}
	}
}
