/*
 * Screen for creating or editing the alert settings of one rule; the result is returned to the
 * caller as a NotificationValue. If a rule id extra is present, EDIT mode loads the rule's stored
 * value from the custom-notification provider on a background task. Otherwise, CREATE mode builds
 * defaults. In either case showFragment then hands the value to RuleNotificationSettingsFragment.
 * Save asks the fragment to build the value and returns it with RESULT_OK; Home returns
 * RESULT_CANCELED.
 */
package com.garrobex.hub.ui.rules;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.analytics.provider.NotificationValue;
import com.garrobex.hub.R;

import app.device.LogConfig;
import app.log.Logger;
import app.provider.CustomNotificationContract;

public class AlertSettings extends AppCompatActivity {

    /**
     * Only the presence of this extra chooses EDIT mode; its value is not checked there.
     */
    private static final String KEY_RULE_ID = "ruleId";
    private static final String KEY_NOTIFICATION_RULE_NAME = "ruleName";
    private static final String KEY_NOTIFICATION_NAME = "notificationName";
    /**
     * Used both as the fragment argument key and as the result extra key for the
     * NotificationValue.
     */
    private static final String KEY_NOTIFICATION_BUNDLE = "notificationBundle";
    private static final String KEY_MODE = "mode";

    private RuleNotificationSettingsFragment fragment;
    private long ruleId;
    private String ruleName;

    /**
     * Set to CREATE or EDIT in onCreate; COMPAT is never chosen in this class.
     */
    private NotificationSettingsMode mode = NotificationSettingsMode.CREATE;
    /**
     * Stays null until defaults are built or the load task finishes; showFragment does nothing
     * while it is null.
     */
    private NotificationValue notification;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent, no layout or toolbar is set up.
        if (getIntent() == null) {
            return;
        }
        setContentView(R.layout.notification_rule_settings);

        if (getIntent().hasExtra(KEY_RULE_ID)) {
            // If the extra is present but is 0 or negative, mode becomes EDIT but the ruleId > 0
            // check below fails. Neither branch then runs, so no fragment is shown.
            ruleId = getIntent().getLongExtra(KEY_RULE_ID, 0);
            mode = NotificationSettingsMode.EDIT;
        } else {
            mode = NotificationSettingsMode.CREATE;
        }
        ruleName = getIntent().getStringExtra(KEY_NOTIFICATION_RULE_NAME);

        // After a recreation the fragment manager has already restored the fragment, so no reload
        // and no new defaults happen.
        fragment = (RuleNotificationSettingsFragment) getFragmentManager().findFragmentById(R.id.container);
        if (null == fragment) {
            fragment = new RuleNotificationSettingsFragment();
            if (mode == NotificationSettingsMode.EDIT && ruleId > 0) {
                // The id goes as a string because it fills the "rule_id=?" selection argument.
                new RuleLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(ruleId));
            } else if (mode == NotificationSettingsMode.CREATE) {
                notification = new NotificationValue(ruleName);
                // New rules start with a white LED and the system default notification sound.
                notification.ledColor = Color.WHITE;
                notification.notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                showFragment();
            }
        }
        setupToolbar(ruleName);
    }

    private void showFragment() {
        if (notification != null && fragment != null) {
            Bundle bundle = new Bundle();
            bundle.putString(KEY_NOTIFICATION_NAME, ruleName);
            bundle.putParcelable(KEY_NOTIFICATION_BUNDLE, notification);
            // Mode travels through the parcel as its ordinal; see NotificationSettingsMode.
            bundle.putParcelable(KEY_MODE, mode);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.analytics_menu_notification_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finishWithResult(Activity.RESULT_CANCELED);
                return true;

            case R.id.menu_save:
                // Replaces any loaded value with what the fragment builds from its current inputs.
                notification = fragment.buildNotification(ruleName);
                if (mode == NotificationSettingsMode.EDIT && ruleId > 0) {
                    // In CREATE mode the rule id is left as the value had it.
                    notification.ruleId = ruleId;
                }
                finishWithResult(Activity.RESULT_OK);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only RESULT_OK carries the notification; any other result is set without data.
     */
    private void finishWithResult(int result) {
        if (result == Activity.RESULT_OK) {
            Intent data = new Intent();
            data.putExtra(AlertSettings.KEY_NOTIFICATION_BUNDLE, notification);
            setResult(result, data);
        } else {
            setResult(result);
        }
        // Closes the screen through the normal back handling, after the result has been set.
        onBackPressed();
    }

    /**
     * Loads the stored NotificationValue for the rule id passed as its single parameter. It then
     * shows the fragment on the main thread.
     */
    private class RuleLoadTask extends AsyncTask<String, Void, NotificationValue> {
        @Override
        public NotificationValue doInBackground(final String... params) {
            ContentResolver contentResolver = AlertSettings.this.getContentResolver();
            NotificationValue retrievedNotification = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(CustomNotificationContract.customNotificationUri, CustomNotificationContract.columns, "rule_id=?", params, null);
                // Only the first matching row is used.
                if (null != cursor && cursor.moveToFirst()) {
                    retrievedNotification = new NotificationValue(cursor);
                }
            } catch (final SQLiteConstraintException e) {
                Logger.error(LogConfig.logTag, e.getLocalizedMessage());
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            return retrievedNotification;
        }

        @Override
        protected void onPostExecute(final NotificationValue notification) {
            // Skips the update if the screen is already closing or gone.
            if (AlertSettings.this.isFinishing() || AlertSettings.this.isDestroyed()) {
                return;
            }
            if (notification == null) {
                // When no row exists, a bare value with the rule name is used. The white LED and
                // default sound set in CREATE mode are not applied.
                AlertSettings.this.notification = new NotificationValue(ruleName);
            } else {
                AlertSettings.this.notification = notification;
            }
            showFragment();
        }

    }

    private void setupToolbar(String title) {
        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        // The rule name from the intent becomes the toolbar title, possibly null.
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // Shows the up arrow; a tap reaches onOptionsItemSelected as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Logger.warn(Logger.TAG, "Unable to get ActionBar reference!");
        }
    }

}
