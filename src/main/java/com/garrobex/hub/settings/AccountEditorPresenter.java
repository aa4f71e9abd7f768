/*
 * Keeps the set of account ids ticked in the account editor and draws that set onto the view. The
 * view reports checkbox changes through onAccountChecked, which updates the shared selectedIds
 * list and forwards each change to the SelectionListener. setSelectedIds replaces the list and
 * redraws every account from the repository. The two getters read the list back, keeping only ids
 * of accounts the repository currently holds: either all of them, or only those that pass the
 * status test.
 */
package com.garrobex.hub.settings;

import app.account.Account2;
import app.account.AccountRepository;
import app.util.AbstractPredicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class AccountEditorPresenter {

    interface SelectionListener {
        void onHubToggled(long id, Boolean isChecked);
    }

    private AccountEditorView view;
    private AccountRepository accountRepository;
    private SettingsPreferences settings;
    private SelectionListener listener;

    /**
     * Ids in the order they were first ticked. onAccountChecked keeps one entry per id, but
     * setSelectedIds copies its input as given, duplicates included.
     */
    private ArrayList<Long> selectedIds;

    public AccountEditorPresenter(AccountEditorView view, AccountRepository accountRepository,
                                  SettingsPreferences settings, SelectionListener listener) {
        this.view = view;
        // The view receives this presenter before the repository and list are assigned, so it must
        // not call back into the presenter from setPresenter.
        view.setPresenter(this);
        this.accountRepository = accountRepository;
        this.settings = settings;
        this.selectedIds = new ArrayList<>();
        this.listener = listener;
    }



    private Collection<Account2> getFilterableAccounts() {
        AbstractPredicate<Account2> accountTest = new AbstractPredicate<Account2>() {
            @Override
            public boolean test(Account2 account) {
                // Status 32 is the state AccountCollection keeps out of its listed accounts.
                return account.getStatus() != 32;
            }
        };

        return accountRepository.getMatching(accountTest);
    }

    private Collection<Account2> getAllAccounts() {
        AbstractPredicate<Account2> accountTest = new AbstractPredicate<Account2>() {
            @Override
            public boolean test(Account2 account) {
                return true;
            }
        };

        return accountRepository.getMatching(accountTest);
    }

    public void onAccountChecked(Object tag, boolean isChecked) {

        if (tag instanceof Long) {
            long accountId = (long)tag;

            if (isChecked) {
                if (!selectedIds.contains(accountId)) {
                    selectedIds.add(accountId);
                }
            } else {
                // A primitive long cannot widen to int, so this boxes the id and calls
                // remove(Object), deleting it by value rather than by index.
                selectedIds.remove(accountId);
            }

            // Fires even when nothing changed. For example, ticking id 7 twice keeps one entry but
            // notifies twice.
            listener.onHubToggled(accountId, isChecked);
        }
    }

    /**
     * Example: selectedIds holds [5, 9] and the repository lists account 9 with status 32, then 5,
     * then 7. This returns [5], while getAllSelectedAccountIds returns [9, 5]. Selected ids no
     * longer in the repository are dropped.
     */
    List<Long> getSelectedAccountIds() {
        List<Long> accountIds = new ArrayList<>();

        for (Account2 account : this.getFilterableAccounts()) {
            if (selectedIds.contains(account.getRecordId())) {
                accountIds.add(account.getRecordId());
            }
        }

        return accountIds;
    }

    List<Long> getAllSelectedAccountIds() {
        List<Long> accountIds = new ArrayList<>();

        for (Account2 account : this.getAllAccounts()) {
            if (selectedIds.contains(account.getRecordId())) {
                accountIds.add(account.getRecordId());
            }
        }

        return accountIds;
    }

    public void setSelectedIds(List<Long> accountIds) {
        selectedIds.clear();
        selectedIds.addAll(accountIds);
        this.view.clear();
        Iterator<Account2> iterator = this.getAllAccounts().iterator();

        while (iterator.hasNext()) {
            Account2 account = iterator.next();
            boolean isSelected = selectedIds.contains(account.getRecordId());
            // The last flag tells whether this is the last account shown
            view.showAccount(account, isSelected, !iterator.hasNext());
        }
    }
}
