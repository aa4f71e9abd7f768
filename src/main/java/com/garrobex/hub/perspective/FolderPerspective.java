/*
 * Builds the content query for a folder-style perspective over the data graph's entity URI, and
 * supplies the intents used to open it, edit it and compose from it. createQuery checks that the
 * selection is non-null and then calls buildQuery, which adds its settings one after another. It
 * picks a projection by screen size and a query mode by the conversation setting and the account
 * selection. It then adds state, trash-group, link, mime-type, selection and timestamp clauses,
 * and orders the result last. Trash exclusion reads the folder cache through PerspectiveManager's
 * static accessor and is skipped while that cache is null or empty.
 */
package com.garrobex.hub.perspective;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.folders.FolderActivity;
import com.garrobex.hub.settings.EditHubSettingsActivity;
import com.garrobex.hub.settings.SettingsPreferences;
import com.garrobex.hub.ui.ComposeDisambiguatorActivity;
import com.garrobex.hub.ui.HubActivity;
import com.garrobex.menu.RequestedItem;
import com.google.common.collect.ImmutableList;

import app.account.AccountCollection;
import app.bootstrap.AccountGroupSorter;
import app.filter.MessageStateFilter;
import app.folders.query.FolderSource;
import app.log.DeviceUtils;
import app.query.MimeTypeFilter;
import app.query.SelectionFilter;
import app.query.StateOrFilter;
import com.google.common.base.Preconditions;
import data.query.ContentQueryBuilder;
import app.query.QueryClauses;
import provider.DataGraphUris;

/**
 * A Perspective shows a combination of elements from multiple groups of data organized into a list.
 */
public class FolderPerspective extends AbstractPerspective {

    /**
     * Constructs a Perspective for list of data collected from the data source by specified filters.
     *
     * @param perspectiveId   A Perspective ID
     * @param name            A name of the Perspective
     * @param key             A key for storage/retrieval of the perspective
     * @param perspectiveType A type of the Perspective
     * @param sortOrder       A position in the list of perspectives
     * @param dataSource      A Data source for a Perspective
     * @param folderSource    A Folder source for a Perspective
     * @param filters         Filters for a query
     * @param searchTerm      Search Term to search for
     */
    public FolderPerspective(long perspectiveId, String name, String key, int perspectiveType,
            int sortOrder, AccountCollection dataSource, FolderSource folderSource,
            SparseBooleanArray filters, SearchTerm searchTerm) {
        super(perspectiveId, name, key, perspectiveType, sortOrder, dataSource, folderSource, filters, searchTerm);
    }

