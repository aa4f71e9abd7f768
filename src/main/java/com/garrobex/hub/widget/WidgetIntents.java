package com.garrobex.hub.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;

import app.log.PendingIntentFlags;

import com.google.common.base.Preconditions;

import model.widget.WidgetConfig;

/**
 * Intents for Hub Widget
 *
 */
public final class WidgetIntents {

    /**
     * A bundle extra. Indicates, which widget preferences should be applied for the widget configuration by the time of launching HubActivity.
     */
    private static final String EXTRAS_PREFERENCES = "com.garrobex.hub.widget.EXTRAS_PREFERENCES";

    /**
     * A boolean extra. Indicates HubActivity to launch with opened Search UI.
     */
    private static final String EXTRAS_LAUNCH_SEARCH = "com.garrobex.hub.widget.EXTRAS_LAUNCH_SEARCH";

    /**
     * A boolean extra. Indicates HubActivity to launch with opened Compose mail UI.
     */
    private static final String EXTRAS_LAUNCH_COMPOSE = "com.garrobex.hub.widget.EXTRAS_LAUNCH_COMPOSE";

    /**
     * Returns the preferences from an intent created by an AppWidgetIntentBuilder
     *
     * @param intent The intent to check
     * @return The preferences as a WidgetConfig entity, or null
     */
    public static WidgetConfig getPreferences(Intent intent) {
        Preconditions.checkNotNull(intent);

        Bundle preferencesBundle = intent.getBundleExtra(EXTRAS_PREFERENCES);
        // Null is returned only when the extra is absent; an empty bundle still goes through
        // fromBundle.
        if (preferencesBundle != null) {
            return WidgetConfig.CREATOR.fromBundle(preferencesBundle);
        }
        return null;
    }

