package com.garrobex.hub.ui.rules;

import java.util.HashMap;

/**
 * One entry of the rule editor's account spinner: the account's values (null for "all accounts")
 * and the label the spinner shows.
 */
class AccountSpinnerItem {
    final HashMap<String, Object> accountMap;
    private final String label;

    AccountSpinnerItem(HashMap<String, Object> accountMap, String label) {
        this.accountMap = accountMap;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
