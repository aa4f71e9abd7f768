package app.account;

import app.filter.UnifiedPackageFilter;
import app.util.Predicate;

import com.garrobex.hub.settings.SettingsPreferences;

import java.util.Collection;

/**
 * Filters a collection of accounts.
 */
public class AccountFilter extends FilteredAccountCollection {
    /**
     * The criteria by which accounts will be filtered.
     */
    private Predicate<Account2> criteria;

    /**
     * Constructor.
     *
     * @param accounts The original accounts to filter.
     */
    public AccountFilter(Collection<Account2> accounts, SettingsPreferences mPref) {
        super(accounts, mPref);
        // The criteria is fixed at construction; every account is tested against a
        // UnifiedPackageFilter.
        criteria = new UnifiedPackageFilter();
    }

    @Override
    public boolean acceptsAccount(Account2 account) {
        return criteria.test(account);
    }
}
