package app.attributes;

import android.content.Context;

import com.garrobex.message.service.AccountAttributeValue;

import java.util.HashMap;

/**
 * Reads an account's attributes of one pim type from the account provider, keyed by name.
 */
public final class AccountAttributeStore {
    private final Context context;

    private AccountAttributeStore(Context context) {
        this.context = context;
    }

    public static AccountAttributeStore getInstance(Context context) {
        return new AccountAttributeStore(context.getApplicationContext());
    }

    public HashMap<String, AccountAttributeValue> getAttributes(String pimType, long accountId) {
        HashMap<String, AccountAttributeValue> attributes = new HashMap<>();
        for (AccountAttributeValue value : AccountAttributeValue.listForAccount(context, accountId, pimType)) {
            attributes.put(value.name, value);
        }
        return attributes;
    }
}