    /**
     * Check whether an intent has a widget id associated with it
     *
     * @param intent The intent to check
     * @return True if a widget id has been associated
     */
    public static boolean hasWidgetId(Intent intent) {
        Preconditions.checkNotNull(intent);

        BaseBundle extras = intent.getExtras();
        // Only checks that the key is present; a widget id of 0 still counts as associated.
        return extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID);
    }

    /**
     * Returns whether or not an intent was created with an AppWidgetIntentBuilder to launch compose
     *
     * @param intent The intent to check
     * @return True if the intent is to open Hub with a compose action
     */
    public static boolean isLaunchCompose(Intent intent) {
        Preconditions.checkNotNull(intent);

        return intent.getBooleanExtra(EXTRAS_LAUNCH_COMPOSE, false);
    }

    /**
     * Returns whether or not an intent was created with an AppWidgetIntentBuilder to launch search
     *
     * @param intent The intent to check
     * @return True if the intent is to open Hub with a search action
     */
    public static boolean isLaunchSearch(Intent intent) {
        Preconditions.checkNotNull(intent);

        return intent.getBooleanExtra(EXTRAS_LAUNCH_SEARCH, false);
    }

    /**
     * The builder used to create intents for AppWidget related events
     *
     */
    public static class AppWidgetIntentBuilder {

        private final Context context;
        private final int widgetId;

        /**
         * Stays null until setPreferences is called. setPreferences rejects null, so it cannot be
         * cleared again.
         */
        private WidgetConfig preferences = null;

        /**
         * Creates an AppWidgetIntentBuilder
         *
         * @param context  the context to use for the intent
         * @param widgetId the widgetId to tie the intent to
         */
        public AppWidgetIntentBuilder(Context context, int widgetId) {
            super();
            Preconditions.checkNotNull(context);
            this.context = context;
            this.widgetId = widgetId;
        }

        /**
         * Creates the intent which will launch the HubActivity with account view
         *
         * @return the Intent
         */
        public Intent createAccountViewIntent() {
            Intent accountViewIntent = createBaseIntent();
            ComponentName componentName = new ComponentName(context.getPackageName(), "com.garrobex.hub.ui.HubActivity");
            accountViewIntent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
            accountViewIntent.setComponent(componentName);

            if (preferences != null) {
                long accountId = preferences.getAccountId();
                // An account id of 0 counts as unset, and then "account_id" is left out.
                if (accountId != 0L) {
                    accountViewIntent.putExtra("account_id", accountId);
                }
            }

            // The preferences bundle is always attached, even when it is empty. getPreferences
            // therefore sees a bundle and calls fromBundle even when no preferences were set.
            putPreferences(accountViewIntent);
            return accountViewIntent;
        }

        /**
         * Creates the intent to compose a mail
         *
         * @return the PendingIntent
         */
        public PendingIntent getComposePendingIntent() {
            // Compose and search both start from the account view intent, so they carry the same
            // widget id, account id and preferences. They differ only in their boolean extra and
            // their slot.
            Intent accountViewIntent = createAccountViewIntent();
            accountViewIntent.putExtra(EXTRAS_LAUNCH_COMPOSE, true);
            return getPendingActivity(accountViewIntent, 3);
        }

        /**
         * Creates the intent that sets up the account view
         *
         * @return the PendingIntent
         */
        public PendingIntent getAccountPendingIntent() {
            // Only the account intent ORs extra flag bits (9) into FLAG_UPDATE_CURRENT; search and
            // compose pass none.
            return getPendingActivityWithFlags(createAccountViewIntent(), 1, 9);
        }

        /**
         * Creates the intent which will launch the HubActivity with a search
         *
         * @return the PendingIntent
         */
        public PendingIntent getSearchPendingIntent() {
            Intent searchBarIntent = createAccountViewIntent();
            searchBarIntent.putExtra(EXTRAS_LAUNCH_SEARCH, true);
            return getPendingActivity(searchBarIntent, 2);
        }

        private void putPreferences(Intent intent) {
            Bundle bundle = new Bundle();
            if (preferences != null) {
                preferences.writeToBundle(bundle);
            }

            intent.putExtra(EXTRAS_PREFERENCES, bundle);
        }

        private PendingIntent getPendingActivity(Intent intent, int slot) {
            return getPendingActivityWithFlags(intent, slot, 0);
        }

        private PendingIntent getPendingActivityWithFlags(Intent intent, int slot, int flags) {
            // The request code is widgetId * 100 + slot, so widget 7 gets 701 (account), 702
            // (search) and 703 (compose). Slots must stay below 100 or they collide with the next
            // widget's codes. The multiplication is plain int arithmetic and wraps for ids above
            // about 21 million. FLAG_UPDATE_CURRENT makes a rebuilt intent with the same code
            // replace the extras of the pending one.
            return PendingIntent.getActivity(context, (widgetId * 100) + slot, intent, PendingIntentFlags.withPendingIntentFlags(flags | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        /**
         * Creates the intent which will update the widget's contents.
         *
         * @return the Intent
         */
        public Intent createUpdateIntent() {
            // Addressed explicitly to the provider. The intent carries both the single
            // EXTRA_APPWIDGET_ID from createIntent and the one-element EXTRA_APPWIDGET_IDS array
            // that the update action reads.
            Intent updateIntent = createIntent(HubAppWidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] widgetIds = new int[1];
            widgetIds[0] = widgetId;
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            return updateIntent;
        }

        /**
         * Creates the intent for the WidgetService.
         *
         * @return the Intent
         */
        public Intent createServiceIntent() {
            Intent queryIntent = createIntent(WidgetService.class);

            // The intent.toUri(...) will make sure the intent is compared to other intents by the actual content.
            // The widget id was appended via putWidgetId(intent), so intents of different widgets differ.
            queryIntent.setData(Uri.parse(queryIntent.toUri(Intent.URI_INTENT_SCHEME)));

            return queryIntent;
        }

        /**
         * Creates an empty intent with widget tied
         *
         * @return the Intent
         */
        public Intent createBaseIntent() {
            // Has no component or action; callers must set them.
            return putWidgetId(new Intent());
        }

        /**
         * Creates an intent for a given class with the widget tied
         *
         * @param cls The class to create intent for
         * @return the Intent
         */
        private Intent createIntent(Class<?> cls) {
            return putWidgetId(new Intent(context, cls));
        }

        /**
         * Puts the widgetId to an intent
         *
         * @param intent the intent
         * @return the intent
         */
        private Intent putWidgetId(Intent intent) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            return intent;
        }

        /**
         * Set the preferences to include with the intent
         *
         * @param preferences The preferences to apply
         * @return the AppWidgetIntentBuilder chain
         */
        public AppWidgetIntentBuilder setPreferences(WidgetConfig preferences) {
            Preconditions.checkNotNull(preferences);
            this.preferences = preferences;
            return this;
        }
    }

}
