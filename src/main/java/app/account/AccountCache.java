/*
 * Keeps an in-memory map of accounts, keyed by record id, in step with an account content query
 * and tells registered observers about each change. createLoaderArgs defines the query, and each
 * finished load is copied and handed to a background task. That task sends the first cursor
 * through onInitialLoad and compares each later cursor with the previous one via compareCursors.
 * The add and update callbacks build Account2 objects from the row, attach the folder and mime
 * type sources, and change the map while holding a lock on the map itself, which getIds,
 * getMatching and getAccount also take.
 */
package app.account;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.LongSparseArray;

import app.folders.query.FolderLookup;
import app.log.Logger;
import app.query.CursorMapper;
import app.query.CursorWatcher;
import app.query.NullableLoaderManager;
import app.util.Predicate;
import cache.mimetype.MimeTypeSource;
import com.garrobex.common.content.query.ContentQuery;
import com.google.common.collect.ImmutableList;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;
import provider.AccountContract;
import provider.AccountUris;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Cache of the accounts that we support.
 * 
 */
public class AccountCache extends CursorWatcher implements AccountRepository {

	private static final String TAG = "AccountCache";

	private final AccountObservers observers = new AccountObservers();
	/**
	 * Guarded by synchronizing on this map; keys are record ids, which the sparse array keeps in
	 * ascending order.
	 */
	private final LongSparseArray<Account2> accountsById = new LongSparseArray<Account2>();
	private final CursorMapper<Account2> accountCreator = Account2.CONVERTER;
	private final FolderLookup folderSource;
	private final MimeTypeSource mimeTypeSource;
	/**
	 * True only while onInitialLoad is adding the rows of the first cursor; read by isLoadingFull.
	 */
	private boolean loadingFull = false;
	
	public AccountCache(Context context, NullableLoaderManager loaderManager, FolderLookup folderSource, MimeTypeSource mimeTypeSource) {
		super(1, context, loaderManager, Account2.ID_PROJECTION);
		this.folderSource = folderSource;
		this.mimeTypeSource = mimeTypeSource;
	}
	
	public void addObserver(AccountCacheObserver accountObserver) {
		observers.registerObserver(accountObserver);
	}
	
	public void removeObserver(AccountCacheObserver accountObserver) {
		observers.unregisterObserver(accountObserver);
  	}

    @Override
    public ImmutableList<Long> getIds() {
        List<Long> arrayList = new ArrayList<Long>();
        synchronized (accountsById) {
            for (int i = 0; i < accountsById.size(); i++) {
                long key = accountsById.keyAt(i);
                arrayList.add(accountsById.get(key).getRecordId());
            }
        }
        return ImmutableList.copyOf(arrayList);
    }

    @Override
    public Collection<Account2> getMatching(Predicate<Account2> predicate) {
        Collection<Account2> working = new LinkedHashSet<Account2>();
        synchronized (accountsById) {
            for (int i = 0; i < accountsById.size(); i++) {
                long key = accountsById.keyAt(i);
                Account2 account = accountsById.get(key);

                if (predicate.test(account)) {
                    working.add(account);
                }
            }
        }
        return working;
    }

    @Override
    public Account2 getAccount(long accountId) {
        synchronized (accountsById) {
            return accountsById.get(accountId);
        }
    }

