/*
 * Stand-in for the companion's account setup screen for a delegate or shared mailbox, which the
 * app's delegate dialog starts with com.garrobex.email.CREATE_ACCOUNT (AccountIntents
 * .launchCreateAccount: ACCOUNT_ID_INTERNAL, the account whose access opens the mailbox, and
 * ACCOUNT_NAME, its address; the app names only the action, so the class name is the stand-in's own).
 * It shows the address and that account; Add keeps the mailbox as an account of the store, of that
 * account's type, package, profile and capabilities (less the one to hold delegate mailboxes, bit
 * 48), with its delegate attribute (pim_type "delegate", which AccountUtilities.isDelegateAccount
 * reads) naming that account.
 */
package stubs.companion;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import provider.AccountContract;

public class AccountSetupActivity extends Activity {
    static final String NAME = "com.garrobex.email.setup.AccountSetupActivity";
    static final String ACTION = "com.garrobex.email.CREATE_ACCOUNT";
    private static final long HOLDS_DELEGATES = 0x1000000000000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long owner = getIntent().getLongExtra("ACCOUNT_ID_INTERNAL", -1L);
        String address = getIntent().getStringExtra("ACCOUNT_NAME");
        ContentValues mailbox = new ContentValues();
        try (Cursor c = getContentResolver().query(AccountContract.AccountColumns.CONTENT_URI,
                new String[]{"display_name", "type", "package_name", "profile_id", "capabilities"}, "_id = ?",
                new String[]{Long.toString(owner)}, null)) {
            if (c == null || !c.moveToFirst()) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            mailbox.put("type", c.getString(1));
            mailbox.put("package_name", c.getString(2));
            mailbox.put("profile_id", c.getLong(3));
            mailbox.put("capabilities", c.getLong(4) & ~HOLDS_DELEGATES);
            LinearLayout screen = new LinearLayout(this);
            screen.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(this);
            text.setText("Shared mailbox " + address + " through " + c.getString(0));
            screen.addView(text);
            Button add = new Button(this);
            add.setText("Add");
            add.setOnClickListener(v -> add(owner, address, mailbox));
            screen.addView(add);
            setContentView(screen);
        }
    }

    private void add(long owner, String address, ContentValues mailbox) {
        mailbox.put("display_name", address);
        mailbox.put("name", address);
        mailbox.put("email_address", address);
        mailbox.put("status", 0);
        Uri added = getContentResolver().insert(AccountContract.AccountColumns.CONTENT_URI, mailbox);
        ContentValues delegate = new ContentValues();
        delegate.put("account_key", ContentUris.parseId(added));
        delegate.put("pim_type", "delegate");
        delegate.put("name", "owner_account");
        delegate.put("value", owner);
        getContentResolver().insert(AccountContract.AccountSettingsUris.CONTENT_URI, delegate);
        setResult(RESULT_OK);
        finish();
    }
}