    /**
     * Returns the builder unbuilt; createQuery calls build on it, and clauses accumulate in the
     * order the steps below run.
     */
    protected ContentQueryBuilder buildQuery(SelectionState selection, SettingsPreferences settings) {
        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        final Uri source = DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_W_SEP_URI);
        Uri sourceUri = source;
        // The inherited limit goes on the URI only when no account is selected; with a selected
        // account, addTimestampSelection runs near the end instead.
        if (!selection.hasSelectedAccount()) {
            sourceUri = source.buildUpon().appendQueryParameter("limit", Integer.toString(limit)).build();
        }
        // linksOnly holds only in conversation mode with no account selected. For example,
        // conversation mode with an account selected gives false, so the query uses mode 1 and the
        // plain link values.
        boolean linksOnly = settings.isConversationMode() && !selection.hasSelectedAccount();
        // Set once an account/group restriction has been added.
        boolean groupsFiltered = false;
        if (DeviceUtils.isLargeScreen(HubActivity.getInstance())) {
            queryBuilder.setProjection(app.datagraph.DataGraphUris.Columns.ENTITY_PROJECTION);
        } else {
            queryBuilder.setProjection(app.datagraph.DataGraphUris.Columns.LINK_PROJECTION);
        }
        if (linksOnly) {
            // Mode 2 goes with linksOnly and mode 1 with every other case; the link clauses
            // further down use bracketed values only in mode 2.
            sourceUri = DataGraphUris.withQueryMode(sourceUri, 2);
        } else {
            sourceUri = DataGraphUris.withQueryMode(sourceUri, 1);
        }
        queryBuilder.setUri(sourceUri);
        // Every query built here requires bit 4 of system_state, whatever the display mode.
        queryBuilder.where(QueryClauses.hasBits("system_state", 4L));
        if (settings.getFiledDisplayMode() == SettingsPreferences.FiledDisplayMode.FOLDER_ONLY) {
            // FOLDER_ONLY hands state filtering to StateOrFilter and skips the trash exclusion, so
            // groupsFiltered stays false on this path.
            new StateOrFilter().apply(queryBuilder, selection, settings);
        } else {
            if (!linksOnly) {
                queryBuilder.where(QueryClauses.hasBits("state", 16777216L));
            }
            // getFolderManager is null until PerspectiveManager.init has run, and the trash cache
            // must hold entries before any account is checked.
            if ((PerspectiveManager.getFolderManager() != null) &&
                    PerspectiveManager.getFolderManager().getTrashFolderCache().hasEntries()) {
                // Each account whose trash group is known gets a NOT (account_id AND group_id)
                // clause. groupsFiltered turns true as soon as one account is visited, even when
                // that account has no trash group.
                for (Long accountId : dataSource.getIds()) {
                    Long groupId = PerspectiveManager.getFolderManager().getTrashFolderCache().getTrashGroupId(accountId);
                    if (groupId != null) {
                        queryBuilder.whereNotAnd(QueryClauses.equal("account_id", accountId)
                                .and(QueryClauses.equal("group_id", groupId)));
                    }
                    groupsFiltered = true;
                }
            }
        }
        // For an app.hubitem.FolderPerspective, rows are limited to one linked mime and link type
        // 1. Links-only mode wraps both values in brackets, for example "[1]", and the other mode
        // compares them bare, for example "1".
        if (this instanceof app.hubitem.FolderPerspective) {
            if (linksOnly) {
                queryBuilder.where(QueryClauses.equal("linked_entity_mimes",
                        "[vnd.android.cursor.item/vnd.bb.email-sender]"));
                queryBuilder.where(QueryClauses.equal("link_types",
                        "[" + String.valueOf(1) + "]"));
                queryBuilder.groupBy("_id");
            } else {
                queryBuilder.where(QueryClauses.equal("linked_entity_mimes",
                        "vnd.android.cursor.item/vnd.bb.email-sender"));
                queryBuilder.where(QueryClauses.equal("link_types",
                        String.valueOf(1)));
                queryBuilder.groupBy("_id");
            }
        } else {
            // With folder links excluded, links-only mode asks for empty bracketed lists. The
            // other mode passes a mime_type condition through linked_entity_conditions and an
            // empty link_types.
            if (settings.isExcludeFolderLinks()) {
                if (linksOnly) {
                    queryBuilder.where(QueryClauses.equal("linked_entity_mimes", "[]"));
                    queryBuilder.where(QueryClauses.equal("link_types", "[]"));
                    queryBuilder.groupBy("_id");
                } else {
                    queryBuilder.where(QueryClauses.equal("linked_entity_conditions",
                            "( mime_type IS NULL OR mime_type!='vnd.android.cursor.item/vnd.bb.email-folder')"));
                    queryBuilder.where(QueryClauses.equal("link_types", ""));
                    queryBuilder.groupBy("_id");
                }
            } else if (linksOnly && groupsFiltered) {
                queryBuilder.where(QueryClauses.equal("linked_entity_mimes", ""));
                queryBuilder.where(QueryClauses.equal("link_types", ""));
                queryBuilder.groupBy("_id");
            }
        }
        // The mime-type, state and selection filters always run, in this order, after the
        // branch-specific clauses.
        new MimeTypeFilter(dataSource, "account_id").apply(queryBuilder, selection, settings);
        addStateSelection(queryBuilder, settings.isShowSent(), settings.isFiledShownInAccountView(), linksOnly);
        new SelectionFilter().apply(queryBuilder, selection, settings);
        if (selection.hasSelectedAccount()) {
            addTimestampSelection(selection, queryBuilder);
        }
        // Newest first by timestamp_override, with _id breaking ties.
        queryBuilder.orderByDescCollated("timestamp_override", "_id");
        return queryBuilder;
    }

    @Override
    public Intent createOpenIntent(Context context) {
        Intent openIntent = new Intent(context, FolderActivity.class);
        openIntent.putExtra("perspective_id", perspectiveId);
        return openIntent;
    }

    @Override
    public ContentQuery createQuery(SelectionState selection, SettingsPreferences settings) {
        // A null selection throws NullPointerException here; settings is not checked before
        // buildQuery reads it.
        Preconditions.checkNotNull(selection);
        return buildQuery(selection, settings).build();
    }

    @Override
    public int getTitleResId() {
        // The title resource comes from AccountGroupSorter rather than from this perspective's own
        // fields.
        return AccountGroupSorter.getHubViewGroupId();
    }

    @Override
    public Intent createSettingsIntent(Context context) {
        // The edit intent carries the same perspective_id extra as createOpenIntent, plus
        // ACTION_EDIT.
        Intent intent = new Intent(context, EditHubSettingsActivity.class);
        intent.putExtra("perspective_id", perspectiveId);
        intent.setAction(Intent.ACTION_EDIT);
        return intent;
    }

    @Override
    public Intent createComposeIntent(Context context) {
        return new Intent(context, ComposeDisambiguatorActivity.class);
    }

    @Override
    public ImmutableList<Long> getAccountIds() {
        // Only accounts accepted by MessageStateFilter are returned, so the list can be shorter
        // than the data source's full id list.
        MessageStateFilter predicate = new MessageStateFilter();
        return dataSource.getMatchingIds(predicate);
    }

    @Override
    public PerspectiveMemento getMemento() {
        return null;
    }

    @Override
    public boolean isCombined() {
        return false;
    }

    @Override
    public RequestedItem getRequestedItem() {
        return null;
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
