package app.folder;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MenuItemCompat;

import com.garrobex.menu.MenuItemDetails;
import com.garrobex.profile.ProfileManager;
import com.garrobex.ui.appbar.BarItem;

import java.util.ArrayList;
import java.util.Collection;

import app.account2.AccountRecord;
import app.attachment3.AccountUtilities;
import app.folder2.FolderServiceClient;
import app.intent2.ActionModeStub;
import app.intent2.EmptyActionModeCallback;
import app.intent2.KeyboardUtils;
import app.log.AccountUtils;
import app.log.Logger;
import app.overlay.OverlayFragment;
import app.res2.BackgroundResources;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.MenuResources;
import app.res2.StringIds;
import search.SearchHost;
import search.SearchListener;

/**
 * FolderActivity2 provides the base folder activity user interface, including the toolbar, toolbar
 * title, toolbar header, search functionality and the folder list.
 */
public abstract class FolderActivity2 extends AppCompatActivity
        implements SearchHost.Provider,  FolderActionListener {
    // Tag used to identify log messages from this class
    private static final String TAG = "HubFolderActivity";
    // Tag use to identify the Folder type fragment
    private static final String FRAGMENT_TAG_FOLDER = "folder_fragment";
    // Tag use to identify the Hints fragment
    private static final String FRAGMENT_TAG_HINTS = "hints_fragment";

    private enum SearchState {
        SEARCHING,
        SEARCH_INACTIVE
    };


    protected String multiSelectAction;
    protected String intentAction = null;
    private long accountId = -1;
    protected long sourceFolderId = -1;
    private FolderListStyler folderFragment;
    private FolderListHelper presenter;
    // Manages the contextual action bar when in multi-select mode
    private ActionModeStub contextualActionBar;
    private ArrayList<String> folderEntityUris;
    private Menu menu;
    private FolderServiceClient folderService;
    private Toast toast;
    private SearchView searchView;
    private SearchState searchState = SearchState.SEARCH_INACTIVE;
    protected OverlayFragment hintsFragment;
    private TextView headerTitle;
    // Store the string the user entered in the SearchView to filter the folders according
    // to the search.
    private String searchQuery = null;
    // Toolbar configuration for ActionMode
    private EmptyActionModeCallback toolbarConfig = new EmptyActionModeCallback();
    public String title;

    /**
     * Configure key values for this action, including the toolbar title and its associated menu,
     * and set up the folder list.
     *
     * @param savedInstanceState - bundle instance of the saved state of the application.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutResources.folder_activity);

        final Intent intent = getIntent();
        if (intent != null) {
            intentAction = intent.getAction();
            if ("com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION".equals(intentAction)) {
                // Handle multiselect request
                readMultiSelectIntent(intent);
            } else {
                // Handle action request for single folder
                accountId = intent.getLongExtra("account_id", -1);
                sourceFolderId = intent.getLongExtra("src_folder_id", -1);
            }
        }

        // Only a positive id creates the service; a missing id (-1) or 0 leaves it null, though
        // hasAccountId() still counts 0 as an id. If creation throws, the activity finishes and
        // returns before the toolbar, fragments or presenter exist.
        if (accountId > 0) {
            try {
                // Create FolderServiceClient to handle action requests.
                folderService = new FolderServiceClient(accountId, FolderActivity2.this);
            } catch (Exception e) {
                Logger.error(TAG, e, "Error creating FolderService");
                Toast.makeText(this, getString(StringIds.error_folder_service), Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }

        setupToolbar();
        initFragments();

        if (savedInstanceState != null) {
            // The restored URIs are rebuilt by refreshFolderUris() in onResume.
            folderEntityUris = savedInstanceState.getStringArrayList(
                    "folder_entity_uris");
        }
        // The adapter is built after the fragments exist and before the presenter, which takes it.
        final FolderTreeAdapter adapter = createModel(savedInstanceState, intent);

        presenter = new FolderListHelper(getApplicationContext(), this, adapter, savedInstanceState);
    }

    /**
     * Decides whether create folder is shown. An account must exist, load, have the capability and
     * not be a delegate account.
     */
    private boolean isMoveAllowed() {
        FolderTreeAdapter adapter = (FolderTreeAdapter)presenter.getAdapter();
        AccountRecord account = adapter.loadAccount(accountId);
        return AccountUtils.hasAccounts(this) && account != null && account.hasCapabilityBit26() &&
                !AccountUtilities.isDelegateAccount(this, accountId);
    }

    private void tintSearchView(Resources res, int color) {
        // Update the styling of the search view: tint it and remove the start margins of the
        // search icon and the input field.

        final int search_plate = res.getIdentifier("android:id/search_plate", null, null);
        if (search_plate != 0) {
            LinearLayout searchPlateView = searchView.findViewById(search_plate);
            Drawable searchPlateBackground = searchPlateView.getBackground();
            if (searchPlateBackground != null) {
                // mutate() gives this background its own state, so the tint does not recolor other
                // views that share the same drawable.
                Drawable newDrawable = searchPlateBackground.mutate();
                newDrawable.setTint(color);
            }
        }

        final int search_src_text = res.getIdentifier("android:id/search_src_text", null, null);
        if (search_src_text != 0) {
            EditText searchSrcText = searchView.findViewById(search_src_text);
            searchSrcText.setTextColor(color);
        }

        final int search_mag_icon = res.getIdentifier("android:id/search_mag_icon", null, null);
        if (search_mag_icon != 0) {
            AppCompatImageView magIcon = searchView.findViewById(search_mag_icon);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)magIcon.getLayoutParams();
            if (params != null) {
                params.setMarginStart(0);
                magIcon.setLayoutParams(params);
            }
        }

        final int search_edit_frame = res.getIdentifier("android:id/search_edit_frame", null, null);
        if (search_edit_frame != 0) {
            LinearLayout editFrame = searchView.findViewById(search_edit_frame);
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams)editFrame.getLayoutParams();
            if (params != null) {
                params.setMarginStart(0);
                editFrame.setLayoutParams(params);
            }
        }
    }

    /**
     * Read multiselect intent to retrieve the folder id and account id necessary for
     * applying the operation to all of the selected folders.
     *
     * @param intent Multiselect intent
     */
    private void readMultiSelectIntent(Intent intent) {
        // Get the list of folders that were selected
        ArrayList<MenuItemDetails> folders = intent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        // The list must hold at least one item; get(0) throws on an empty list.
        MenuItemDetails item = folders.get(0);
        ClassLoader key = MenuItemDetails.class.getClassLoader();
        item.setExtrasClassLoader(key);
        Intent folderIntent = item.getIntent();
        accountId = folderIntent.getLongExtra("account_id", -1);
        sourceFolderId = folderIntent.getLongExtra("src_folder_id", -1);
        multiSelectAction = item.getIntent().getAction();
        // Every item is compared with the first item's source folder, and one mismatch sets the id
        // to -1. Parents 5, 5, 7 give -1, while 5, 5 keep 5. The account id and action come from
        // the first item only.
        for (MenuItemDetails folder : folders) {
            Intent itemIntent = folder.getIntent();
            long folderId = itemIntent.getLongExtra("src_folder_id",
                    -1);

            // If selected folders don't have the same parent folder, reset the parent folder id
            // to -1.
            if (sourceFolderId != folderId) {
                sourceFolderId = -1;
                break;
            }
        }
    }

    @Override
    public SearchListener getSearchListener(int id) {
        // Only the folder fragment's container maps to the presenter; any other id yields null.
        if (id == folderFragment.getListId()) {
            return presenter;
        }
        return null;
    }

    /**
     * Return this activities FolderTreeAdapter model.
     *
     * @param savedInstanceState - Bundle instance of the savedInstanceState.
     * @param intent Intent containing the information about what the folder display.
     */
    protected FolderTreeAdapter createModel(Bundle savedInstanceState, Intent intent) {
        final FolderTreeAdapter rv = new FolderTreeAdapter(
                FolderActivity2.this, savedInstanceState,
                intent.getBooleanExtra("use_current_profile", false));
        // Only a fresh launch without an explicit account id starts at the top; restored state
        // keeps its position.
        if ((savedInstanceState == null) && !hasAccountId()) {
            rv.scrollToPosition(0);
        }

        return rv;
    }

    /**
     * Initializes the application's fragments.
     */
    protected void initFragments() {
        final FragmentManager manager = getFragmentManager();
        final FragmentTransaction transaction = manager.beginTransaction();

        // Find or create the folder fragment
        folderFragment = (FolderListStyler) manager.findFragmentByTag(
                FRAGMENT_TAG_FOLDER);
        if (folderFragment == null) {
            folderFragment = new FolderListStyler();
            transaction.add(IdResources.folder_fragment_container, folderFragment, FRAGMENT_TAG_FOLDER);
        }
        hintsFragment = (OverlayFragment) manager.findFragmentByTag(FRAGMENT_TAG_HINTS);
        if (hintsFragment == null) {
            hintsFragment = new OverlayFragment();
            transaction.add(hintsFragment, FRAGMENT_TAG_HINTS);
        }
        transaction.commit();
        // Runs the transaction now rather than later, so folderFragment is attached before the
        // presenter is built and before getContainerId() or getActionBar() is called on it.
        manager.executePendingTransactions();
    }

    /**
     * Display a toast with the given toast string.
     *
     * @param string - String containing the toast that is to be displayed.
     */
    protected void showToast(final String string) {
        // Cancelling the previous toast keeps rapid calls from queueing messages. A duration of 0
        // equals Toast.LENGTH_SHORT.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, String.format(getString(StringIds.folder_toast_format), string), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    public long getAccountId() {
        return accountId;
    }

    protected FolderListStyler getFolderFragment() {
        return folderFragment;
    }

    protected FolderListHelper getPresenter() {
        return presenter;
    }

    /**
     * Builds an Intent for a selected folder.
     *
     * @param folder FolderInfo selected by user
     * @return Intent
     */
    protected Intent buildFolderIntent(final FolderInfo folder) {
        Intent intent = getIntent();
        Intent returnIntent = new Intent();
        long messageFilterState = 0;
        if (intent != null) {
            // cloneFilter copies action, data, type, categories and component but no extras, so
            // the result holds only the extras put below. A missing message_state falls back to 0.
            returnIntent = intent.cloneFilter();
            messageFilterState = intent.getLongExtra("message_state", 0);
        }

        FolderTreeAdapter adapter = (FolderTreeAdapter)getPresenter().getAdapter();
        // The folder's account must load, since a null record makes getDisplayName() throw.
        AccountRecord account = adapter.loadAccount(folder.getAccountId());
        returnIntent.putExtra("account_id", folder.getAccountId());
        returnIntent.putExtra("account_name", account.getDisplayName());
        returnIntent.putExtra("dst_folder_id", folder.getId());
        returnIntent.putExtra("folder_name", folder.getDisplayName());
        returnIntent.putExtra("message_state", messageFilterState);
        returnIntent.putExtra("folder_type", folder.getFolderType());
        return returnIntent;
    }

    /**
     * Gets the folder id specified in application launch input.
     * <code>-1</code> if one was not specified.
     *
     * @return the folder id
     */
    public long getSourceFolderId() {
        return sourceFolderId;
    }

    protected TextView getHeaderTitle() {
        return headerTitle;
    }

    /**
     * Implement the Listener for setting the selection mode.
     *
     * @param selected selection mode
     */
    @Override
    public void setSelectionMode(boolean selected) {
        // The previous stub's callback is cleared before the stub is dropped. The new stub exists
        // only when the fragment has an action bar.
        if (contextualActionBar != null) {
            contextualActionBar.clearCallback();
            contextualActionBar = null;
        }
        BarItem actionBar = folderFragment.getActionBar();
        if (actionBar != null) {
            contextualActionBar = new ActionModeStub(actionBar);
        }
        startSupportActionMode(toolbarConfig);
    }

    /**
     * Returns true if we were launched with an explicit account id.
     *
     * @return true if an account id was passed to the application
     */
    public boolean hasAccountId() {
        // True for any value but -1, including 0.
        return accountId != -1;
    }

    /**
     * Launch the Intent to start "Create Folder" Activity.
     */
    protected void launchCreateFolder() {
        Intent intent = createActionIntent();
        intent.setAction("com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER");
        intent.putExtra("account_id", getAccountId());
        intent.putExtra("folder_id", getSourceFolderId());
        try {
            ProfileManager.startActivity(this, ProfileManager.getCurrentProfile(this), intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn(FRAGMENT_TAG_FOLDER, e.toString());
        }
    }

    /**
     * Applies the current search query to the folder adapter.
     *
     * @return <code>true</code> if the search filter was applied.
     */
    protected boolean applySearchFilter() {
        // A null or empty query applies nothing and returns false, and callers then reset the
        // filter with "". Filter.filter runs asynchronously, so true means filtering has started,
        // not finished.
        if ((searchQuery != null) && (searchQuery.length() > 0)) {
            FolderTreeAdapter adapter = (FolderTreeAdapter)presenter.getAdapter();
            if (adapter != null) {
                adapter.clearFilter();
                final Filter filter = adapter.getFilter();
                filter.filter(searchQuery);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the URIs of the selectable folders that are not yet synced into
     * folderEntityUris.
     */
    protected void refreshFolderUris() {

        // The same list object is kept and refilled on each onResume. With no account id it stays
        // empty, which hides the sync-all item.
        if (folderEntityUris != null) {
            if (folderEntityUris.size() > 0) {
                folderEntityUris.clear();
            }
        } else {
            folderEntityUris = new ArrayList<String>();
        }

        if (accountId != -1) {
            for (final FolderInfo entity : getFolderEntities(accountId)) {
                if (isSelectableType(entity.getFolderType())
                        && !entity.isSyncEnabled()) {
                    folderEntityUris.add(entity.getUri());
                }
            }
        }

        // Show the sync all folders menu only if there are folders to sync.
        if (menu != null) {
            if (folderEntityUris.size() > 0) {
                menu.findItem(IdResources.menu_sync_all).setVisible(true);
            } else {
                menu.findItem(IdResources.menu_sync_all).setVisible(false);
            }
        }
    }

    /**
     * Derived classes must override this abstract method to return the collection
     * of FolderInfo entities representing the folders for the account.
     *
     * @param accountId The account id for the folders.
     */
    public abstract Collection<? extends FolderInfo> getFolderEntities(long accountId);

    /**
     * Allow derived classes to override the toolbar title id.
     */
    protected abstract int getTitleResId();

    /**
     * Determines if the specified folder type is one that can be manipulated
     * by this activity.
     *
     * @param folderType The folder type.
     * @return <code>true</code> if the folder type is one that this activity
     *     can manipulate.
     */
    private static boolean isSelectableType(int folderType) {
        // Folder types 1 to 4 are never selectable; every other value, including 0 and negatives,
        // is.
        return folderType != 1
                && folderType != 2
                && folderType != 3
                && folderType != 4;
    }

    protected boolean shouldShowHint(final SharedPreferences prefs, final String key) {
        // A key never written counts as not shown, so the hint appears until onResume stores true.
        return !prefs.getBoolean(key, false);
    }

    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // May return null when the folder fragment has no action bar; a null return lets AppCompat
        // start its default action mode instead.
        return contextualActionBar;
    }

    @Override
    public void onBackPressed() {

        // Back first leaves search, then clears a multi-select selection, and only then leaves the
        // activity. Collapsing the search item also calls this method.
        if (searchState.equals(SearchState.SEARCHING)) {
            searchState = SearchState.SEARCH_INACTIVE;
            KeyboardUtils.hideKeyboard(searchView);
            folderFragment.updateFilter("");
        } else {
            if (folderFragment.isActionModeActive()) {
                folderFragment.clearSelectionLater();
            } else {
                super.onBackPressed();
                // Loaders are cleared only after the superclass has handled back.
                final FolderTreeAdapter adapter = (FolderTreeAdapter) presenter.getAdapter();
                adapter.clearLoaders(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Need to adjust the selected view if the hints fragment is showing for the titlebar
        if (hintsFragment.isShowing()) {
            hintsFragment.showForView(
                    IdResources.toolbar,
                    getString(StringIds.titlebar_hint));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuResources.folder_menu, this.menu);
        final MenuItem searchItem = this.menu.findItem(IdResources.menu_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getResources().getString(StringIds.search_hint));
        searchView.setIconifiedByDefault(false);
        // Integer.MAX_VALUE removes the width cap, so the field can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // Tint the search view
        Context context = searchView.getContext();
        android.content.res.Resources res = context.getResources();
        tintSearchView(res, res.getColor(BackgroundResources.search_view_tint));

        if (searchState.equals(SearchState.SEARCHING)) {
            searchView.setQuery(searchQuery, true);
            searchItem.expandActionView();
        }

        setupSearchListener();
        setupExpandCollapse(searchItem);
        return super.onCreateOptionsMenu(this.menu);
    }

    private void setupSearchListener() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.debug(TAG, "onQueryTextChange: %s", newText);
                // Text changes filter only while searching. Empty text makes applySearchFilter
                // return false, which resets the filter with "".
                if (searchState.equals(SearchState.SEARCHING)) {
                    searchQuery = newText;
                    if (!applySearchFilter()) {
                        folderFragment.updateFilter("");
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only stores the query and hides the keyboard; filtering already
                // happened as the text changed.
                searchQuery = query;
                KeyboardUtils.hideKeyboard(searchView);
                searchView.clearFocus();
                return true;
            }
        });
    }

    private void setupExpandCollapse(MenuItem searchItem) {
        MenuItemCompat.setOnActionExpandListener(
                searchItem,
                new MenuItemCompat.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchView.requestFocus();
                        KeyboardUtils.showKeyboard(searchView);
                        searchState = SearchState.SEARCHING;
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // searchQuery is cleared before setQuery("") fires onQueryTextChange. That
                        // call then finds no query and resets the filter while the state is still
                        // SEARCHING. onBackPressed then leaves search mode.
                        searchQuery = null;
                        searchView.setQuery("", true);
                        onBackPressed();
                        return true;
                    }
                });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean rv = super.onKeyUp(keyCode, event);
        if (!rv) {
            // If the user is not already searching and they type alphanumeric keys
            // (or other graphics keys), then expand and search on those characters.
            if (searchState == SearchState.SEARCH_INACTIVE) {
                if ((menu != null) && (searchView != null)) {
                    int unicodeChar = event.getUnicodeChar();
                    String str = Character.toString( (char)unicodeChar);
                    boolean isGraphic = TextUtils.isGraphic(str);
                    if (isGraphic) {
                        // Seed the search with the character the user typed
                        MenuItem searchItem = menu.findItem(IdResources.menu_search);
                        searchQuery = str;
                        // Expanding first makes the expand listener set SEARCHING, so the setQuery
                        // call below reaches the filter in onQueryTextChange. Typing "a" with
                        // search closed opens search and filters on "a".
                        searchItem.expandActionView();
                        searchView.setQuery(searchQuery, false);
                        rv = true;
                    }
                }
            }
        }
        return rv;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == IdResources.menu_sync_all) {
            syncAllFolders();
        } else if (id == IdResources.menu_create_folder) {
            launchCreateFolder();
        } else  {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        menu.findItem(IdResources.menu_create_folder).setVisible(isMoveAllowed());
        if (folderEntityUris != null && folderEntityUris.size() > 0) {
            this.menu.findItem(IdResources.menu_sync_all).setVisible(true);
        } else {
            this.menu.findItem(IdResources.menu_sync_all).setVisible(false);
        }

        // If the search menu was open, then recreate the search menu so the
        // user may tap back to reveal all of their folders.
        final MenuItem searchItem = menu.findItem(IdResources.menu_search);
        if (searchState.equals(SearchState.SEARCHING)) {
            // Search is reopened only when a query exists, so back can reveal all folders.
            if (searchQuery != null) {
                searchView.setQuery(searchQuery, true);
                searchItem.expandActionView();
            }
        }

        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no accounts the toast is shown, but the activity stays open.
        if (!AccountUtils.hasAccounts(FolderActivity2.this)) {
            Toast.makeText(this, getString(StringIds.no_accounts), Toast.LENGTH_SHORT).show();
        }

        refreshFolderUris();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written right after the hint is shown, so the hint appears once. apply()
        // writes in the background.
        final String key = getResources().getString(StringIds.pref_titlebar_hint_shown);
        if (shouldShowHint(prefs, key)) {
            hintsFragment.showForView(
                    IdResources.toolbar,
                    getString(StringIds.titlebar_hint));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, true);
            editor.apply();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list saved here is read back in onCreate, and the presenter receives the same bundle
        // when it is built.
        outState.putStringArrayList("folder_entity_uris",
                folderEntityUris);
        presenter.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Folders reload every time the activity becomes visible.
        loadFolders();
    }

    @Override
    public void onDestroy() {
        // The service disconnects before the superclass teardown. The field is cleared so it
        // cannot be disconnected twice.
        if (folderService != null) {
            folderService.disconnect();
            folderService = null;
        }

        super.onDestroy();
        ProfileManager.unregisterCommunicationObserver(TAG);
    }

    /**
     * Initialize the toolbar.
     */
    private void setupToolbar() {
        final Toolbar toolbar = findViewById(IdResources.toolbar);
        final TextView toolbarTitle = findViewById(IdResources.toolbar_title);
        headerTitle = findViewById(IdResources.toolbar_header);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle(null);
        }
        toolbarTitle.setText(getTitleResId());
    }

    /**
     * Derived classes should use this method to create the intent that will be
     * forwarded to the target activity.
     */
    protected abstract Intent createActionIntent();

    /**
     * Give the derived classes an opportunity to load the folders for the
     * folder fragment.
     */
    protected abstract void loadFolders();

    /**
     * Enable syncing for all collected folders of the account.
     */
    private void syncAllFolders() {
        try {
            folderService.syncFolders(folderEntityUris);
        } catch (Exception e) {
            Logger.warn(TAG, e, "Error setting all folders for syncing");
        }
    }

    /**
     * This is the interface implementation for FolderActionListener.
     */
    @Override
    public void onAccountPicked(AccountRecord account) {
        final Intent intent;
        if (getIntent() == null) {
            intent = new Intent();
        } else {
            // cloneFilter drops the launch extras, so the result carries only account_id.
            intent = getIntent().cloneFilter();
        }
        intent.putExtra("account_id", account.getRecordId());
        setResult( Activity.RESULT_OK, intent);
        finish();
    }

}