    @Override
    protected void onRowAdded(Cursor cursor){
        Account2 account = accountCreator.map(cursor, context);
        account.setFolderSource(folderSource);
        account.setMimeTypeSource(mimeTypeSource);
        synchronized (accountsById) {
            if (accountsById.get(account.getRecordId()) == null) {
                accountsById.put(account.getRecordId(), account);
                Logger.info(TAG, "Added account %s(%d)", account
                        .getDisplayName().hashCode(), account.getRecordId());

                AccountChangeEvent event = new AccountChangeEvent(
                        AccountChangeEvent.ChangeType.ACCOUNT_ADD, account);
                observers.notifyAdded(event);
            } else {
                Logger.warn(TAG, "Already added account %d", account.getRecordId());
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return accountsById.size() == 0;
    }

    @Override
    protected Bundle createLoaderArgs() {
        Bundle args = new Bundle();

        ContentQueryBuilder builder = new ContentQueryBuilder();

        builder.setProjection(Account2.FULL_PROJECTION).setUri(
                AccountUris.withAccountAuthority(AccountContract.AccountColumns.contentUri));

        builder.where(QueryClauses.bitsSet("capabilities", 1073741824L));

        builder.orderByAsc("_id");

        ContentQuery query = builder.build();
		Logger.debug(TAG, "Account Query: %s", query);

        args.putParcelable("query", query);

        return args;
    }

    @Override
    protected boolean onInitialLoad(int id, Cursor cursor) {
		Logger.debug(TAG, "AccountCache loadFullCursor");
		synchronized (accountsById) {
			if(cursor.getCount() > 0) {
				loadingFull = true;
				do {
					onRowAdded(cursor);
				} while (cursor.moveToNext());
				loadingFull = false;
			}
		}
		observers.notifyLoaded();
		return true;
	}
	
	/**
	 * Receives the loader and the copied cursor as params, in that order. Locking on the class
	 * object runs these tasks one at a time, so checking the stored cursor, loading or comparing,
	 * and replacing the stored cursor act as one step. A null or closed cursor is ignored; an
	 * exception is logged and leaves the stored cursor unchanged.
	 */
	class LoadAccountsTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			synchronized (LoadAccountsTask.class) {
				Loader<Cursor> loader = (Loader<Cursor>) params[0];
				Cursor newCursor = (Cursor) params[1];
				if (newCursor == null || loader == null || newCursor.isClosed()) {
					return null;
				}
				try {
					newCursor.moveToFirst();

					if (cursor == null) {
						onInitialLoad(loader.getId(), newCursor);
					}
					else {
						compareCursors(cursor, newCursor);
					}
					cursor = newCursor;
				} catch (Exception e) {
					Logger.error(TAG, "LoadAccountsIntoCacheTask %s", e.getMessage());
				}
				return null;
			}
		}
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Load a copy of the cursor into the cache in the background
		MatrixCursor copy = CursorWatcher.copyCursor(cursor);
		
		new LoadAccountsTask().execute(loader, copy);
		Logger.info(TAG, "onLoadFinished executed");
	}

    @Override
    protected void onRowRemoved(Cursor cursor) {
        Account2 accountRemoved = accountCreator.map(cursor, context);
        Logger.info(TAG, "RemoveItem received for account: %d ",
                accountRemoved.getRecordId());

        synchronized (accountsById) {
            accountsById.remove(accountRemoved.getRecordId());
        }
        Logger.info(TAG, "Removed account %s(%d)", accountRemoved
                .getDisplayName().hashCode(), accountRemoved.getRecordId());
        AccountChangeEvent event = new AccountChangeEvent(
                AccountChangeEvent.ChangeType.ACCOUNT_REMOVE, accountRemoved);
        observers.notifyRemoved(event);
    }

    @Override
    protected void onRowUpdated(Cursor cursor) {
        // If the account already exists in the hashmap update the object in the hashmap.
        Account2 accountUpdated = accountCreator.map(cursor, context);
        accountUpdated.setFolderSource(folderSource);
        accountUpdated.setMimeTypeSource(mimeTypeSource);

        AccountChangeEvent event = null;

        boolean accountChanged = false;
        synchronized (accountsById) {
            Account2 existingAccount = accountsById
                    .get(accountUpdated.getRecordId());
            Logger.info(TAG, "UpdateItem received for account: account %d ",
                    accountUpdated.getRecordId());
            if (existingAccount != null) {
                if (!existingAccount.equals(accountUpdated)
                        || existingAccount.getStatus() != accountUpdated
                                .getStatus()) {
                    accountsById.put(accountUpdated.getRecordId(),
                            accountUpdated);
                    accountChanged = true;
                } else {
                    // No significant changes.
                }
            } else {
                //In some circumstances, the cursor receives the update status change to a cache thats been deleted
                //when this is received, we want to recover by re-adding the cache
                Logger.warn(TAG, "Account %d restored to cache (cursor/cache mismatch recovery)", accountUpdated.getRecordId());
                event = new AccountChangeEvent(
                        AccountChangeEvent.ChangeType.ACCOUNT_ADD, accountUpdated);
                accountsById.put(accountUpdated.getRecordId(), accountUpdated);
                observers.notifyAdded(event);

                accountChanged = false;

            }
        }

        if (accountChanged) {
            Logger.info(TAG, "Updated account %s(%d)",
                    accountUpdated.getDisplayName().hashCode(),
                    accountUpdated.getRecordId());
            event = new AccountChangeEvent(AccountChangeEvent.ChangeType.ACCOUNT_UPDATE,
                    accountUpdated);

            observers.notifyUpdated(event);
        }
    }

	public boolean isLoadingFull() {
		return loadingFull;
	}
}
