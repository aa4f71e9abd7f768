package app.hubitem;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.CustomPerspective;
import com.garrobex.hub.perspective.FolderPerspective;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.settings.SettingsPreferences;

import app.account.Account2;
import app.account.AccountFilter;
import app.account.AccountIdFilter;
import app.account.AccountRepository;
import app.account.FilteredAccountCollection;
import app.bootstrap.AccountGroupSorter;
import app.bootstrap.ResourceUtils;
import app.filter.MessageIdFilter;
import app.filter.UnifiedPackageFilter;
import app.folders.query.AccountFolderSource;
import app.folders.query.EmptyFolderSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates perspectives that are not derived from perspective sets
 */
public class PerspectiveFactory {

    /** Generates unique ids for the generated perspectives */
	private static final AtomicLong idGenerator = new AtomicLong(0);
    /** Repository of accounts */
	private AccountRepository accountRepository;
    /**
     * Used for sort groups and for filtering account collections.
     */
    private SettingsPreferences preferences;
    /** Application context */
    private Context context;

    /**
     * Constructor sets up the Factory with the resources it requires.
     * @param context of the application
     * @param accountRepository List of all accounts setup
     * @param preferences wrapper for application preferences
     */
	public PerspectiveFactory(Context context,
                              SettingsPreferences preferences,
                              AccountRepository accountRepository) {
        this.context = context;
        this.preferences = preferences;
        this.accountRepository = accountRepository;
    }

    /**
     * Returns a perspective with the expected filters for an account
     * @param account to be configured
     * @return new perspective
     */
	public AbstractPerspective createForMessage(Account2 account) {
        String accountName = account.getName();
        final String packageName = account.getPackageName();
        // The id is looked up by package and account name and passed on as returned.
        int iconResId = ResourceUtils.getResourceId(context,
                                                    packageName,
                                                    accountName);
        // Single-account perspective: both the id filter and the folder source cover only this
        // account.
        List<Account2> accounts = Collections.singletonList(account);
        // Ids come from a static counter shared by all factories, so every perspective built in
        // the process gets a distinct id.
        return new AccountPerspective(idGenerator.getAndIncrement(), account.getDisplayName(),
                account.getPackageName(),
                AccountGroupSorter.getSortGroup(preferences, account.getRecordId(),
                        account.getType()),
                iconResId,
                new AccountIdFilter(accounts),
                new AccountFolderSource(account),
                new SparseBooleanArray(),
                null, account, preferences);
    }

    /**
     * Returns an abstract perspective which matches the perspective details
     * @param memento to generate a perspective from
     * @return perspective which matches the memento
     */
	public AbstractPerspective restore(PerspectiveMemento memento) {

        // Only ids that still match a repository account become accounts here. The raw memento ids
        // are still passed to the filter below.
        Collection<Account2> accounts = accountRepository.getMatching(new MessageIdFilter(memento.accountIds()));
        // When the memento stores no selection, every matched account counts as selected.
        Collection<Account2> selectedAccounts =
                memento.selectedAccountIds()!=null ?
                accountRepository.getMatching(new MessageIdFilter(memento.selectedAccountIds())) :
                accounts;

        // A restored perspective gets a fresh id, not one carried by the memento.
        CustomPerspective custom = new CustomPerspective(idGenerator.getAndIncrement(),
                                                         memento.name(),
                                                         "com.garrobex.hub",
                                                         AccountGroupSorter.getCustomGroupId(),
                                                         R.drawable.ic_view_white,
                                                         new AccountIdFilter(accounts,
                                                                             selectedAccounts,
                                                         memento.accountIds()), new EmptyFolderSource(),
                                                         memento.filters(),
                                                         memento.searchTerm(),
                                                         memento.senders());
        // Category filters are applied after construction; the constructor does not take them.
        custom.setCategoryFilters(memento.getCategoryFilters());
        return custom;
    }

    /**
     * Returns a perspective that doesn't filter for accounts.
     * @return perspective filtering for all accounts.
     */
	public AbstractPerspective createHubPerspective() {
		String appName = context.getResources().getString(R.string.blackberry_hub);
        // The hub perspective starts with an empty account list in its collection.
        ArrayList<Account2> accounts = new ArrayList<Account2>();
        return new FolderPerspective(idGenerator.getAndIncrement(), appName, 
				"com.garrobex.hub",
                AccountGroupSorter.getHubViewGroupId(),
                R.drawable.ic_hub_white,
                new FilteredAccountCollection(accounts, preferences),
                new EmptyFolderSource(), 
                new SparseBooleanArray(),
                null);
    }



    /**
     * Returns the priority hub perspective configured so it will show all the
     * Priority Packages
     * @return the priority hub perspective
     */
    @SuppressWarnings("unused")
	public AbstractPerspective createPriorityPerspective() {
        String appName = context.getResources().getString(R.string.priority_hub);
        // Only accounts accepted by UnifiedPackageFilter are included.
        Collection<Account2> accounts = accountRepository.getMatching(new UnifiedPackageFilter());
        // Fully qualified to pick this package's FolderPerspective. It stays hidden until
        // updateEnabled(true) is called.
        return new app.hubitem.FolderPerspective(idGenerator.getAndIncrement(), appName,
                "com.garrobex.hub",
                AccountGroupSorter.getPriorityHubGroupId(),
                R.drawable.ic_priority_hub_white,
                new AccountFilter(accounts, preferences),
                new EmptyFolderSource(),
                new SparseBooleanArray(),
                null);
    }
}
