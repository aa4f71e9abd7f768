/*
 * Tracks which accounts of the selected perspective are syncing for the AttachmentContract2
 * authority, and tells a Handler whether any are still in progress. refresh adds the perspective's
 * accounts for which a sync was requested and starts a sync status listener. Each status change
 * prunes accounts that were seen active and have since stopped, then sends message 0 while some
 * remain, or 1 once none do. The list is guarded by lock because the listener and the public
 * methods share it. saveState and the constructor carry the list across recreation.
 */
package filing;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;

import app.attachment3.AccountUtilities;
import app.hubitem.PerspectiveLookup;

import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.SelectionState;

import java.util.ArrayList;
import java.util.List;

import provider.AccountContract;
import provider.AccountUris;
import provider.AttachmentContract2;

public class SyncAccountTracker {

    private SelectionState selection;
    private PerspectiveLookup store;

    private final List<SyncAccount> accounts = new ArrayList<SyncAccount>();
    private Object observerHandle;
    private final Object lock = new Object();
    private Handler handler;

    /**
     * Prunes and notifies under lock, the same monitor the public methods use, because the
     * listener shares the accounts list with them.
     */
    private SyncStatusObserver statusObserver = new SyncStatusObserver() {
        @Override
        public void onStatusChanged(int which) {
            synchronized (lock) {
                pruneAccounts();
                notifyHandler();
            }
        }
    };

    public SyncAccountTracker(final SelectionState selection,
                              final PerspectiveLookup store,
                              final Bundle savedInstanceState) {
        this.selection = selection;
        this.store = store;
        if (savedInstanceState != null) {
            // A missing count reads as 0, which restores nothing and leaves observing off.
            final int count = savedInstanceState.getInt("syncAccCount", 0);
            for (int i = 0; i < count; i++) {
                final String name = savedInstanceState.getString("syncAccName" + i);
                final String type = savedInstanceState.getString("syncAccType" + i);
                SyncAccount tracker = new SyncAccount(name, type);
                // these must be active sync accounts to be in this list
                tracker.active = true;
                accounts.add(tracker);
            }
            // Observing resumes only when there is something to watch.
            if (count > 0) {
                startObserving();
            }
        }
    }

    /**
     * Notify the handler - you should call after calling pruneAccounts
     */
    private void notifyHandler() {
        if (handler == null) {
            return;
        }
        // Message 0 means a tracked account remains, and 1 means the list is empty.
        if (accounts.size() > 0) {
            handler.sendEmptyMessage(0);
        } else {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Scans every account row and adds those whose id is in the perspective's list and for which
     * requestSyncIfNeeded returns true. The parameter shadows the field, so this.accounts is the
     * tracked list. New entries start inactive, so pruning keeps them until their sync is first
     * seen active.
     */
    private void loadAccounts(final Context context, final List<Long> accounts, boolean restart) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI),
                AccountContract.AccountColumns.PROJECTION, null, null, null);
        try {
            if ((c != null) && c.moveToFirst()) {
                do {
                    final long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
                    if (accounts.contains(id)) {
                        final String name = c.getString(c.getColumnIndex("name"));
                        final String type = c.getString(c.getColumnIndex("type"));
                        final SyncAccount syncAcc = new SyncAccount(name, type);
                        if (AccountUtilities.requestSyncIfNeeded(context, c, syncAcc.account,true, restart)) {
                            // SyncAccount equality compares only the Account, so an account
                            // already tracked is not added twice, whatever its active flag.
                            if (!this.accounts.contains(syncAcc)) {
                                this.accounts.add(syncAcc);
                            }
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Prune our list of sync accounts to remove any inactive accounts and any that were previously
     * active but are no longer active.
     */
    private void pruneAccounts() {
        // The index advances only when nothing is removed, so the element shifted into slot i is
        // checked next. Example: [A syncing now, B seen active earlier but stopped, C never
        // active] leaves [A, C].
        for (int i=0; i < accounts.size(); ) {
            final SyncAccount syncAccount = accounts.get(i);
            if (ContentResolver.isSyncActive(syncAccount.account, AttachmentContract2.AUTHORITY)) {
                syncAccount.active = true;
                i++;
            } else {
                if (syncAccount.active) {
                    // this account was active, then it wasn't - remove and stop the observer if we go to 0 accounts.
                    accounts.remove(i);
                } else {
                    // this account is inactive - don't remove it; we might get another status callback
                    i++;
                }
            }
        }

        if (accounts.size() == 0) {
            // stopObserving takes lock again, which Java monitors allow on the same thread, and it
            // clears the already empty list.
            stopObserving();
        }
    }

    public void startObserving() {
        // The stored handle stops the listener from being added twice.
        if (observerHandle != null) {
            return;
        }
        observerHandle = ContentResolver.addStatusChangeListener(ContentResolver
                .SYNC_OBSERVER_TYPE_ACTIVE, statusObserver);
    }

    public void stopObserving() {
        synchronized (lock) {
            if (observerHandle != null) {
                ContentResolver.removeStatusChangeListener(observerHandle);
                observerHandle = null;
            }
            // Stopping also forgets every tracked account.
            accounts.clear();
        }
    }

    public void refresh(Context context, boolean restart) {
        // The perspective is looked up before taking the lock. Observing starts before accounts
        // are loaded, and a missing perspective loads nothing.
        long currentPerspectiveId = selection.getSelectedPerspectiveId();
        Perspective currentPerspective = store.findPerspective(currentPerspectiveId);
        synchronized (lock) {
            startObserving();
            if (currentPerspective != null) {
                loadAccounts(context, currentPerspective.getAccountIds(), restart);
            }
        }
    }

    public void saveState(Bundle outState) {
        synchronized (lock) {
            // An empty list writes no keys at all, which the constructor reads back as a count of
            // 0.
            if (accounts.size() == 0) {
                return; // save space
            }
            // Keys are indexed; for example, syncAccName0 and syncAccType0 hold the first account.
            outState.putInt("syncAccCount", accounts.size());
            for (int i = 0; i < accounts.size(); i++) {
                SyncAccount tracker = accounts.get(i);
                outState.putString("syncAccName" + i, tracker.account.name);
                outState.putString("syncAccType" + i, tracker.account.type);
            }
        }
    }


    public void setHandler(Handler handler) {
        synchronized (lock)  {
            this.handler = handler;
            // A new handler is told the current state at once after a prune, while a null handler
            // stops notifications.
            if (handler != null) {
                pruneAccounts(); // in case there were multiple events to process.
                notifyHandler();
            }
        }
    }

    /**
     * Wraps an Account with a flag recording whether its sync has been seen active; equality and
     * hash use the Account alone.
     */
    private static final class SyncAccount {

        public final Account account;
        public boolean active = false;

        public SyncAccount(final String name, final String type) {
            this.account = new Account(name, type);
        }


        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SyncAccount)) {
                return false;
            }

            SyncAccount other = (SyncAccount) o;
            return account.equals(other.account);
        }

        @Override
        public int hashCode() {
            return account.hashCode();
        }
    }
}
