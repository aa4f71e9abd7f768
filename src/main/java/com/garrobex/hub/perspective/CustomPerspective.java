package com.garrobex.hub.perspective;

import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;

import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.settings.CategoryEditorPresenter;
import com.garrobex.hub.settings.CustomViewSettingsActivity;
import com.garrobex.hub.settings.SettingsPreferences;
import com.google.common.collect.ImmutableList;

import app.account.AccountCollection;
import app.folders.query.FolderSource;
import app.hubitem.FlagSet;
import data.query.ContentQueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A view the user made: chosen accounts, state filters, a search term and senders. It is saved
 * as a PerspectiveMemento.
 */
public class CustomPerspective extends AbstractPerspective {
    private final List<String> senders;
    private Map<Long, CategoryEditorPresenter.CategoryFilter> categoryFilters;

    public CustomPerspective(long perspectiveId, String title, String packageName, int groupId,
            int iconResId, AccountCollection dataSource, FolderSource folderSource,
            SparseBooleanArray filters, SearchTerm searchTerm, List<String> senders) {
        super(perspectiveId, title, packageName, groupId, iconResId, dataSource, folderSource,
                filters, searchTerm);
        this.senders = senders == null ? new ArrayList<String>() : senders;
    }

    public void setCategoryFilters(Map<Long, CategoryEditorPresenter.CategoryFilter> categoryFilters) {
        this.categoryFilters = categoryFilters;
    }

    @Override
    public void addListener(PerspectiveListener listener) {
        super.addListener(listener);
        if (categoryFilters != null) {
            listener.setCategoryFilters(categoryFilters);
        }
    }

    @Override
    public PerspectiveMemento getMemento() {
        PerspectiveMemento memento = new PerspectiveMemento(title, dataSource.getIds(), filters,
                searchTerm, senders, dataSource.getCachedIds());
        memento.setCategoryFilters(categoryFilters);
        return memento;
    }

    @Override
    public List<String> getLabels() {
        return Collections.unmodifiableList(senders);
    }

    @Override
    public ImmutableList<Long> getAccountIds() {
        return dataSource.getIds();
    }

    /**
     * The perspective's query with its state filters added.
     */
    @Override
    protected ContentQueryBuilder buildQuery(SelectionState selection, SettingsPreferences settings) {
        ContentQueryBuilder builder = super.buildQuery(selection, settings);
        FlagSet flags = new FlagSet("state");
        for (int i = 0; i < filters.size(); i++) {
            if (filters.valueAt(i)) {
                flags.set(filters.keyAt(i));
            }
        }
        flags.addQueryFilter(builder);
        return builder;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean isCombined() {
        return true;
    }

    @Override
    public Intent createOpenIntent(Context context) {
        Intent openIntent = new Intent(context, FolderActivity.class);
        openIntent.putExtra("perspective_id", perspectiveId);
        return openIntent;
    }

    @Override
    public Intent createSettingsIntent(Context context) {
        Intent intent = new Intent(context, CustomViewSettingsActivity.class);
        intent.putExtra("perspective_id", perspectiveId);
        intent.setAction(Intent.ACTION_EDIT);
        return intent;
    }
}
