/*
 * Keeps every Hub home-screen widget's RemoteViews up to date. onUpdate reads each widget's stored
 * WidgetConfig and gets its pending intents from WidgetIntents. It gets the title and layout
 * options from applyWidgetState, then pushes the built views to AppWidgetManager. onReceive sends
 * several app broadcasts and clock changes to refreshAllWidgets, which re-runs onUpdate for all
 * widget ids and then notifies both collections so the list factories reload. When a profile owner
 * exists and cross-profile is enabled, those app broadcasts are instead relayed as one
 * widget-update broadcast to the lowest profile; onDeleted removes per-widget preference files.
 */
package com.garrobex.hub.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.garrobex.hub.R;
import com.garrobex.profile.ProfileManager;

import app.account2.AccountRecord;
import app.log.Logger;
import model.widget.WidgetConfig;
import app.widget.WidgetType;
import app.widget2.HubAppWidget;

/**
 * Provides Actions for Account Widgets
 */
public class HubAppWidgetProvider extends AppWidgetProvider {
  private static final String LOG_TAG = "HubAppWidgetProvider";

  /**
   * Creates the broadcast intent announcing a custom view setting change
   *
   * @return the custom view setting changed intent
   */
  public static Intent createCustomViewSettingIntent() {
    // The action matches one of the cases in onReceive, so sending this intent to the provider
    // triggers a full widget refresh, or a cross-profile relay.
    return new Intent("com.garrobex.intent.action.HUB_CUSTOM_VIEW_SETTING_CHANGED");
  }

  /**
   * A custom view counts as present only when WidgetUtils finds a perspective of that name in the
   * default shared preferences, not in the per-widget file.
   */
  private boolean hasCustomView(Context context, String customName) {
    SharedPreferences perspectives =
        PreferenceManager.getDefaultSharedPreferences(context);
    return WidgetUtils.getPerspective(perspectives, customName) != null;
  }

  /**
   * Returns the same builder it was given so onUpdate can keep chaining. A removed account or
   * custom view switches to the compact layout with a "removed" title instead of failing. A type
   * other than the three handled leaves the builder untouched.
   */
  private HubAppWidget.HubWidgetBuilder applyWidgetState(Context context,
      HubAppWidget.HubWidgetBuilder builder, int appWidgetId) {
    SharedPreferences preferences = WidgetUtils.getWidgetPreferences(context, appWidgetId);
    WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(preferences);

    WidgetType type = config.getType();
    if (WidgetType.ACCOUNT.equals(type)) {
      AccountRecord accountRecord = WidgetUtils.getAccount(context, config.getAccountId());

      if (accountRecord != null) {
        builder.setAccountId(config.getAccountId());
        builder.setTitle(accountRecord.getDisplayName());

        // Call-group accounts lose the create button; other account types keep the builder's
        // default.
        if ("vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(accountRecord.getType())) {
          builder.setShowCreateButton(false);  // Don't allow creation of calls
        }
      } else {
        builder.setCompact();
        builder.setTitleRes(R.string.hub_homescreen_widget_account_removed_title);
      }
    } else if (WidgetType.CUSTOM.equals(type)) {
      String customName = config.getCustomName();

      if (hasCustomView(context, customName)) {
        builder.setTitle(customName);
      } else {
        builder.setCompact();
        builder.setTitleRes(R.string.hub_homescreen_widget_custom_view_removed_title);
      }
    } else if (WidgetType.DEFAULT.equals(type)) {
      builder.setTitleRes(R.string.blackberry_hub);
    }

    return builder;
  }

