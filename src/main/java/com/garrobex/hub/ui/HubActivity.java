package com.garrobex.hub.ui;

import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import androidx.drawerlayout.widget.DrawerLayout;

import com.garrobex.alert.AlertMessage;
import com.garrobex.common.lbsinvocation.Entity;
import com.garrobex.common.ui.categories.CategoryPickerDialog;
import com.garrobex.common.ui.list.BbListFragment;
import com.garrobex.common.ui.list.ItemListAdapter;
import com.garrobex.common.ui.list.ListFragment2;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.AccountPerspective;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.perspective.SelectionState;
import com.garrobex.hub.perspective.SplatMessage;
import com.garrobex.hub.settings.CustomViewSettingsActivity;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.widget.WidgetIntents;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.pim.appbar.PIMToolbarCompat;
import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.widget.alertview.Alert;
import com.garrobex.widget.alertview.AlertView;
import com.garrobex.widget.alertview.SnackBarView;

import java.util.Collections;
import java.util.List;

import app.alert.AlertBannerManager;
import app.bootstrap.NotificationUtils;
import app.data.CategoryQueries;
import app.menu.MenuItemBuilder;
import app.bootstrap.HideUtils;
import app.bootstrap.QuickFileUtils;
import app.bootstrap.SnoozeUtils;
import app.hub.shortcut.NoSelectionAction;
import app.hub.shortcut.ShortcutRegistry;
import app.hubitem.HubEventType;
import app.hubitem.PerspectiveDrawerFragment;
import app.intent.SplatMessageQueue;
import app.log.Logger;
import app.reminder.ReminderPicker;
import app.reminder.ReminderValue;
import app.sentry.ChangeListener;
import app.settings.UnifiedSettingsWatcher;
import app.query.Pair2;
import app.snackbar.SnackBarActivity;
import filing.AbstractSnackBarCallback;
import com.garrobex.hub.ui.list.ItemListUIDelegate;
import com.garrobex.hub.ui.search.CustomSearchDelegate;
import com.garrobex.hub.ui.search.SearchFragment;
import app.list.item.ItemListController;
import ixtevex.EventsBucketDelegate;
import ixtevex.PerspectiveController;
import swipe.SwipeHandler;
import search.SearchHost;
import search.SearchListener;

/**
 * The main hub screen: the unified item list of the selected perspective, the perspective
 * (accounts and views) drawer, the filter bar, the keyboard shortcuts and the in-line alerts.
 */
