/*
 * Stand-in for the companion's account settings screen, which the app's Settings > Accounts opens
 * for a tapped account (AccountPreference: android.intent.action.EDIT on
 * content://ui.email.garrobex.com/settings?ACCOUNT_ID=N, started in the account's profile through
 * ProfileManager; the app names only the action and the data, so the class name is the stand-in's
 * own). It shows the account the URI names, read from the account store: its name and address.
 */
package stubs.companion;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import provider.AccountContract;

public class AccountSettingsActivity extends Activity {
    static final String NAME = "com.garrobex.email.settings.AccountSettingsActivity";
    static final String AUTHORITY = "ui.email.garrobex.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getData().getQueryParameter("ACCOUNT_ID");
        try (Cursor c = getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                new String[]{"display_name", "email_address"}, "_id = ?", new String[]{String.valueOf(id)}, null)) {
            if (c == null || !c.moveToFirst()) {
                finish();
                return;
            }
            TextView text = new TextView(this);
            text.setText("Account settings: " + c.getString(0) + " <" + c.getString(1) + ">");
            setContentView(text);
        }
    }
}
