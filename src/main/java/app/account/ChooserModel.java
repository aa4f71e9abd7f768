package app.account;

/**
 * Capability tests Account2 delegates to. The bits are the ones the hub's own account queries
 * select with: 0x40000000 (AccountCache, WidgetUtils) and, for accounts listed for choosing,
 * 0x80000000 as well (SearchablesQueryLoader).
 */
final class ChooserModel {

    private ChooserModel() {
    }

    static boolean isUnifiedCapable(Account2 account) {
        return (account.getCapabilities() & 1073741824L) == 1073741824L;
    }

    static boolean isUnifiedDisplayed(Account2 account) {
        return (account.getCapabilities() & 3221225472L) == 3221225472L;
    }
}
