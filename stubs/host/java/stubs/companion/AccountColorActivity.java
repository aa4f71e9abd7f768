/*
 * Stand-in for the companion's screen that sets an account's colour, which the app's account
 * settings open from their Colour preference (pref_account_settings.xml's intent, to which
 * AccountSettingsFragment.bindColorPreference adds the extra account_id, started in the account's
 * profile through ProfileManager; the class name is the stand-in's own). It lists a few colours;
 * the one tapped is stored on that account's row of the account store (its color column), which
 * the app's account settings show on return (refreshAccountColor), and the screen closes.
 */
package stubs.companion;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import provider.AccountContract;

public class AccountColorActivity extends Activity {
    static final String NAME = "com.garrobex.email.settings.AccountColorActivity";
    private static final String[] NAMES = {"Red", "Green", "Blue"};
    private static final int[] COLORS = {0xFFF44336, 0xFF4CAF50, 0xFF2196F3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = String.valueOf(getIntent().getLongExtra("account_id", -1));
        LinearLayout colors = new LinearLayout(this);
        colors.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < COLORS.length; i++) {
            Button button = new Button(this);
            button.setText(NAMES[i]);
            ContentValues color = new ContentValues();
            color.put("color", COLORS[i]);
            button.setOnClickListener(v -> {
                getContentResolver().update(AccountContract.AccountColumns.CONTENT_URI, color, "_id = ?", new String[]{id});
                finish();
            });
            colors.addView(button);
        }
        setContentView(colors);
    }
}
