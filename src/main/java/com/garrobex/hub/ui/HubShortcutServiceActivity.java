package com.garrobex.hub.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import app.bootstrap.PermissionUtils;

/**
 * Forwards an account shortcut to HubPreLaunchActivity as an account view launch.
 */
@Deprecated
public class HubShortcutServiceActivity extends Activity {

    private long accountId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (!PermissionUtils.ensurePermissions(this)) {
            finish();
        } else {

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                accountId = extras.getLong("account_id", 0L);
            }

            String uxPackageName = getApplicationContext().getPackageName();
            Intent intent = new Intent();
            intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
            intent.putExtra("account_id", accountId);
            intent.setComponent(new ComponentName(uxPackageName, "com.garrobex.hub.ui.HubPreLaunchActivity"));
            // HubPreLaunchActivity is an activity: a service start of it finds nothing to run.
            startActivity(intent);
            finish();
        }
    }
}
