/*
 * Loads an account row for composing, then fills the sender name, quick response link and
 * signature fields from a separate UI account query. loadById builds the value from the first row
 * at the account content URI. It returns null when the query gives no cursor or no row.
 * loadSignatures must run on a loaded value because it uses the inherited id to address the UI
 * account row.
 */
package com.garrobex.emailviews.ui.compose;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import provider.AccountContract;
import com.garrobex.message.service.AccountValue;

public class ComposeAccountValue extends AccountValue {

    /**
     * The account id is appended to this base to address one row.
     */
    private static final Uri UI_ACCOUNT_URI = Uri.parse("content://com.garrobex.emailservices.provider/uiaccount/");

    private static final String[] PROJECTION = new String[] {
            "senderName",
            "quickResponseUri",
            "signature",
            "hardware_signature",
            "carrier_signature"
    };

    public String senderName;
    public String quickResponseUri;
    public String signature;
    public int hardwareSignature;
    public int carrierSignature;

    public ComposeAccountValue(final Cursor c) {
        super(c);
    }

    public static ComposeAccountValue loadById(final Context context, final long id) {
        ComposeAccountValue value = null;
        Uri uri = ContentUris.withAppendedId(AccountContract.AccountColumns.CONTENT_URI, id);
        // The cursor is closed in the finally block whether or not a row was read.
        Cursor c = context.getContentResolver().query(uri,
                AccountContract.AccountColumns.PROJECTION, null, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                value = new ComposeAccountValue(c);
                }
            } finally {
                c.close();
            }
        }

        return value;
    }

    /**
     * Loads additional data required for composing messages not included in UIAccount by default.
     */
    public void loadSignatures(final Context context) {
        // Uses the inherited id field to select the row.
        Uri uri = ContentUris.withAppendedId(UI_ACCOUNT_URI, id);
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, PROJECTION, null, null, null);
            if (c != null) {
                // When no row is returned, every field keeps its previous value, so on a fresh
                // instance senderName and the other strings stay null and the ints stay 0.
                if (c.moveToFirst()) {
                    senderName = c.getString(c.getColumnIndex("senderName"));
                    quickResponseUri = c.getString(c.getColumnIndex("quickResponseUri"));
                    signature = c.getString(c.getColumnIndex("signature"));
                    // The two signature columns are read as ints rather than strings.
                    hardwareSignature = c.getInt(c.getColumnIndex("hardware_signature"));
                    carrierSignature = c.getInt(c.getColumnIndex("carrier_signature"));
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
