/*
 * Drives a conversation ViewPager from a single loader with id 0. Each newly selected page
 * restarts the loader with that page's entity URI. Each finished load swaps the cursor into the
 * adapter, finds the entity's new position and tells the registered PagerCallbacks. If a load
 * comes back empty or no longer contains the entity, the adapter is cleared and the activity
 * finishes. Dragging disables the callbacks' menus, and selecting a page dismisses their action
 * mode. startLoader must run before any load, since onCreateLoader builds every loader from the
 * stored query.
 */
package app.conversation2;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.message.service.ConversationValue;

import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Preconditions;
import app.log.Logger;

public class ConversationPagerController implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
	private static final String TAG = "ConvPagerController";

	private final Activity activity;
	private final ConversationPagerAdapter source;

	private final List<PagerCallback> callbacks;
	/**
	 * Set by startLoader and reused for every later restartLoader; only the entity URI changes
	 * between loads.
	 */
	private ContentQuery query;

	/**
	 * Last selected page. It starts at 0, so selecting page 0 first counts as no change.
	 */
	private int position;
	/**
	 * True when the latest selection moved to a different page; reset at the start of each drag.
	 */
	private boolean pageChanged;

	public ConversationPagerController(final Activity activity, final ConversationPagerAdapter source) {
		// Members
		this.callbacks = new ArrayList<>();
		this.query = null;
		this.position = 0;
		this.pageChanged = false;

		// Constructor arguments
		Preconditions.checkNotNull(activity);
		Preconditions.checkNotNull(source);
		this.activity = activity;
		this.source = source;
	}

	/**
	 * A conversation without an entity URI stores null, which onCreateLoader passes on to the
	 * loader as null.
	 */
	private Bundle createArgs(final ConversationValue value) {
		Bundle args = new Bundle();
		args.putString("entity_uri", value.entityUri == null ? null : value.entityUri.toString());

		return args;
	}

	private void notifyPagerItemChanged(final int position) {
		Logger.debug(TAG, "notifyCurrentPagerItemChanged(): for %d callbacks", callbacks.size());

		for (final PagerCallback callback : callbacks) {
			callback.onPagerItemChanged(position);
		}
	}

	private void notifyDismissActionMode() {
		Logger.debug(TAG, "notifyDismissActionMode(): for %d callbacks", callbacks.size());

		for (final PagerCallback callback : callbacks) {
			callback.onDismissActionMode();
		}
	}

	private void notifySetMenuEnabled(final boolean enabled) {
		Logger.debug(TAG, "notifySetMenuEnabled(): %s for %d callacks", (enabled ? "enabled" : "not enabled"), callbacks.size());

		for (final PagerCallback callback : callbacks) {
			callback.setMenuEnabled(enabled);
		}
	}

	/**
	 * Drops the cursor from the adapter and refreshes it before finishing, and skips finish() when
	 * the activity is already finishing or destroyed.
	 */
	private void finishActivity() {
		source.swapCursor(null);
		source.notifyDataSetChanged();

		if (!activity.isFinishing() && !activity.isDestroyed()) {
			activity.finish();
		}
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		Logger.verbose(TAG, "onPageScrolled(): position=%d, positionOffset=%s, positionOffsetPixels=%d", position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE: {
				Logger.verbose(TAG, "onPageScrollStateChanged: idle");

				// After a drag that changed the page, the menu stays disabled here; it is
				// re-enabled only when the user settles back on the same page.
				if (!pageChanged) {
					notifySetMenuEnabled(true);
				}
				break;
			}
			case ViewPager.SCROLL_STATE_DRAGGING: {
				Logger.verbose(TAG, "onPageScrollStateChanged: dragging");

				pageChanged = false;
				notifySetMenuEnabled(false);
				break;
			}
			case ViewPager.SCROLL_STATE_SETTLING: {
				break;
			}
		}
	}

	@Override
	public void onPageSelected(final int position) {
		Logger.debug(TAG, "onPageSelected(): position is %d", position);

		pageChanged = (this.position != position);
		this.position = position;

		// Only start a new loader if the page really changed.
		if (pageChanged) {
			// restartLoader with id 0 discards the old loader, so a new ConversationCursorLoader
			// is built with this page's entity URI. A page with no conversation keeps the current
			// loader.
			final ConversationValue value = source.getConversation(position);

			if (value != null) {
				final Bundle args = createArgs(value);
				activity.getLoaderManager().restartLoader(0, args, this);
			}
		}

		// Runs on every selection, including a reselected page.
		notifyDismissActionMode();
	}

	public int getPosition() {
		Logger.debug(TAG, "getPosition(): position is %d", position);

		return position;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// A null or closed cursor counts as empty.
		final int count = (data == null || data.isClosed() ? 0 : data.getCount());
		Logger.debug(TAG, "onLoadFinished(): cursor has %d item(s)", count);

		if (!(loader instanceof ConversationCursorLoader) || data == null || count <= 0) {
			finishActivity();
		} else {
			final ConversationCursorLoader cursorLoader = (ConversationCursorLoader) loader;
			final String uri = cursorLoader.getEntityUri();
			// The cursor is swapped in before the lookup so getItemPosition searches the new rows.
			source.swapCursor(data);

			final int position = source.getItemPosition(uri);

			if (position == PagerAdapter.POSITION_NONE) {
				finishActivity();
			} else {
				// Ties the cursor to change notifications on the loader's normalized URI, so
				// changes there make the loader reload.
				data.setNotificationUri(cursorLoader.getContext().getContentResolver(), cursorLoader.getUri());

				// Notify the source adapter that the backing cursor has changed and
				// provide it with its new position
				source.notifyDataSetChanged();
				notifyPagerItemChanged(position);
			}
		}
	}

	/**
	 * Duplicates are allowed and are notified once per registration; unregisterCallback removes
	 * one occurrence.
	 */
	public void registerCallback(final PagerCallback callback) {
		Logger.debug(TAG, "registerCallback(): %s", callback);

		Preconditions.checkNotNull(callback);
		callbacks.add(callback);
	}

	public void startLoader(final ContentQuery query) {
		Preconditions.checkNotNull(query);
		Logger.debug(TAG, "startLoader(): %s", query.getUri());

		Bundle args = null;
		// Seeds the first load with the adapter's first conversation, if it already has one;
		// otherwise the loader gets a null entity URI.
		final ConversationValue value = source.getConversation(0);

		if (value != null) {
			args = createArgs(value);
		}

		this.query = query;
		// initLoader reuses an existing loader with id 0 and ignores args, so a changed query only
		// takes effect on the next page change.
		activity.getLoaderManager().initLoader(0, args, this);
	}

	public void unregisterCallback(final PagerCallback callback) {
		Preconditions.checkNotNull(callback);
		Logger.debug(TAG, "unregisterCallback(): %s", callback);

		callbacks.remove(callback);
	}

	/*************************************************************************
	 ** LoaderManager.LoaderCallbacks
	 *************************************************************************/

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Only id 0 is used by this controller.
		if (id != 0) {
			return null;
		}

		if (args != null) {
			final String uri = args.getString("entity_uri", null);
			return new ConversationCursorLoader(activity, query, uri);
		}

		return new ConversationCursorLoader(activity, query, null);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Releases the adapter's reference to the cursor the loader is about to close.
		source.swapCursor(null);
	}

	/*************************************************************************
	 ** PagerCallback
	 *************************************************************************/

	public interface PagerCallback {
		void onPagerItemChanged(int position);

		void onDismissActionMode();

		void setMenuEnabled(boolean enabled);
	}
}