  private void refreshAllWidgets(Context context) {
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
        HubAppWidgetProvider.class));
    // Views are rebuilt first, then the notify calls make each widget's RemoteViewsFactory run
    // onDataSetChanged for the title bar and the list.
    this.onUpdate(context, appWidgetManager, appWidgetIds);

    for (int widgetId : appWidgetIds) {
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_title_bar);
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list_view);
    }
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                        int appWidgetId, Bundle newOptions) {
    Logger.verbose(LOG_TAG, "onAppWidgetOptionsChanged");

    SharedPreferences sharedPreferences =
        WidgetUtils.getWidgetPreferences(context, appWidgetId);
    WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(sharedPreferences);

    // Only an account widget whose account still exists gets its own update broadcast, but every
    // widget is refreshed afterwards, not just the one whose options changed.
    if (WidgetType.ACCOUNT.equals(config.getType())) {
      AccountRecord accountRecord = WidgetUtils.getAccount(context, config.getAccountId());

      if (accountRecord != null) {
        WidgetUtils.sendUpdateBroadcast(context, appWidgetId);
      }
    }

    refreshAllWidgets(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    Logger.verbose(LOG_TAG, "onDeleted");

    // Only per-widget preference files are removed; the default preferences holding custom views
    // are left as they are.
    for (int appWidgetId : appWidgetIds) {
      WidgetUtils.deletePreferencesFile(context, appWidgetId);
      Logger.debug(LOG_TAG, "Deleted shared preferences for widget: " + appWidgetId);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Logger.verbose(LOG_TAG, "onReceive: intent action %s", action);
    switch (action) {
      case "com.garrobex.intent.action.HUB_WIDGET_UPDATE":
      case "com.garrobex.settings.CONTENT_UPDATE_RELAY_INTENT":
      case "com.garrobex.intent.action.PIM_ACCOUNT_PROVIDER_CHANGED":
      case "com.garrobex.intent.action.PIM_PROVIDER_CHANGED":
      case "com.garrobex.intent.action.HUB_CUSTOM_VIEW_SETTING_CHANGED":
        // relay to primary profile if cross profile enabled
        if (ProfileManager.hasProfileOwner(context) &&
                ProfileManager.isCrossProfileEnabled(context)) {
          Logger.info(LOG_TAG, "relay widget refresh to primary profile due to broadcast: %s",
                  action);

          // Whatever action arrived, only HUB_WIDGET_UPDATE is relayed, limited to holders of the
          // internal permission; FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the receiver even
          // when the app in that profile is stopped.
          final Intent widgetRefresh = new Intent("com.garrobex.intent.action.HUB_WIDGET_UPDATE");
          widgetRefresh.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
          ProfileManager.sendBroadcastWithPermission(context,
                  ProfileManager.getLowestProfile(context), widgetRefresh,
                  "com.garrobex.pim.permission.INTERNAL");
        } else {
          Logger.info(LOG_TAG, "trigger widget refresh due to broadcast: %s", action);
          refreshAllWidgets(context);
        }
        break;
      // A clock change always refreshes locally and is never relayed across profiles.
      case Intent.ACTION_TIME_CHANGED:
        refreshAllWidgets(context);
        break;
      default:
        // Standard widget broadcasts go to the base class, which dispatches them to onUpdate,
        // onDeleted and onAppWidgetOptionsChanged.
        super.onReceive(context, intent);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Logger.verbose(LOG_TAG, "onUpdate");
    for (int appWidgetId : appWidgetIds) {

      // Get the preferences stored for the widgets etc.
      SharedPreferences sharedPreferences = WidgetUtils.getWidgetPreferences(context, appWidgetId);
      WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(sharedPreferences);

      WidgetIntents.AppWidgetIntentBuilder appWidgetIntentBuilder =
          new WidgetIntents.AppWidgetIntentBuilder(context, appWidgetId);
      appWidgetIntentBuilder.setPreferences(config);

      // One account pending intent serves both the title tap and the list template, so the per-row
      // fill-in intents from WidgetService are merged into it.
      PendingIntent intent = appWidgetIntentBuilder.getAccountPendingIntent();

      HubAppWidget.HubWidgetBuilder builder = new HubAppWidget.HubWidgetBuilder(context);
      // applyWidgetState reads the widget preferences again on its own, separately from the config
      // read above.
      builder = applyWidgetState(context, builder, appWidgetId)
          .setDark(config.isWidgetDarkTheme())
          .setSearchIntent(appWidgetIntentBuilder.getSearchPendingIntent())
          .setCreateIntent(appWidgetIntentBuilder.getComposePendingIntent())
          .setTitleIntent(intent)
          .setTemplateIntent(intent)
          .setAdapterIntent(appWidgetIntentBuilder.createServiceIntent());

      RemoteViews remoteViews = builder.build();

      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }
}
