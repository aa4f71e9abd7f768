/*
 * Lets the user create or edit a saved view (perspective) built from selected accounts, state
 * filters (unread, flagged, attachments, important), a search term, sender addresses and
 * per-account category filters. Presenters and widgets report changes back through listener
 * callbacks, and onFilterChanged, onHubToggled and onFilterStatesChanged each rebuild a
 * PerspectiveMemento from the current widgets and save it at once under perspectiveId. Edit mode
 * needs both a perspective id and the ACTION_EDIT action: it saves on back or home, while create
 * mode saves only through the save menu item. A memento snapshot is kept across onStop and
 * instance-state saves; onStart either restores from it or, when editing with no snapshot,
 * registers this activity as a listener on the stored perspective.
 */
package com.garrobex.hub.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.settings.CategoryEditorPresenter.CategoryFilter;
import com.garrobex.hub.ui.search.SearchLoaderCallbacks;
import com.garrobex.hub.ui.search.SearchTermAdapter;
import com.garrobex.hub.widget.HubAppWidgetProvider;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.email.EmailContact;
import com.garrobex.widget.tags.contact.email.EmailTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.account.Account2;
import app.bootstrap.PermissionUtils;
import app.filter.ExcludeAccountItemFilter;
import app.search.SearchableInfo;

/**
 * Settings window for modifying and create a new custom view
 */
