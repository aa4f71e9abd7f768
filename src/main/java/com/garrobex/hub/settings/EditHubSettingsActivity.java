/*
 * Edits which accounts the Hub perspective shows, for the perspective id given by the launching
 * intent or by saved state. Only the name and the account selection take part: the filter, search
 * and label setters do nothing, and each memento carries an empty state array and a null search
 * term and sender list. Toggling an account updates the show-in-Hub preference, may clear that
 * account's notifications, broadcasts a widget update and saves the perspective. Back and home
 * also save, and onStart/onStop keep a memento snapshot in the same way as the custom view screen.
 */
package com.garrobex.hub.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.hub.R;
import com.garrobex.hub.notifications.NotificationChannelHelper;
import com.garrobex.hub.perspective.Perspective;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.perspective.SearchTerm;
import com.garrobex.hub.settings.CategoryEditorPresenter.CategoryFilter;
import com.garrobex.hub.widget.HubAppWidgetProvider;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import pim.notification.PimNotifications;

/**
 * Settings screen for choosing which accounts are shown in the Hub.
 */
public class EditHubSettingsActivity
        extends AppCompatActivity
        implements Perspective.PerspectiveListener, AccountEditorPresenter.SelectionListener {
    private SettingsPreferences hubEditor;
    private PerspectiveManager perspectiveManager;
    private AccountEditorPresenter accountPresenter;
    /**
     * Only set through setTitle from a restored memento or the perspective listener; it becomes
     * the name in every memento built here.
     */
    private String name;
    /**
     * Created empty in onCreate and never filled, so every saved memento carries no state filters.
     */
    private SparseBooleanArray selectedStates;
    private long perspectiveId = -1;
    private PerspectiveMemento savedMemento;

    /**
     * Most setters called here are empty in this class, so in practice only the name and the
     * account selection are restored.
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
    }

    /**
     * Builds the memento based upon current settings
     *
     * @return memento that can be saved
     */
    private PerspectiveMemento buildMemento() {
        // Null search term and sender list, since this screen edits neither.
        return new PerspectiveMemento(
                getName(),
                accountPresenter.getSelectedAccountIds(),
                selectedStates,
                null,
                null,
                accountPresenter.getAllSelectedAccountIds());
    }

    private String getName() {
        return name;
    }

    private void setupToolbar(int title) {
        Toolbar toolbar = findViewById(R.id.view_toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void setTitle(String title) {
        name = title;
    }

    @Override
    public void setUnreadOnly(boolean unreadOnly) {
    }

    @Override
    public void setChecked(boolean checked) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hub_view_settings);

        Intent starter = getIntent();
        if (starter != null) {
            perspectiveId = starter.getLongExtra("perspective_id", -1L);
        }

        hubEditor = new SettingsPreferences(this);

        perspectiveManager = new PerspectiveManager(this, getLoaderManager());

        AccountEditorView accountView = findViewById(R.id.view_accounts);
        accountPresenter = new AccountEditorPresenter(accountView, perspectiveManager, hubEditor, this);

        setupToolbar(R.string.blackberry_hub);

        selectedStates = new SparseBooleanArray();

        // Saved state replaces the intent's id when the activity is recreated.
        if (savedInstanceState != null) {
            savedMemento = savedInstanceState.getParcelable("view_settings_memento");
            perspectiveId = savedInstanceState.getLong("view_settings_perspective_id");
        }
        // Throws IllegalStateException when neither the intent nor saved state provided an id.
        Preconditions.checkState(perspectiveId != -1, "Missing Perspective Id for Hub");
    }

    /**
     * Writes over the existing Hub perspective; there is no separate create path here.
     */
    void saveMemento() {
        PerspectiveMemento memento = buildMemento();
        perspectiveManager.savePerspective(perspectiveId, memento);
    }

    @Override
    public void setFlagged(boolean flagged) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saves on every back press.
        saveMemento();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                saveMemento();
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedMemento = buildMemento();
        outState.putParcelable("view_settings_memento", savedMemento);
        outState.putLong("view_settings_perspective_id", perspectiveId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // No snapshot means a first start, so the stored perspective is asked for its values by
        // registering this activity as its listener.
        if (savedMemento == null) {
            perspectiveManager.findPerspective(perspectiveId).addListener(this);
        } else {
            restoreMemento(savedMemento);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        savedMemento = buildMemento();
    }

    @Override
    public void setAccountIds(List<Long> accountIds) {
        accountPresenter.setSelectedIds(accountIds);
    }

    @Override
    public void setCategoryFilters(Map<Long, CategoryFilter> filterDisplayList) {

    }

    @Override
    public void onHubToggled(long accountId, Boolean isActive) {
        // The preference is written first, so the widget broadcast and the saved memento below
        // reflect the new choice.
        hubEditor.setAccountShowInHub(accountId, isActive);
        Context context = getApplicationContext();
        // When an account is hidden, its notifications are cleared unless its notification
        // preferences show it separately.
        if (!isActive) {
            if(!NotificationChannelHelper.isShowSeparate(context, NotificationChannelHelper.getAccountPreferences(context, accountId))) {
                PimNotifications.clearAllNotifications(context, accountId, false);
            }
        }
        // Delivered only to receivers holding the given permission.
        sendBroadcast(HubAppWidgetProvider.createCustomViewSettingIntent(), "com.garrobex.pim.permission.INTERNAL");
        PerspectiveMemento memento = buildMemento();
        perspectiveManager.savePerspective(perspectiveId, memento);
    }

    @Override
    public void setLabels(List<String> labels) {

    }

    @Override
    public void setSearchTerm(SearchTerm term) {

    }
}
