/*
 * Accepts accounts whose package name is in a static set, filled once at class load with one
 * package name; matching is exact and case-sensitive.
 */
package app.filter;

import java.util.HashSet;

import app.account.Account2;
import app.util.AbstractPredicate;

public class UnifiedPackageFilter extends AbstractPredicate<Account2> {
    private static final HashSet<String> unifiedPackages = new HashSet<String>();

    static {
        unifiedPackages.add("com.garrobex.email.unified");
    }

    @Override
    public boolean test(Account2 account) {
        return unifiedPackages.contains(account.getPackageName());
    }

}