public class CustomViewSettingsActivity
        extends AppCompatActivity
        implements Perspective.PerspectiveListener,
        SearchLoaderCallbacks.SearchResultListener,
        AccountEditorPresenter.SelectionListener,
        StateFilterPresenter.FilterView,
        CategoryEditorPresenter.CategoryFilterListener {
    /**
     * True while the trimmed name text is non-empty; onPrepareOptionsMenu uses it to enable or
     * disable the save item.
     */
    private boolean hasName;
    /**
     * Stays -1 for a new view; any other value is the id of the perspective being edited and is
     * passed to every savePerspective call.
     */
    private long perspectiveId = -1;

    private PerspectiveManager perspectiveManager;
    private AccountEditorPresenter accountPresenter;
    private StateFilterPresenter stateFilterPresenter;
    /**
     * Category filters keyed by account id; setCategoryFilters replaces the whole map, while
     * account toggles and filter changes add or remove single entries.
     */
    private Map<Long, CategoryFilter> categoryFilters;
    private CategoryEditorPresenter categoryEditorPresenter;
    private TextView nameView;
    private EmailTags senderTags;
    /**
     * Stays null until onFilterStatesChanged runs; while null, the auto-save callbacks ask
     * stateFilterPresenter for the states instead.
     */
    private SparseBooleanArray selectedStates = null;
    private CategoryEditorView categoryEditorView;

    /**
     * Snapshot restored in onStart; refreshed in onStop and onSaveInstanceState, and read back
     * from the bundle in onCreate.
     */
    private PerspectiveMemento savedMemento;

    private SearchLoaderCallbacks loaderCallbacks;

    private SearchTermAdapter searchTermAdapter;

    private SearchTerm searchTerm;
    /**
     * Intent action; isEditing compares it against ACTION_EDIT.
     */
    private String action;

    /**
     * Explicitly selected account ids take priority, and the memento's full account list is used
     * only when that selection is null. setChecked drives the attachment filter and setEnabled
     * drives the high-importance filter.
     */
    private void restoreMemento(PerspectiveMemento memento) {
        setTitle(memento.name());
        if (memento.selectedAccountIds() != null) {
            setAccountIds(memento.selectedAccountIds());
        } else {
            setAccountIds(memento.accountIds());
        }
        setUnreadOnly(memento.isUnRead());
        setFlagged(memento.isFlagged());
        setChecked(memento.isAttachments());
        setEnabled(memento.isImportant());

        setSearchTerm(memento.searchTerm());
        setLabels(memento.senders());
        setCategoryFilters(memento.getCategoryFilters());
    }

    /**
     * Rejects a view with no accounts by showing the same failure toast used for an empty name.
     */
    private boolean hasAccounts(PerspectiveMemento memento) {

        if (memento.accountIds().size() == 0) {
            Toast.makeText(this, R.string.custom_view_save_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Checks run in order, so an empty name reports the generic failure before any duplicate
     * lookup; any perspective returned by the filter built from this name and id counts as a
     * clash.
     */
    private boolean validateName(String name, long perspectiveId) {
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.custom_view_save_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (perspectiveManager.getPerspectives(new ExcludeAccountItemFilter(name, perspectiveId)).size() > 0) {
            Toast.makeText(this, R.string.custom_view_same_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The search text is copied into the shared searchTerm first, so the same object the adapter
     * was built with carries the typed value. Senders come from tag group 1.
     */
    private PerspectiveMemento buildMemento() {
        searchTerm.setSearchValue(getSearchValue());

        PerspectiveMemento memento = new PerspectiveMemento(getNameText(),
                accountPresenter.getSelectedAccountIds(),
                stateFilterPresenter.getFilterStates(),
                searchTerm,
                senderNames(senderTags.getTags(1)),
                accountPresenter.getAllSelectedAccountIds());

        memento.setCategoryFilters(categoryFilters);

        return memento;
    }

    /**
     * Does nothing for a view that has not been stored yet (id -1).
     */
    private void deletePerspective() {
        if (perspectiveId != -1) {
            PerspectiveMemento memento = buildMemento();

            perspectiveManager.forgetPerspective(perspectiveId);

            Map<String, Boolean> props = new HashMap<>();
            props.put("unread", memento.isUnRead());
            props.put("attachment", memento.isAttachments());
            props.put("flagged", memento.isFlagged());
            props.put("important", memento.isImportant());
        }
    }

    /**
     * A null list yields an empty result, and contacts with no selected address are skipped; for
     * example, three tags where one has no selection give a list of two addresses.
     */
    private static List<String> senderNames(List<EmailContact> addresses) {
        int count = addresses == null ? 0 : addresses.size();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            EmailContact address = addresses.get(i);
            Contact.ContactDataItem selectedAddress = address.getSelectedAddress();
            if (selectedAddress != null) {
                result.add(selectedAddress.getData());
            }
        }
        return result;
    }

    /**
     * A null title keeps whatever text the name field already shows.
     */
    @Override
    public void setTitle(String title) {
        if (title != null) {
            nameView.setText(title);
        }
    }

    /**
     * Re-reads the field from the layout on each call and returns its plain text.
     */
    private String getSearchValue() {
        TextView searchValueText = findViewById(R.id.search_value);
        return new SpannableString(searchValueText.getText()).toString();
    }

    /**
     * Focus is cleared from the content view before reading, and the result is trimmed, so "
     * Inbox " becomes "Inbox" and an all-space name counts as empty in validateName.
     */
    private String getNameText() {
        getWindow().getDecorView().findViewById(android.R.id.content).clearFocus();
        return nameView.getText().toString().trim();
    }

    /**
     * Validation runs first and the memento is built only after the name passes; a failing check
     * leaves a toast and returns without saving.
     */
    void saveView() {
        if (!validateName(getNameText(), perspectiveId)) {
            return;
        }

        PerspectiveMemento memento = buildMemento();

        if (!hasAccounts(memento)) {
            return;
        }

        // Editing overwrites the existing perspective and broadcasts the widget update intent,
        // delivered only to receivers holding the given permission; creating stores a new memento
        // instead.
        if (isEditing()) {
            perspectiveManager.savePerspective(perspectiveId, memento);
            sendBroadcast(HubAppWidgetProvider.createCustomViewSettingIntent(), "com.garrobex.pim.permission.INTERNAL");
        } else {
            perspectiveManager.saveMemento(memento);
        }

        Map<String, Object> props = new HashMap<>();
        props.put("unread", memento.isUnRead());
        props.put("attachment", memento.isAttachments());
        props.put("flagged", memento.isFlagged());
        props.put("important", memento.isImportant());
        props.put("senders", memento.senders() != null ? memento.senders().size() : 0);
    }

    @Override
    public void setUnreadOnly(boolean unreadOnly) {
        stateFilterPresenter.setUnreadFilter(unreadOnly);
    }

    @Override
    public void onSearchablesLoaded(SearchableInfo searchable) {
        searchTermAdapter.populateFromSearchables(searchable);
    }

    /**
     * A null search value leaves the text field as it is, but the adapter is still handed the
     * term.
     */
    @Override
    public void setSearchTerm(SearchTerm terms) {
        TextView searchValueText = findViewById(R.id.search_value);
        String searchValue = terms.getSearchValue();
        if (searchValue != null) {
            searchValueText.setText(searchValue);
        }
        searchTermAdapter.setSearchTerm(terms);
    }

    @Override
    public void setFlagged(boolean flagged) {
        stateFilterPresenter.setFlaggedFilter(flagged);
    }

    @Override
    public void setChecked(boolean checked) {
        stateFilterPresenter.setAttachmentFilter(checked);
    }

    /**
     * Listener from the category editor for when a category filter is changed. Stores the new
     * filter and saves the perspective.
     *
     * @param accountID the account pertaining to the category
     * @param filter    the new filter, or null to remove it
     */
    @Override
    public void onFilterChanged(Long accountID, CategoryFilter filter) {
        if (filter == null) {
            categoryFilters.remove(accountID);
        } else {
            categoryFilters.put(accountID, filter);
        }
        // Uses the states last reported by onFilterStatesChanged when there are any, otherwise the
        // presenter's current states.
        PerspectiveMemento memento = new PerspectiveMemento(getNameText(),
                accountPresenter.getSelectedAccountIds(),
                selectedStates == null ? stateFilterPresenter.getFilterStates() : selectedStates,
                searchTerm,
                senderNames(senderTags.getTags(1)),
                accountPresenter.getAllSelectedAccountIds());
        memento.setCategoryFilters(categoryFilters);

        perspectiveManager.savePerspective(perspectiveId, memento);
    }

    /**
     * Toggle callback from the account editor, adding or removing the account from the
     * category editor and saving the perspective.
     *
     * @param id      the toggled account
     * @param checked the on/off state
     */
    @Override
    public void onHubToggled(long id, Boolean checked) {
        // Turning an account on adds it to the category editor with a fresh CategoryFilter,
        // replacing any filter already stored for that id; turning it off drops both the editor
        // row and the filter.
        Account2 account = perspectiveManager.getAccount(id);
        if (checked.booleanValue()) {
            categoryEditorView.addAccount(account);
            categoryFilters.put(id, new CategoryFilter());
        } else {
            categoryEditorView.removeAccount(account);
            categoryFilters.remove(id);
        }
        PerspectiveMemento memento = new PerspectiveMemento(getNameText(),
                accountPresenter.getSelectedAccountIds(),
                selectedStates == null ? stateFilterPresenter.getFilterStates() : selectedStates,
                searchTerm,
                senderNames(senderTags.getTags(1)),
                accountPresenter.getAllSelectedAccountIds());
        memento.setCategoryFilters(categoryFilters);

        perspectiveManager.savePerspective(perspectiveId, memento);
    }

    @Override
    public void setCategoryFilters(Map<Long, CategoryFilter> filterDisplayList) {
        // Passing the map already held returns early, so accounts are not added to the editor a
        // second time.
        if (categoryFilters == filterDisplayList) {
            return;
        }
        // A null argument starts an empty map, so later put and remove calls have a map to work
        // on.
        if (filterDisplayList == null) {
            categoryFilters = new HashMap<>();
        } else {
            categoryFilters = filterDisplayList;
        }
        // Each account in the map is added to the editor with its own filter before the presenter
        // receives the same map.
        for (long accountId : categoryFilters.keySet()) {
            Account2 account = perspectiveManager.getAccount(accountId);
            CategoryFilter filter = categoryFilters.get(accountId);
            categoryEditorView.addAccountWithFilter(account, filter);
        }
        categoryEditorPresenter.setFilters(categoryFilters);
    }

    @Override
    public void setEnabled(boolean enabled) {
        stateFilterPresenter.setHighImportanceFilter(enabled);
    }

    /**
     * Listener from the state filter for when the active state filters are set. Saves the
     * perspective with the selected state filter items.
     *
     * @param selectedStates array of selected state filters
     */
    @Override
    public void onFilterStatesChanged(final SparseBooleanArray selectedStates) {
        // Stored so that later saves from onFilterChanged and onHubToggled reuse these states.
        this.selectedStates = selectedStates;
        PerspectiveMemento memento = new PerspectiveMemento(getNameText(),
                accountPresenter.getSelectedAccountIds(),
                this.selectedStates,
                searchTerm,
                senderNames(senderTags.getTags(1)),
                accountPresenter.getAllSelectedAccountIds());
        memento.setCategoryFilters(categoryFilters);

        perspectiveManager.savePerspective(perspectiveId, memento);
    }

    @Override
    public void setLabels(final List<String> labels) {
        // Null leaves the sender tags untouched; otherwise every existing tag is replaced by the
        // given addresses.
        if (labels != null) {
            senderTags.clearTags();
            senderTags.addAddresses(labels.toArray(new String[0]));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Only edit mode saves here; in create mode, going back discards the form.
        if (isEditing()) {
            saveView();
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When permissions are not in place the activity finishes before any layout is set, and
        // the rest of onCreate is skipped.
        if(!PermissionUtils.ensurePermissions(this)){
            finish();
            return;
        }

        setContentView(R.layout.view_settings);

        Intent starter = getIntent();
        if (starter != null) {
            action = starter.getAction();
            // Defaults to -1 when the extra is absent, which means a new view.
            perspectiveId = starter.getLongExtra("perspective_id", -1L);
        }

        nameView = findViewById(R.id.name_value);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The menu is invalidated only when the empty or non-empty state flips, not on
                // every keystroke.
                boolean hasName = !TextUtils.isEmpty(s.toString().trim());
                if (CustomViewSettingsActivity.this.hasName != hasName) {
                    CustomViewSettingsActivity.this.hasName = hasName;
                    // Trigger onPrepareOptionsMenu() to evaluate the save icon
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        SettingsPreferences hubSettings = new SettingsPreferences(this);

        perspectiveManager = new PerspectiveManager(this, getLoaderManager());
        AccountEditorView accountView = findViewById(R.id.view_accounts);
        accountPresenter = new AccountEditorPresenter(accountView, perspectiveManager, hubSettings, this);

        StateFilterEditorView stateFilterView = findViewById(R.id.view_filters);
        stateFilterPresenter = new StateFilterPresenter(stateFilterView, this);

        senderTags = findViewById(R.id.senders);

        categoryEditorView = findViewById(R.id.category_editor_view);
        categoryEditorPresenter = new CategoryEditorPresenter(categoryEditorView, this);
        categoryFilters = new HashMap<>();

        loaderCallbacks = new SearchLoaderCallbacks(this);
        loaderCallbacks.addListener(this);

        searchTerm = new SearchTerm();

        searchTermAdapter = new SearchTermAdapter(this, searchTerm);
        Spinner searchTerms = findViewById(R.id.searchTerm);
        searchTerms.setAdapter(searchTermAdapter);

        setupToolbar();

        // Saved state takes priority over the intent for the id and the action.
        if (savedInstanceState != null) {
            savedMemento = savedInstanceState.getParcelable("view_settings_memento");
            perspectiveId = savedInstanceState.getLong("view_settings_perspective_id");
            action = savedInstanceState.getString("view_settings_action");
        } else {
            // For a new view the empty form becomes the snapshot, so onStart restores it instead
            // of looking up a perspective.
            if (!isEditing()) {
                savedMemento = buildMemento();
            }
        }
        // Starts the searchables loader, whose results reach onSearchablesLoaded through
        // loaderCallbacks.
        getLoaderManager().initLoader(5, Bundle.EMPTY, loaderCallbacks);
    }

    /**
     * An id without ACTION_EDIT still counts as creating, so the save item is shown and back does
     * not save.
     */
    private boolean isEditing() {
        return perspectiveId != -1 &&
                action != null &&
                action.equals(Intent.ACTION_EDIT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_custom_view_settings, menu);
        return true;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.view_toolbar);
        // The title depends only on the id, while the close icon below depends on isEditing.
        toolbar.setTitle(perspectiveId == -1 ? R.string.view_activity_create_title : R.string.view_activity_edit_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (!isEditing()) {
                actionBar.setHomeAsUpIndicator(R.drawable.action_ic_close_24dp);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Home saves only in edit mode and then always finishes, even if saving stopped on a
            // validation toast.
            case android.R.id.home:
                // It should save PerspectiveMemento if is editing.
                if (isEditing()) {
                    saveView();
                }
                finish();
                return true;
            case R.id.action_save:
                // finish() runs only when validation passed; otherwise a toast is shown and the form stays.
                if (validateName(getNameText(), perspectiveId) && hasAccounts(buildMemento())) {
                    saveView();
                    finish();
                }
                return true;
            // Deletion is a no-op for an unsaved view, but the activity still finishes.
            case R.id.view_settings_delete:
                deletePerspective();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem delete = menu.findItem(R.id.view_settings_delete);
        MenuItem save = menu.findItem(R.id.action_save);

        // Delete is shown only while editing and save only while creating; save is also disabled
        // until the name is non-empty.
        boolean isEditing = isEditing();
        delete.setVisible(isEditing);
        save.setVisible(!isEditing);
        save.setEnabled(hasName); // Enable/Disable base on (name is not empty)

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rebuilt from the widgets so the bundle holds the latest form state.
        savedMemento = buildMemento();
        outState.putParcelable("view_settings_memento", savedMemento);
        outState.putLong("view_settings_perspective_id", perspectiveId);
        outState.putString("view_settings_action", action);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an edit with no snapshot loads from the stored perspective; every other case
        // restores the snapshot, which onCreate or onStop has filled.
        if (savedMemento == null && isEditing()) {
            perspectiveManager.findPerspective(perspectiveId).addListener(this);
        } else {
            restoreMemento(savedMemento);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snapshot taken on stop so that a return to onStart restores what was typed instead of
        // reloading the stored perspective.
        savedMemento = buildMemento();
    }

    @Override
    public void setAccountIds(List<Long> accountIds) {
        accountPresenter.setSelectedIds(accountIds);
    }
}
