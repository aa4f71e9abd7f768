/*
 * Supplies the rows of the Hub widget lists through RemoteViewsService. onGetViewFactory builds a
 * WidgetViewFactory for each bind intent and keeps the latest per distinct intent in a static map
 * until the service is destroyed. Each factory reads its widget's WidgetConfig and picks a
 * WidgetSource for one account, a named custom view or all accounts. It queries the content
 * resolver with that source and keeps the cursor in itemCache, and getCount and getViewAt then
 * serve one row per cached entry plus a trailing "more" row. Account events from
 * WidgetAccountMonitor, cursor content changes and relevant preference changes all go through
 * scheduleReload, which notifies the host after a 500 ms quiet period so that onDataSetChanged
 * reloads the list.
 */
package com.garrobex.hub.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.runtimepermissions.PermissionRequest;
import com.google.common.base.Preconditions;

import java.util.HashMap;

import app.account2.AccountRecord;
import app.solnenia.WidgetDataModelCache;
import app.solnenia.WidgetModelCache;
import app.datagraph.DataGraphUris;
import app.widget.items.AccountWidgetItem;
import app.widget.items.AllAccountsWidgetItem;
import app.widget.items.AvatarWidgetItem;
import app.widget.items.CallLogWidgetItem;
import app.widget.items.DefaultIconWidgetItem;
import app.widget.items.MessageListQuery;
import app.widget.items.PerspectiveWidgetItem;
import app.widget.items.WidgetListItem;
import app.log.DeviceUtils;
import app.log.Logger;
import model.widget.ContentEntry;
import model.widget.WidgetConfig;
import permissions.PermissionCallback;
import app.widget.WidgetSource;
import app.widget.WidgetType;
import app.widget2.ListRowWidget;

/**
 * Service to provide the list of items for the Hub widget
 */
public class WidgetService extends RemoteViewsService {

  private static final String LOG_TAG = "WidgetService";

  /**
   * Keyed by Intent.FilterComparison, so intents that match on action, data, type, component and
   * categories share one entry whatever their extras.
   */
  private static final HashMap<Intent.FilterComparison, WidgetViewFactory> viewFactories =
      new HashMap<>();

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.info(LOG_TAG, "Widget service created");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Clean up cache of the view factories
    for (Intent.FilterComparison key : viewFactories.keySet()) {
      // Only the view caches are evicted here; monitors, listeners and cursors are released in
      // each factory's own onDestroy.
      viewFactories.get(key).viewCache.evictAll();
    }
    viewFactories.clear();

