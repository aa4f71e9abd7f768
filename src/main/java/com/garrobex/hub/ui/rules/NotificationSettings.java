package com.garrobex.hub.ui.rules;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrobex.analytics.provider.NotificationValue;
import app.provider.CustomNotificationContract;
import app.device.LogConfig;
import app.log.Logger;
import com.garrobex.hub.R;

/**
 * Edits one notification rule. With a "ruleId" extra it edits that rule, which is loaded in the
 * background. Without it, a rule named by "ruleName" is created. Save returns the value with
 * RESULT_OK, and Up returns RESULT_CANCELED.
 */
public class NotificationSettings extends AppCompatActivity {

    RuleNotificationSettingsFragment rulesFragment;
    long ruleId;
    String mName;
    public static final int MODE_CREATE = 1;
    public static final int MODE_EDIT = 2;
    int mode = MODE_CREATE;
    public static final String EXTRA_NOTIFICATION_BUNDLE = "notificationBundle";
    NotificationValue notificationValue;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            setContentView(R.layout.activity_settings);
            if (getIntent().hasExtra("ruleId")) {
                ruleId = getIntent().getLongExtra("ruleId", 0);
                mode = MODE_EDIT;
            } else {
                mode = MODE_CREATE;
            }

            mName = getIntent().getStringExtra("ruleName");

            // A fragment already in the container is reused, and nothing is loaded or attached.
            // Only a new fragment gets arguments.
            rulesFragment = (RuleNotificationSettingsFragment) getFragmentManager().findFragmentById(R.id.container);
            if (rulesFragment == null) {
                rulesFragment = new RuleNotificationSettingsFragment();
                // In edit mode an id of 0 or below neither loads nor attaches anything, so the
                // container stays empty.
                if (mode == MODE_EDIT && ruleId > 0) {
                    // Start an AsyncTask to load the notification values from the content provider
                    NotificationSettings.RuleLoadTask task = new NotificationSettings.RuleLoadTask();
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(ruleId));
                } else if (mode == MODE_CREATE) {
                    notificationValue = new NotificationValue(mName);
                    attachRulesFragment();
                }
            }

            setupToolbar(mName);
        }
    }


    private void attachRulesFragment() {
        // The fragment is added only once a value exists. In edit mode that happens after
        // RuleLoadTask finishes.
        if (notificationValue != null && rulesFragment != null) {
            Bundle args = new Bundle();
            args.putParcelable(EXTRA_NOTIFICATION_BUNDLE, notificationValue);
            rulesFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, rulesFragment)
                    .commitAllowingStateLoss();
        }
    }

    private void setupToolbar(String displayName) {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.settings_toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        final TextView titleView = (TextView) findViewById(R.id.toolbar_title_settings);

        // With a null name the action bar title is left unchanged.
        if (displayName != null) {
            ab.setTitle(null);
            titleView.setText(displayName);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analytics_menu_notification_settings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here.
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            finishWithResult(RESULT_CANCELED);
            return true;
        }
        if (id == R.id.menu_save) {
            notificationValue = rulesFragment.buildNotification(mName);
            // In create mode the built value keeps its own ruleId.
            if (mode == MODE_EDIT && ruleId > 0) {
                notificationValue.ruleId = ruleId; //This sets the update id
            }
            finishWithResult(RESULT_OK);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void finishWithResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            Intent result = new Intent();
            // Same key as EXTRA_NOTIFICATION_BUNDLE, which callers read.
            result.putExtra("notificationBundle", notificationValue);
            setResult(resultCode, result);
        } else {
            setResult(resultCode);
        }
        // setResult runs first so the result is attached before the activity finishes.
        onBackPressed();
    }


    /**
     * Task to load the notification values from the content provider
     */
    private class RuleLoadTask extends AsyncTask<String, Void, NotificationValue> {

        /**
         * Background task to query Rule ID.
         *
         * @param arguments only argument should be the ID to search for
         * @return the loaded rule, or null if it could not be loaded
         */
        @Override
        protected NotificationValue doInBackground(String... arguments) {
            return queryRule(arguments);
        }

        /**
         * Execute after background tasks are finished in order to update the UI
         *
         * @param notificationValue New Notification settings
         */
        @Override
        protected void onPostExecute(NotificationValue notificationValue) {
            onRuleLoaded(notificationValue);
        }

        /**
         * Query Rule in Rules Table to get its settings
         *
         * @param id the rule id to query for
         * @return NotificationValue if that rule id is found
         */
        public NotificationValue queryRule(String... id) {
            // Get rule using the provided rule id

            // Defines a Uri object that points to the notification rules table
            Uri dbUri;
            dbUri = CustomNotificationContract.customNotificationUri;

            //get the rule associated with this id
            NotificationValue savedRule = null;
            //Query the db for the saved rule
            Cursor rule = null;
            try {
                final ContentResolver resolver = getContentResolver();
                // The id strings fill "rule_id=?". Only the first matching row is read, and no row
                // gives null.
                rule = resolver.query(dbUri, CustomNotificationContract.columns, "rule_id=?", id, null);
                if (rule != null) {
                    if (rule.moveToNext()) {
                        savedRule = new NotificationValue(rule);
                    }
                }

                return savedRule;
            } catch (SQLiteConstraintException sqce) {
                Logger.error(LogConfig.logTag, sqce.getLocalizedMessage());
                return null;
            } finally {
                if (rule != null) {
                    rule.close();
                }
            }
        }

        protected void onRuleLoaded(NotificationValue notificationValue) {
            // A failed or empty load still shows the screen with a new value under the rule name.
            if (NotificationSettings.this.isDestroyed()) {
                return;
            }
            if (notificationValue == null) {
                // Fall back to default values when the rule could not be loaded
                NotificationSettings.this.notificationValue = new NotificationValue(mName);
            } else {
                NotificationSettings.this.notificationValue = notificationValue;
            }
            attachRulesFragment();
        }

    }
}
