package app.attributes;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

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

    /**
     * The device owner's name (the profile contact's display name), or null when there is none or
     * it may not be read.
     */
    public String getOwnerName() {
        try (Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