    Logger.info(LOG_TAG, "Widget service destroyed");
  }

  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) {
    Logger.verbose(LOG_TAG, "onGetViewFactory");
    Preconditions.checkNotNull(intent);
    Intent.FilterComparison intentComparison = new Intent.FilterComparison(intent);
    // A new factory is built on every call, and for an equal intent it replaces the previous map
    // entry, so the map holds only the latest.
    viewFactories.put(intentComparison, new WidgetViewFactory(getApplicationContext(), intent));
    return viewFactories.get(intentComparison);
  }

  /**
   * Serves the list of one widget id. The constructor only prepares state: onCreate starts the
   * account monitor and preference listener, and onDestroy stops them. The list controller is
   * built lazily by getCount or onDataSetChanged, so a null listController means nothing is loaded
   * yet or it was dropped after an account removal.
   */
  private static class WidgetViewFactory implements PermissionCallback,
      android.widget.RemoteViewsService.RemoteViewsFactory,
      android.content.SharedPreferences.OnSharedPreferenceChangeListener,
      WidgetAccountMonitor.AccountListener {

    private static final String LOG_TAG = "WidgetService";
    private final AppWidgetManager appWidgetManager;
    // Cache of model data for ItemView
    private final WidgetModelCache viewCache;
    /**
     * Holds the current list cursor; its getCount and getRow drive getCount, getItemId and
     * getViewAt.
     */
    private final WidgetDataModelCache itemCache;
    /**
     * Shared by every row controller made in createRowController, and cleared on destroy.
     */
    private final WidgetListItem.TemplateCache rowCache;
    private final Context context;

    // Source of the list data
    private WidgetSource listController = null;
    // Default shared preferences
    private final SharedPreferences preferences;
    // ID of this widget
    private final int widgetId;
    /**
     * Read once at construction, so a theme change only shows in a factory created later.
     */
    private final boolean darkTheme;
    // Monitor for changes to the provider data and account
    private final Handler handler;
    private final ContentObserver contentObserver;
    private final WidgetAccountMonitor accountMonitor;
    /**
     * The one reload runnable waiting on the handler, or null. scheduleReload replaces it so that
     * bursts of events collapse into a single reload.
     */
    private Runnable pendingReload = null;

    /**
     * Constructor
     *
     * @param applicationContext Application context used for all contexts required by the factory
     * @param intent             Intent used
     */
    WidgetViewFactory(Context applicationContext, Intent intent) {
      Preconditions.checkNotNull(applicationContext);
      context = applicationContext;

      // Get instance of the app widget manager
      appWidgetManager = AppWidgetManager.getInstance(context);

      // Store the id of the widget for ease of use in future calls as well as finding associated settings
      widgetId = WidgetUtils.getWidgetIdFromBundle(intent.getExtras());

      // Get the preferences stored for the widget etc.
      SharedPreferences sharedPreferences = WidgetUtils.getWidgetPreferences(context, widgetId);
      WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(sharedPreferences);
      darkTheme = config.isWidgetDarkTheme();

      viewCache = new WidgetModelCache(applicationContext);
      itemCache = new WidgetDataModelCache(applicationContext);
      rowCache = new WidgetListItem.TemplateCache();
      // Default preferences hold the custom view perspectives and the hub settings watched in
      // onSharedPreferenceChanged, unlike the per-widget file read above.
      preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
      accountMonitor = new WidgetAccountMonitor(applicationContext);
      accountMonitor.addListener(this);
      handler = new Handler(applicationContext.getMainLooper());
      // A cursor content change only schedules a delayed reload; nothing is re-queried inside this
      // callback.
      contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
          scheduleReload();
        }
      };
    }

    private void cancelPendingReload() {
      if (pendingReload != null) {
        handler.removeCallbacks(pendingReload);
        pendingReload = null;
      }
    }

    /**
     * Builds the trailing row shown after the cached entries. For a single-account controller only
     * its first account id is looked up, and a call-group account shows the hint text instead of
     * the layout's default.
     */
    private RemoteViews createLastRowViews() {
      final String packageName = context.getPackageName();
      final RemoteViews nonUnifiedView = new RemoteViews(packageName, R.layout.hub_app_widget_list_last_row);

      if (darkTheme) {
        Resources resources = context.getResources();

        int colorMoreEntry = resources.getColor(R.color.primary_text_dark);
        nonUnifiedView.setTextColor(R.id.more_entry_text, colorMoreEntry);

        colorMoreEntry = resources.getColor(R.color.background_dark);
        nonUnifiedView.setInt(R.id.more_entry_text, "setBackgroundColor", colorMoreEntry);
      }

      // Call log accounts show a hint text in the last row
      if (listController instanceof AccountWidgetItem) {
        long accountId = ((AccountWidgetItem) listController).getAccountIds().get(0);
        AccountRecord accountRecord = WidgetUtils.getAccount(context, accountId);
        if (accountRecord != null &&
                "vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(accountRecord.getType())) {
          nonUnifiedView.setTextViewText(R.id.more_entry_text,
                  context.getString(R.string.hub_homescreen_widget_more_entry_hint));
        }
      }

      return nonUnifiedView;
    }

    private RemoteViews createRowViews(final ContentEntry row) {
      // Create the row controller and setup the pending intent for the list view item
      WidgetListItem item = createRowController(row);
      if (item != null) {
        // The background color stays 0 when the row's account is not found in viewCache.
        int color = 0;
        AccountRecord account = viewCache.get(row.accountId);
        if (account != null)
          color = account.getColor();

        ListRowWidget.ListRowBuilder rowBuilder = new ListRowWidget.ListRowBuilder(context, item)
                .setHighlighted(darkTheme)
                .setTime(row.timestampOverride)
                .setBackgroundColor(color)
                .setClickIntent(createLaunchFillIntent(row));

        // Bit 0x80 of row.state selects bold text for both the participants and the second line.
        if ((row.state & 0x80L) == 0x80L) {
          rowBuilder.boldParticipants();
          rowBuilder.boldSecondLine();
        }
        ListRowWidget nonUnifiedView = rowBuilder.build();

        // The row controller fills its own content into the built row, using the icon view id that
        // the builder chose.
        item.updateRemoteViews(nonUnifiedView, nonUnifiedView.getTypeIconId());
        return nonUnifiedView;
      }
      return null;
    }

    private Intent createLaunchFillIntent(ContentEntry row)
    {
      // Builds the per-row fill-in intent that the host merges into the template pending intent
      // set by the provider. A row without a URI opens its account's view, and a row with a URI
      // carries its data, type and all row fields as extras.
      Intent fillInIntent = new WidgetIntents.AppWidgetIntentBuilder(context, widgetId).createBaseIntent();

      if (row.uri == null) {
        Logger.warn(LOG_TAG, "getLaunchFillIntent model uri was null defaulting to AccountView");
        Logger.warn(LOG_TAG, "getLaunchFillIntent model: %s", row);
        fillInIntent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        fillInIntent.putExtra("account_id", row.accountId);
      } else {
        // If it's a draft.
        if ((row.state & 1L) == 1L &&
                (row.mimeType.equalsIgnoreCase("vnd.android.cursor.item/vnd.bb.email-message") ||
                        row.mimeType.equalsIgnoreCase("vnd.android.cursor.item/vnd.bb.email-conversation"))) {
          // Only email messages or conversations whose mime type matches ignoring case are
          // redirected to the explicit compose activity; mimeType must be non-null on this path.
          fillInIntent.setAction("com.garrobex.email.COMPOSE");
          fillInIntent.setComponent(
                  new ComponentName("com.garrobex.hub", "com.garrobex.emailviews.ui.compose.controllers" +
                          ".ComposeActivity"));
        }
        fillInIntent.setDataAndType(Uri.parse(row.uri), row.mimeType);
        fillInIntent.putExtra("account_id", row.accountId);
        fillInIntent.putExtra("mime_type", row.mimeType);
        fillInIntent.putExtra("uri", row.uri);
        fillInIntent.putExtra("state", row.state);
        fillInIntent.putExtra("primary_count", row.primaryCount);
        fillInIntent.putExtra("secondary_count", row.secondaryCount);
        fillInIntent.putExtra("system_state", row.systemState);
        fillInIntent.putExtra("primary_text", row.primaryText);
        fillInIntent.putExtra("secondary_text", row.secondaryText);
        String profileIdKey = "com.garrobex.extras.profile.id";
        long profileId = row.profileId;
        fillInIntent.putExtra(profileIdKey, profileId);
      }

      return fillInIntent;
    }

    /**
     * Create the list items according to the account selected in preferences
     *
     * @return list item controller
     */
    private WidgetSource createListController(WidgetConfig config) {
      // Returns null when the type is none of the three, when the account no longer exists or when
      // the perspective cannot be found. A missing account also goes through onAccountRemoved,
      // which only acts if the current controller covers that id.
      WidgetSource controller = null;

      WidgetType type = config.getType();
      if (WidgetType.ACCOUNT.equals(type)) {
        AccountRecord account = WidgetUtils.getAccount(context, config.getAccountId());
        if (account != null) {
          controller = new AccountWidgetItem(context, config.getAccountId());
        } else {
          onAccountRemoved(config.getAccountId());
        }
      } else if (WidgetType.CUSTOM.equals(type)) {
        String customName = config.getCustomName();

        PerspectiveMemento perspective =
            WidgetUtils.getPerspective(preferences, customName);

        if (perspective != null) {
          controller = new PerspectiveWidgetItem(context, perspective);
        } else {
          Logger.warn(LOG_TAG, "Unable to find perspective: %s", customName);
        }
      } else if (WidgetType.DEFAULT.equals(type)) {
        controller = new AllAccountsWidgetItem(context);
      }

      return controller;
    }

    /**
     * Creates a row controller based on the content of the provided row
     *
     * @param row current model
     * @return controller for the list row
     */
    private WidgetListItem createRowController(ContentEntry row) {
      // Call groups are matched case-sensitively and the bbme type ignoring case. Anything else,
      // including a null mime type, gets the default icon row.
      if ("vnd.android.cursor.dir/vnd.blackberry.callGroup".equals(row.mimeType)) {
        return new CallLogWidgetItem(context, row, rowCache);
      } else if ("vnd.android.cursor.item/vnd.bb.bbme-item".equalsIgnoreCase(row.mimeType)) {
        return new AvatarWidgetItem(context, row, rowCache);
      }

      return new DefaultIconWidgetItem(context, row, rowCache);
    }

    // Cancel any previous pending request and create a new one for the requested delay.
    private void scheduleReload() {
      // Fire notification on the handler after the requested delay
      Logger.info(LOG_TAG, "notifyReload[%d]: Delaying reload for another %dms", widgetId, 500L);
      Runnable previousReload = pendingReload;
      if (previousReload != null) {
        handler.removeCallbacks(previousReload);
      }
      pendingReload = new Runnable() {
        @Override
        public void run() {
          Logger.info(LOG_TAG, "notifyReload[%d]: Triggering widget reload", widgetId);
          appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_title_bar);
          appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_list_view);
        }
      };
      // Each new event pushes the reload a further 500 ms out, so ten events 100 ms apart produce
      // one reload about 500 ms after the last one.
      handler.postDelayed(pendingReload, 500L);
    }

    private void onListControllerChanged(WidgetSource newController, Cursor newCursor) {
      Logger.debug(LOG_TAG, "onListControllerChange[%d]: ", widgetId);
      /* Observe the new cursor and store the controller. */
      if (newController != null && newCursor != null && !newCursor.isClosed()) {
        newCursor.registerContentObserver(contentObserver);
      }

      listController = newController;
      itemCache.setCursor(newCursor);
      Logger.debug(LOG_TAG, "onListControllerChange[%d]: cached %d items", widgetId, itemCache.getCount());
    }

    private boolean reloadListController() {
      Logger.info(LOG_TAG, "reloadListController[%d]: Reloading the list controller", widgetId);

      // Read the latest configuration stored for the widget
      SharedPreferences sharedPreferences =
          WidgetUtils.getWidgetPreferences(context, widgetId);
      // The config is read fresh on each reload, so type, account or custom-view changes made
      // since construction take effect.
      WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(sharedPreferences);
      WidgetSource controller = createListController(config);
      if (controller != null) {
        controller.prepare();
        // Restricted devices query the entity projection and others the link projection; the
        // controller supplies the URI, selection, arguments and sort order.
        String[] columns =
            DeviceUtils.isRestricted(context)
                ? DataGraphUris.Columns.ENTITY_PROJECTION : DataGraphUris.Columns.LINK_PROJECTION;
        Cursor cursor =
            context.getContentResolver().query(
                controller.getUri(), columns,
                controller.getSelection(), controller.getSelectionArgs(),
                controller.getSortOrder());

        onListControllerChanged(controller, cursor);
        return true;
      }
      // On false the previous controller and cursor are left as they were.
      return false;
    }

    @Override
    public void onPermissionGranted(PermissionRequest permissionRequest) {
      Logger.debug(LOG_TAG, "onPermissionGranted[%d]", widgetId);
    }

    @Override
    public void onEssentialPermissionDenied(PermissionRequest permissionRequest,
        com.garrobex.runtimepermissions.RuntimePermission[] permissions) {
      Logger.debug(LOG_TAG, "onEssentialPermissionDenied[%d]", widgetId);
    }

    @Override
    public void onOptionalPermissionDenied(PermissionRequest permissionRequest,
        com.garrobex.runtimepermissions.RuntimePermission[] permissions) {
      Logger.debug(LOG_TAG, "onOptionalPermissionDenied[%d]", widgetId);
    }

    @Override
    public void onAccountRemoved(final long accountId) {
      Logger.debug(LOG_TAG, "onAccountRemoved[%d]: account %d", widgetId, accountId);
      // The controller and cursor are dropped only when the controller is a MessageListQuery
      // covering this account. An update broadcast is then sent and a reload scheduled so that the
      // host shows the empty state.
      if (listController instanceof MessageListQuery &&
          WidgetUtils.containsId(((MessageListQuery) listController).getAccountIds(), accountId)) {
        Logger.info(LOG_TAG, "Account has been removed, widget being cleared");
        /* Drop the current controller and its cursor. */
        listController = null;
        itemCache.setCursor(null);
        WidgetUtils.sendUpdateBroadcast(context, widgetId);
        scheduleReload();
      }
    }

    @Override
    public void onAccountAdded(final long accountId) {
      // Additions go through the same checks as changes.
      onAccountChanged(accountId);
    }

    @Override
    public void onAccountChanged(final long accountId) {
      Logger.debug(LOG_TAG, "onAccountChanged[%d]: account %d", widgetId, accountId);
      SharedPreferences prefs = WidgetUtils.getWidgetPreferences(context, widgetId);
      WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(prefs);

      // Each controller kind decides in its own way whether the account matters. A single-account
      // widget also sends an update broadcast for its title, a custom view checks its
      // perspective's account ids, and all-accounts checks whether the account is shown in the
      // Hub. Any other case, including no controller, ignores the event.
      if (listController instanceof AccountWidgetItem) {
        if (((AccountWidgetItem) listController).getAccountIds().contains(accountId)) {
          WidgetUtils.sendUpdateBroadcast(context, widgetId);
          scheduleReload();
        }
      } else if (listController instanceof PerspectiveWidgetItem) {
        PerspectiveMemento perspective =
            WidgetUtils.getPerspective(preferences, config.getCustomName());
        if (perspective != null && WidgetUtils.containsId(perspective.accountIds(), accountId)) {
          scheduleReload();
        }
      } else if (listController instanceof AllAccountsWidgetItem) {
        if (WidgetUtils.isAccountShownInHub(context, accountId)) {
          scheduleReload();
        }
      }
    }

    @Override
    public int getCount() {
      Logger.debug(LOG_TAG, "getCount[%d]", widgetId);
      // A missing controller is loaded on demand. If loading fails the count is 0; otherwise it is
      // the cached rows plus one for the trailing row, so 12 cached rows give 13.
      int count = (listController == null && !reloadListController())
          ? 0 : itemCache.getCount() + 1; // add extra count for last row extra
      Logger.info(LOG_TAG, "getCount[%d]: count is %d", widgetId, count);
      return count;
    }

    @Override
    public long getItemId(int position) {
      Logger.debug(LOG_TAG, "getItemId[%d] for position %d", widgetId, position);
      if (listController != null) {
        int count = itemCache.getCount();
        // Positions below the cached count map to row ids, and position == count is the trailing
        // row with a fixed id. Any other position, or having no controller, gives 0.
        if (position < count) {
          ContentEntry model = itemCache.getRow(position);
          if (model != null) {
            return model.id;
          }
        } else if (position == count) {
          return 0xFFFFFFL;
        }
      }

      return 0;
    }

    @Override
    public RemoteViews getLoadingView() {
      Logger.debug(LOG_TAG, "getLoadingView[%d]", widgetId);
      // Returning null lets the host use its default loading view.
      return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
      Logger.debug(LOG_TAG, "getViewAt[%d]: for position %d", widgetId, position);
      if (listController != null) {
        int count = itemCache.getCount();
        if (position < count) {
          ContentEntry model = itemCache.getRow(position);
          Logger.debug(LOG_TAG, "View is " + (model == null ? "null" : model.id));

          if (model != null) {
            return createRowViews(model);
          }
        } else if (position == count) {
          RemoteViews lastRow = createLastRowViews();
          // An empty fill-in intent makes a tap on the trailing row fire the template pending
          // intent with nothing added.
          lastRow.setOnClickFillInIntent(R.id.more_entry_text, new Intent());
          return lastRow;
        }
      }

      return null;
    }

    @Override
    public int getViewTypeCount() {
      // The host expects getViewAt to use no more than this many distinct layouts.
      int viewTypeCount = 4;
      Logger.info(LOG_TAG, "getViewTypeCount[%d]: count is %d", widgetId, viewTypeCount);
      return viewTypeCount;
    }

    @Override
    public boolean hasStableIds() {
      // Assumes unique stable ids
      Logger.debug(LOG_TAG, "hasStableIds[%d]: true", widgetId);
      // With true, the host matches rows across reloads by the ids from getItemId.
      return true;
    }

    @Override
    public void onCreate() {
      Logger.debug(LOG_TAG, "onCreate[%d]", widgetId);
      // Monitoring starts here rather than in the constructor and is stopped in onDestroy.
      accountMonitor.startMonitoring();
      preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDataSetChanged() {
      Logger.debug(LOG_TAG, "onDataSetChanged[%d]", widgetId);
      this.reloadListController();
    }

    @Override
    public void onDestroy() {
      Logger.debug(LOG_TAG, "onDestroy[%d]", widgetId);

      // A queued reload is cancelled first so that it cannot notify the host after teardown.
      cancelPendingReload();

      accountMonitor.stopMonitoring();

      // Clean up cache of the view objects
      viewCache.evictAll();

      // Finished with anything in the row cache.
      rowCache.clear();

      // finished using list controller - onDataSetChanged may be called after this but that will recreate list controller
      itemCache.setCursor(null);

      preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // A perspective_cache change only matters while a custom-view controller is loaded. If that
      // widget's perspective is gone, onAccountRemoved is called with id 0 and an update broadcast
      // is sent so the provider can show the "removed" title. A reload is scheduled either way.
      if ("perspective_cache".equals(key) && listController instanceof
          PerspectiveWidgetItem) {
        WidgetConfig config = WidgetConfig.CREATOR.fromPreferences(
            WidgetUtils.getWidgetPreferences(context, widgetId));
        PerspectiveMemento memento =
            WidgetUtils.getPerspective(sharedPreferences, config.getCustomName());
        if (memento == null) {
          onAccountRemoved(0L);
          WidgetUtils.sendUpdateBroadcast(context, widgetId);
        }
        Logger.info(LOG_TAG, "onSharedPreferenceChanged[%d]: Trigger reloading from custom view", widgetId);
        scheduleReload();
      } else if (context.getString(R.string.pref_key_where_to_show_filed).equals(key) ||
          context.getString(R.string.hub_pref_key_show_sent).equals(key) ||
          context.getString(R.string.pref_key_conv_mode).equals(key) ||
          context.getString(R.string.pref_key_conv_mode).equals(key)) {
        // Changes to the listed hub display settings reload the widget whatever kind of controller
        // it has.
        Logger.info(LOG_TAG, "onSharedPreferenceChanged[%d]: Trigger reloading from hub settings", widgetId);
        scheduleReload();
      }
    }
  }
}
