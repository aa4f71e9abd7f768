/*
 * Base for loader callbacks that read accounts from the account content URI with the full
 * projection and pass them to registered listeners. Subclasses supply the selection, its arguments
 * and the sort order through createQuery, which onCreateLoader calls each time a loader is
 * created. When a load finishes, each row is mapped to an Account2 and every listener receives the
 * list in cursor order.
 */
package app.account;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import app.query.CursorMapper;
import com.garrobex.common.content.query.ContentQuery;
import provider.AccountContract;
import provider.AccountUris;

import java.util.ArrayList;
import java.util.List;

/**
 * Utilities for handling loading accounts.
 * 
 */
public abstract class AccountLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	private final CursorMapper<Account2> accountFactory = Account2.CONVERTER;
	private final List<AccountListener> listeners = new ArrayList<AccountListener>();
	protected Context context;

	/**
	 * Construct an account loader
	 */
	public AccountLoader(Context context) {
		this.context = context;
	}

	/**
	 * Notify the listeners of the loaded accounts
	 */
	private void notifyListeners(List<Account2> accounts) {
		for(AccountListener listener : listeners) {
			listener.onAccountsLoaded(accounts);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null result notifies no listener. An empty result notifies listeners with an empty list.
		if (cursor != null && cursor.getCount() > 0) {
			// The do-while maps the current row before advancing, so the cursor must start on its
			// first row.
			cursor.moveToFirst();
			List<Account2> accounts = new ArrayList<Account2>(cursor.getCount());
			do {
				Account2 account = accountFactory.map(cursor, context);
				accounts.add(account);
			} while (cursor.moveToNext());
			notifyListeners(accounts);
		} else if (cursor != null) {
			notifyListeners(new ArrayList<Account2>());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Do nothing
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ContentQuery query = createQuery();
		return new CursorLoader(context, AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri), Account2.FULL_PROJECTION, query
			.getSelection(), query.getSelectionArgs(), query.getSortOrder());
	}

	protected abstract ContentQuery createQuery();

	public interface AccountListener {
		void onAccountsLoaded(List<Account2> accounts);
	}

	/**
	 * Listeners are kept in a plain list with no duplicate check, so a listener added twice is
	 * notified twice for each load.
	 */
	public void addListener(AccountListener listener) {
		listeners.add(listener);
  }
}