public class HubActivity extends SnackBarActivity
        implements PerspectiveView, SearchHost.Provider, ChangeListener, SearchFragment.SearchFragmentListener {

    private static final String LOG_TAG = "HubActivity";
    private static final String ITEM_LIST_TAG = "hub_item_list";
    private static final String DRAWER_LIST_TAG = "hub_perspective_list";
    private static final String CALENDAR_LIST_TAG = "hub_calendar_bucket";
    private static final String SEARCH_TAG = "hub_search";

    /** The created instance, until it is destroyed. */
    private static HubActivity instance;
    /** The instance while it is in the foreground (resumed). */
    private static HubActivity runningInstance;

    /** Repaints and reloads of the item list, asked through HubActionHandler. */
    public final class ItemList implements HubActions.Origin {
        public void repaintItems(String key) {
            if (listFragment != null && itemController != null) {
                itemController.getItemListAdapter().notifyDataSetChanged();
            }
        }

        public void reloadItems(String key) {
            // The list fragment takes its controller when its view is made.
            if (listFragment != null && listFragment.getView() != null) {
                listFragment.reloadData(key);
            }
        }
    }

    /** Repaints and reloads of the perspective drawer and its filter. */
    public final class PerspectiveList implements HubActions.Origin {
        public void repaintPerspectives(String key) {
            perspectiveController.getAdapter().notifyDataSetChanged();
        }

        public void reloadPerspectives(String key) {
            perspectiveController.loadData(getLoaderManager(), R.id.drawer_container);
        }

        public void setFilter(SelectionState.FilterType filter) {
            perspectiveManager.changeFilter(filter);
        }
    }

    ItemList itemList = new ItemList();
    PerspectiveList perspectiveList = new PerspectiveList();

    private SettingsPreferences settings;
    /** Mirrors the shared settings and this activity's "hub_activity_pref" to the other profiles. */
    private UnifiedSettingsWatcher settingsWatcher;
    private HideUtils hideUtils;
    private PerspectiveManager perspectiveManager;
    private PerspectiveController perspectiveController;
    private NotificationUtils notificationUtils;
    private ItemListUIDelegate itemController;
    /** The calendar bucket: the upcoming events of the calendar source (EventBucketCache). */
    private EventsBucketDelegate calendarController;
    /** The in-hub search: its criteria (SearchFragment, the search item's action view) and query. */
    private CustomSearchDelegate searchDelegate;
    private SearchFragment searchFragment;
    private BbListFragment listFragment;
    private HubActionHandler actionHandler;
    private FilterBarController filterBar;
    private ShortcutRegistry shortcuts;
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    private PIMToolbarCompat toolbar;
    private AlertView alertView;
    private SnackBarView snackBarView;
    private AlertMessage.AlertSource alertSource;
    private boolean contentReady;
    private SnoozeUtils snoozeUtils;
    /** The account whose view a PIM_LAUNCH_ACCOUNT_VIEW asked for, until its perspective is loaded. */
    private long pendingAccountId = -1L;
    /** A search by sender or subject, held until the list shows items (the search starts on them). */
    private Intent pendingSearch;

    /**
     * @return the hub activity that is created and not yet destroyed, or null
     */
    public static HubActivity getInstance() {
        return instance;
    }

    /**
     * @return the hub activity while it is in the foreground, or null
     */
    public static HubActivity getRunningInstance() {
        return runningInstance;
    }

    /**
     * The subscribe flow (SettingsLauncher.createSubscribeIntent) is not part of this app, so the
     * subscribe entry stays hidden.
     */
    public static boolean isSubscriptionSupported() {
        return false;
    }

    public boolean isInForeground() {
        return runningInstance == this;
    }

    public PerspectiveManager getPerspectiveManager() {
        return perspectiveManager;
    }

    PerspectiveList getPerspectiveList() {
        return perspectiveList;
    }

    /** The filter hint points at the toolbar. */
    View getHintAnchorView() {
        return toolbar;
    }

    /** The item list, its selection and its row navigators (keyboard shortcuts). */
    public BbListFragment getListController() {
        return listFragment;
    }

    /** False until the item list has been loaded once. */
    public boolean isContentReady() {
        return contentReady;
    }

    /** A calendar placeholder row was bound: the list is on screen. */
    public void onPlaceholderBound() {
        contentReady = true;
    }

    public boolean isInActionMode() {
        return listFragment != null && listFragment.isActionModeActive();
    }

    public boolean isAccountsOpen() {
        return drawerLayout.isDrawerOpen(drawerContainer);
    }

    public void openAccounts() {
        drawerLayout.openDrawer(drawerContainer);
    }

    public void closeAccounts() {
        drawerLayout.closeDrawer(drawerContainer);
    }

    public void openNewAccount() {
        QuickFileUtils.startAddAccountDisambiguator(this);
    }

    public void openNewView() {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setClass(this, CustomViewSettingsActivity.class);
        startActivity(intent);
    }

    public void startCompose() {
        Perspective perspective = getPerspective();
        if (perspective != null) {
            startActivity(perspective.createComposeIntent(this));
        }
    }

    public void openSearch() {
        searchFragment.expandActionIfAllowed();
    }

    /** The search's criteria changed (its summary alert) or it ended: the list follows. */
    @Override
    public void onSearchReset() {
        hideAlert(AlertMessage.AlertSource.SEARCH);
        onHubEvent(HubEventType.PERSPECTIVE_SWITCH, null);
    }

    @Override
    public void onSearchStarted() {
        itemList.reloadItems(SEARCH_TAG);
    }

    /**
     * Gives the activity the first chance at a menu item of the item list.
     *
     * @return true if the activity handled the item
     */
    public boolean handleMenuItem(MenuItemDetails item) {
        // A delete (action 1) hides the items now and runs once the undo bar is gone (HideUtils).
        if (item.getAction() != 1) {
            return false;
        }
        if (item.isMultiSelect()) {
            hideUtils.hideMultiple(this, item);
        } else {
            // An item with no profile is the current profile's (as HideUtils files multi-select ones).
            if (item.getProfile() == null) {
                item.setProfile(ProfileManager.getCurrentProfile(this));
            }
            Intent intent = item.getIntent();
            // The undo bar names the row (its texts), as HubAttachmentViewActivity's does.
            Cursor row = listedRow(String.valueOf(intent.getData()));
            hideUtils.hideMenuItemFromHub(this, item, String.valueOf(intent.getData()), intent.getType(),
                    row == null ? null : row.getString(row.getColumnIndex("primary_text")),
                    row == null ? null : row.getString(row.getColumnIndex("secondary_text")), true);
        }
        return true;
    }

    /** The item list's row of an item's uri, or null when the list does not show it. */
    private Cursor listedRow(String uri) {
        Cursor rows = ((CursorAdapter) itemController.getAdapter()).getCursor();
        for (int i = 0; rows != null && rows.moveToPosition(i); i++) {
            if (uri.equals(rows.getString(rows.getColumnIndex("uri")))) {
                return rows;
            }
        }
        return null;
    }

    /**
     * Shows the alert of a com.garrobex.hub.ui.IN_LINE_ALERT broadcast, or removes the alert of
     * its source when the alert is a cancel.
     */
    public void handleInlineAlert(Intent intent) {
        AlertMessage alert = AlertBannerManager.getAlertFromIntent(intent);
        if (alert.getMode() == AlertMessage.AlertMode.CANCEL) {
            hideAlert(alert.getSource());
        } else {
            showAlert(alert);
        }
    }

    @Override
    public void showAlert(AlertMessage message) {
        Alert alert = AlertBannerManager.buildPredefinedAlert(this, message);
        if (alertView != null && alert != null) {
            alertSource = message.getSource();
            alertView.setCurrentAlert(alert);
            alertView.setVisibility(View.VISIBLE);
        }
        if (message.getSource() == AlertMessage.AlertSource.SEARCH) {
            itemList.reloadItems(SEARCH_TAG);
        }
    }

    public void hideAlert(AlertMessage.AlertSource source) {
        // EMAIL_ACCOUNT_ALL takes down the account alerts, as AlertBannerManager does for stored ones.
        boolean accountAlert = alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_SECURITY
                || alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_ERROR
                || alertSource == AlertMessage.AlertSource.EMAIL_ACCOUNT_SYNCING;
        if (alertView != null && (source == alertSource
                || (source == AlertMessage.AlertSource.EMAIL_ACCOUNT_ALL && accountAlert))) {
            alertView.clearAlert();
            alertView.setVisibility(View.GONE);
            alertSource = null;
        }
    }

    /** A new message arrived: the drawer shows its splat, an alerting one also its snippet. */
    public void showSplatMessage(SplatMessage message) {
        perspectiveList.repaintPerspectives(null);
        if (message.isAlert() && message.getSnippet() != null) {
            showAlert(new AlertMessage.Builder(this).setMessage(message.getSnippet()).build());
        }
    }

    public void onHubEvent(HubEventType type, Pair2<?, ?> reason) {
        // An account's view asked for before its perspective was loaded.
        if (pendingAccountId >= 0) {
            showAccountView();
        }
        if (type == HubEventType.PERSPECTIVE_SWITCH_DEFAULT && runningInstance == this) {
            // The view shown without the user's choice (the first one loaded) while the hub is in
            // front: as on a resume (a paused hub has resumed every account).
            notificationUtils.onPerspectiveSwitchTo(PerspectiveManager.getSelection().getSelectedPerspectiveId());
        }
        switch (type) {
            case INITIALIZATION_FINISH:
            case PERSPECTIVE_SWITCH:
            case PERSPECTIVE_SWITCH_DEFAULT:
            case FOLDER_SWITCH:
            case FILTER_CHANGED:
            case CACHE_DIRTY:
                Perspective perspective = getPerspective();
                if (perspective != null) {
                    setTitle(perspective.getTitle());
                }
                itemList.reloadItems(type.toString());
                break;
            case EVENTS_CHANGED:
                calendarController.loadData(getLoaderManager(), R.id.calendar_container);
                break;
            case REPAINT_ITEMLIST:
                itemList.repaintItems(null);
                break;
            case UNREAD_COUNT:
            case PERSPECTIVE_ADD:
            case PERSPECTIVE_UPDATE:
            case PERSPECTIVE_REMOVE:
            case ACCOUNT_ADD:
            case ACCOUNT_UPDATE:
            case ACCOUNT_REMOVE:
            case FOLDERS_LOADED:
                perspectiveList.reloadPerspectives(type.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onChange(HubEventType changeType, Pair2<?, ?> reason) {
        onHubEvent(changeType, reason);
    }

    @Override
    public SearchListener getSearchListener(int listId) {
        if (listId == R.id.drawer_container) {
            return perspectiveController;
        }
        if (listId == R.id.list_container) {
            return itemController;
        }
        if (listId == R.id.calendar_container) {
            return calendarController;
        }
        // The search fragment has no container (its view is the search item's action view). Its
        // loaders are its own (the activity's 4 and 5 are the unread counters').
        if (searchDelegate == null) {
            searchDelegate = new CustomSearchDelegate(this, getFragmentManager().findFragmentByTag(SEARCH_TAG)
                    .getLoaderManager(), this, PerspectiveManager.getSelection());
            itemController.setSearchDelegate(searchDelegate);
        }
        return searchDelegate;
    }

    // PerspectiveView

    @Override
    public Perspective getPerspective() {
        return perspectiveManager == null ? null
                : perspectiveManager.findPerspective(PerspectiveManager.getSelection().getSelectedPerspectiveId());
    }

    @Override
    public void showPerspective(long perspectiveId) {
        Perspective perspective = perspectiveManager.findPerspective(perspectiveId);
        notificationUtils.onPerspectiveSwitch(PerspectiveManager.getSelection().getSelectedPerspectiveId(), perspectiveId);
        PerspectiveManager.getSelection().selectPerspective(perspectiveId, perspective instanceof AccountPerspective);
        closeAccounts();
        onHubEvent(HubEventType.PERSPECTIVE_SWITCH, null);
    }

    @Override
    public void showPerspectiveItem(long id, Perspective perspective) {
        // Told of each swiped item from the swipe's worker thread (SwipeAction.finish); the hub has
        // nothing to open for it (as RemoteSearchActivity).
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    @Override
    public void setCount(long count, int live) {
    }

    @Override
    public void setRange(long perspectiveId, long folderId) {
        Perspective perspective = perspectiveManager.findPerspective(perspectiveId);
        PerspectiveManager.getSelection().selectThread(perspectiveId, perspective instanceof AccountPerspective, folderId);
        closeAccounts();
        onHubEvent(HubEventType.FOLDER_SWITCH, null);
    }

    @Override
    public void setLoading(boolean isLoading) {
    }

    @Override
    public boolean isActive() {
        return isInForeground();
    }

    /**
     * The list shows a search's results (as RemoteSearchActivity's always does): their menus leave
     * out the hub's own actions (snooze, ListAdapterHelper).
     */
    @Override
    public boolean isSelectionMode() {
        return searchDelegate != null && searchDelegate.isActive();
    }

    @Override
    public void onAdapterRefreshed() {
    }

    /** The item list got its rows. */
    @Override
    public void onAdapterChanged() {
        contentReady = true;
        // Once the list has shown its rows.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                Intent search = pendingSearch;
                pendingSearch = null;
                if (search != null) {
                    handleIntent(search);
                }
            }
        });
    }

    @Override
    public boolean onActionItemSelected(MenuItemDetails item) {
        return handleMenuItem(item);
    }

    @Override
    public boolean onMenuItemSelected(MenuItemDetails menuItem) {
        // The undo bar's pending menu item (HideUndoListener) runs now.
        return menuItem.launchItem(this);
    }

    @Override
    public void refresh() {
        perspectiveManager.refreshAll();
    }

    @Override
    public void dispatch(HubActions.Action action, HubActions.Trigger trigger, HubActions.Origin origin, String key) {
        if (trigger == null) {
            actionHandler.postAction(action, origin, key);
        } else {
            actionHandler.postActionOnTrigger(action, trigger, origin, key);
        }
    }

    @Override
    public void onItemsLoaded(int count, List<Entity> list, boolean suspended, ReminderValue reminderValue) {
    }

    @Override
    public boolean isEmpty() {
        return listFragment == null || listFragment.isEmptyTextVisible();
    }

    @Override
    public void setSelectedId(long id) {
        showPerspective(id);
    }

    @Override
    public void setListener(Perspective.PerspectiveListener listener) {
        // The search starts from the shown perspective's accounts and search term.
        Perspective perspective = getPerspective();
        if (perspective != null) {
            perspective.addListener(listener);
        }
    }

    @Override
    public void performDelete(Intent intent, boolean hasDetails, ProfileValue profile) {
        startIntent(intent, true, profile);
    }

    @Override
    public void showSnackBar(String message, String actionText, String undoText, AbstractSnackBarCallback callback) {
        callback.setActivity(this);
        callback.setSnackBar(snackBarView);
        showAlert(message, actionText, undoText, callback);
    }

    /** Type 2: the reminder picker for snoozing the entities (SnoozeUtils.showSnoozePicker). */
    @Override
    public void showEntities(int type, List<Entity> entities, boolean multi, ReminderValue reminderValue) {
        if (type == 2) {
            SnoozeUtils.showSnoozeDialogFull(this, entities, SnoozeUtils.SnoozeAction.NONE, null, reminderValue);
        }
    }

    /** The reminder picker's answer: the entities are snoozed to the chosen reminder. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            snoozeUtils.handleSnoozeResult(this, data == null ? null : ReminderPicker.decodeReminderItem(this, data),
                    resultCode);
        }
    }

    @Override
    public void startIntent(Intent intent, boolean isService, ProfileValue profileValue) {
        if (isService) {
            startService(intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void showPrompt(String title, String message, AbstractSnackBarCallback callback) {
        showSnackBar(title, message, null, callback);
    }

    @Override
    public void finishSelection() {
        if (listFragment != null) {
            listFragment.finishSelection();
        }
    }

    @Override
    public void showDialog(String action, String title1, String title2, AbstractSnackBarCallback callback) {
        showSnackBar(action, title1, title2, callback);
    }

    @Override
    public void applyProfile(String[] ids, ProfileValue value) {
        // An undo takes back the hide of these items.
        hideUtils.unhideUris(this, ids, value);
    }

    @Override
    protected SnackBarView getAlertView() {
        return snackBarView;
    }

    /**
     * Shows the alerts that AlertBannerManager stored while the hub was not running.
     */
    private void showPendingAlerts() {
        SharedPreferences prefs = getSharedPreferences("banner_controller_prefs", Context.MODE_PRIVATE);
        for (String marshalled : prefs.getStringSet("pendingAlerts", new java.util.HashSet<String>())) {
            AlertMessage alert = AlertBannerManager.unmarshallAlert(marshalled);
            if (alert != null) {
                showAlert(alert);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.hub_activity);
        Logger.info(LOG_TAG, "HubActivity created, action %s", getIntent().getAction());

        toolbar = findViewById(R.id.toolbar_holder);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_hub_white);
        toolbar.setNavigationContentDescription(R.string.hub_navigation_accounts);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAccountsOpen()) {
                    closeAccounts();
                } else {
                    openAccounts();
                }
            }
        });
        alertView = findViewById(R.id.alert);
        snackBarView = findViewById(R.id.snackbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerContainer = findViewById(R.id.drawer_container);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                actionHandler.drainTrigger(HubActions.Trigger.OnDrawerClosed);
            }
        });

        settings = new SettingsPreferences(getApplicationContext());
        settingsWatcher = new UnifiedSettingsWatcher(this);
        hideUtils = new HideUtils(this, settings);
        snoozeUtils = new SnoozeUtils(this, settings);
        actionHandler = new HubActionHandler(this);
        perspectiveManager = new PerspectiveManager(this, getLoaderManager());
        notificationUtils = new NotificationUtils(this, perspectiveManager);
        perspectiveController = new PerspectiveController(savedInstanceState, this, this, perspectiveManager, settings);
        itemController = new ItemListUIDelegate(this, new ItemListController(this, settings), this);
        calendarController = new EventsBucketDelegate(this, perspectiveManager);
        SwipeHandler swipeHandler = new SwipeHandler(this, new MenuItemBuilder(this), perspectiveManager);
        swipeHandler.applySettings(settings);
        itemController.setSwipeHandler(swipeHandler);
        // A pinch on the list (SectionedListAdapter) steps through the views of the filter bar:
        // shrinking to the next one, growing back towards the whole hub.
        itemController.getItemListAdapter().setStateListener(new ItemListAdapter.AdapterStateListener() {
            @Override
            public void onAdapterChanged() {
                filterBar.selectView(Math.max(filterBar.getSelectedIndex() - 1, 0));
            }

            @Override
            public void onAdapterRefreshed() {
                filterBar.selectView(Math.min(Math.max(filterBar.getSelectedIndex(), 0) + 1,
                        SelectionState.FilterType.values().length - 1));
            }
        });
        PerspectiveManager.getController().addObserver(this);

        FragmentManager fragmentManager = getFragmentManager();
        listFragment = (BbListFragment) fragmentManager.findFragmentByTag(ITEM_LIST_TAG);
        PerspectiveDrawerFragment drawerFragment = (PerspectiveDrawerFragment) fragmentManager.findFragmentByTag(DRAWER_LIST_TAG);
        if (listFragment == null) {
            listFragment = new BbListFragment();
            drawerFragment = new PerspectiveDrawerFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.list_container, listFragment, ITEM_LIST_TAG)
                    .add(R.id.drawer_container, drawerFragment, DRAWER_LIST_TAG)
                    .add(R.id.calendar_container, new ListFragment2(), CALENDAR_LIST_TAG)
                    .add(new SearchFragment(), SEARCH_TAG)
                    .commit();
        }
        fragmentManager.executePendingTransactions();
        searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(SEARCH_TAG);
        searchFragment.setSearchListener(this);

        filterBar = new FilterBarController(this);
        if (savedInstanceState != null) {
            filterBar.restoreState(savedInstanceState);
        }

        // The home-screen widget opens the hub with compose or search open.
        if (savedInstanceState == null) {
            if (WidgetIntents.isLaunchCompose(getIntent())) {
                startCompose();
            } else if (WidgetIntents.isLaunchSearch(getIntent())) {
                openSearch();
            }
        }

        shortcuts = new ShortcutRegistry(this);
        shortcuts.setDefaultAction(new NoSelectionAction(shortcuts) {
            @Override
            public void onShortcutFired(int keyCode, char character) {
                openSearch();
            }
        });
        itemController.setShortcutTarget(shortcuts);
    }

    /**
     * A hub row's Categorize item (CategorizeMenuHelper) comes back here through HubIntentService's
     * default handler: the category picker sends the chosen names to the companion's email service.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The actions the hub takes (its manifest entry and HubIntentService's default handler): an
     * account's view, a search by a row's sender or subject, the reminder picker of a snooze, the
     * category picker of a categorize.
     */
    private void handleIntent(Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (action.equals("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW")) {
            pendingAccountId = intent.getLongExtra("account_id", -1L);
            showAccountView();
        } else if (action.equals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_SEARCH_BY_SENDER")
                || action.equals("com.garrobex.intent.action.PIM_MESSAGE_ACTION_SEARCH_BY_SUBJECT")) {
            if (isEmpty()) {
                pendingSearch = intent;
                return;
            }
            SearchTerm term = new SearchTerm();
            term.addAll(intent.getStringArrayListExtra("searchTerms"));
            openSearch();
            ((CustomSearchDelegate) getSearchListener(0)).setSearchTerm(term);
            searchFragment.setSearchQuery(intent.getStringExtra("searchBy"), true);
        } else if (action.equals("com.garrobex.action.Snooze") || action.equals("com.garrobex.action.UnSnooze")) {
            List<Entity> entities = Collections.singletonList(
                    new Entity(intent.getData(), ProfileManager.getProfileFromIntent(this, intent)));
            // The viewer's picker has chosen already (app/compose/SnoozeUtils.handleSnoozeResult).
            ReminderValue picked = intent.hasExtra("snooze_uri")
                    ? ReminderValue.fromUri(this, Uri.parse(intent.getStringExtra("snooze_uri"))) : null;
            if (picked != null) {
                snoozeUtils.snoozeItemsTo(this, picked, entities);
            } else {
                snoozeUtils.showSnoozePicker(this, entities, false);
            }
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE".equals(intent.getAction())) {
            Intent callback = new Intent(intent.getAction());
            callback.setDataAndType(intent.getData(), intent.getType());
            callback.setComponent(new ComponentName("com.garrobex.infrastructure",
                    "com.garrobex.email.service.EmailIntentService"));
            CategoryPickerDialog.newInstance(intent.getLongExtra("account_id", -1L),
                    CategoryQueries.queryByUri(this, intent.getData()), callback)
                    .show(getSupportFragmentManager(), "category_chooser");
        }
    }

    /** Selects the view of the asked account once its perspective is there. */
    private void showAccountView() {
        for (Perspective perspective : perspectiveManager.getPerspectives(new app.util.AbstractPredicate<AbstractPerspective>() {
            @Override
            public boolean test(AbstractPerspective element) {
                return element instanceof AccountPerspective
                        && ((AccountPerspective) element).getAccountId() == pendingAccountId;
            }
        })) {
            pendingAccountId = -1L;
            showPerspective(perspective.getId());
            return;
        }
    }

    /** The intent the hub was started with, once its fragments have their views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        perspectiveManager.start(getLoaderManager());
    }

    @Override
    protected void onResume() {
        super.onResume();
        runningInstance = this;
        // The learning overlay shows once; Settings > Help > Replay tutorials removes the flag.
        SharedPreferences prefs = getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("learning_overlay_done", false)) {
            prefs.edit().putBoolean("learning_overlay_done", true).apply();
            addContentView(new HubPager(this), new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        shortcuts.registerShortcuts();
        // The shown view's accounts are not notified while the hub shows them (their notifications are cleared).
        notificationUtils.onPerspectiveSwitchTo(PerspectiveManager.getSelection().getSelectedPerspectiveId());
        showPendingAlerts();
        SplatMessage splat;
        while ((splat = SplatMessageQueue.poll()) != null) {
            showSplatMessage(splat);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        shortcuts.unregisterShortcuts();
        notificationUtils.resumeAllAccounts(true, this);
        if (runningInstance == this) {
            runningInstance = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        perspectiveManager.stop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        perspectiveController.saveState(outState);
        filterBar.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (isAccountsOpen()) {
            closeAccounts();
        } else if (isInActionMode()) {
            finishSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PerspectiveManager.getController().removeObserver(this);
        if (instance == this) {
            instance = null;
        }
    }
}
