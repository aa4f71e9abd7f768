package com.garrobex.hub.perspective;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.LongSparseArray;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.settings.SettingsPreferences;

import app.account.AccountCache;
import app.hubitem.HubEventType;
import app.query.NullableLoaderManager;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;
import provider.DataGraphUris;

import java.util.Collection;
import java.util.List;

/**
 * Counts the unread items of every account in the data graph (the sum of secondary_count of the
 * unread rows) and gives each perspective the sum over its accounts.
 */
public class AllAccountsUnreadCounter implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOADER_ID = 4;
    static final String COUNT_COLUMN = "SUM(secondary_count)";
    static final String[] PROJECTION = new String[]{"account_id", COUNT_COLUMN};

    protected final Context context;
    protected final NullableLoaderManager loaderManager;
    protected final SettingsPreferences settings;
    protected final AccountCache accounts;
    protected final SelectionState selection;
    protected final PerspectiveCache perspectives;
    private final int loaderId;
    private boolean started;

    public AllAccountsUnreadCounter(Context context, NullableLoaderManager loaderManager,
            SettingsPreferences settings, AccountCache accounts, SelectionState selection,
            PerspectiveCache perspectives) {
        this(LOADER_ID, context, loaderManager, settings, accounts, selection, perspectives);
    }

    protected AllAccountsUnreadCounter(int loaderId, Context context, NullableLoaderManager loaderManager,
            SettingsPreferences settings, AccountCache accounts, SelectionState selection,
            PerspectiveCache perspectives) {
        this.loaderId = loaderId;
        this.context = context;
        this.loaderManager = loaderManager;
        this.settings = settings;
        this.accounts = accounts;
        this.selection = selection;
        this.perspectives = perspectives;
    }

    /**
     * Rows that count: shown in the hub (system_state bit 4) and unread (system_state bit 1
     * clear).
     */
    public static void addBaseFilters(ContentQueryBuilder builder) {
        builder.where(QueryClauses.hasBits("system_state", 4L));
        builder.where(QueryClauses.lacksBits("system_state", 1L));
    }

    /**
     * The unread count per account of the accounts and mime types given.
     */
    public static ContentQuery buildUnreadQuery(SettingsPreferences settings, Collection<Long> accountIds,
            List<String> mimeTypes) {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(PROJECTION).setUri(DataGraphUris.withQueryMode(
                DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), 1));
        addBaseFilters(builder);
        builder.where(QueryClauses.in("account_id", accountIds));
        builder.where(QueryClauses.in("mime_type", mimeTypes));
        if (!settings.isShowSent()) {
            builder.where(QueryClauses.lacksBits("state", 16L));
        }
        builder.groupBy("account_id");
        return builder.build();
    }

    protected ContentQuery createQuery() {
        ContentQueryBuilder builder = new ContentQueryBuilder();
        builder.setProjection(PROJECTION).setUri(DataGraphUris.withQueryMode(
                DataGraphUris.withDataGraphAuthority(app.datagraph.DataGraphUris.ENTITY_URI), 1));
        addBaseFilters(builder);
        builder.where(QueryClauses.in("account_id", accounts.getIds()));
        if (!settings.isShowSent()) {
            builder.where(QueryClauses.lacksBits("state", 16L));
        }
        builder.groupBy("account_id");
        return builder.build();
    }

    /**
     * Counts again, unless there are no accounts.
     */
    public void refreshIfNotEmpty() {
        if (accounts.isEmpty() || !loaderManager.hasDelegate()) {
            return;
        }
        loaderManager.restartLoader(loaderId, null, this);
        started = true;
    }

    public void stopLoader() {
        if (started && loaderManager.hasDelegate()) {
            loaderManager.destroyLoader(loaderId);
        }
        started = false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContentQuery query = createQuery();
        return new CursorLoader(context, query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        LongSparseArray<Integer> counts = new LongSparseArray<>();
        if (cursor != null) {
            int accountIndex = cursor.getColumnIndex("account_id");
            int countIndex = cursor.getColumnIndex(COUNT_COLUMN);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long accountId = cursor.getLong(accountIndex);
                counts.put(accountId, counts.get(accountId, 0) + cursor.getInt(countIndex));
            }
        }
        applyCounts(counts);
    }

    /**
     * Gives each counted perspective the sum of its accounts' counts and tells the observers.
     */
    protected void applyCounts(LongSparseArray<Integer> counts) {
        for (AbstractPerspective perspective : perspectives.getAll()) {
            if (perspective instanceof app.hubitem.FolderPerspective) {
                continue;
            }
            int sum = 0;
            for (Long accountId : perspective.getAccountIds()) {
                sum += counts.get(accountId, 0);
            }
            if (sum != perspective.getUnreadCount()) {
                perspective.setUnreadCount(sum);
                DataCoordinator coordinator = PerspectiveManager.getController();
                if (coordinator != null) {
                    coordinator.notifyObservers(HubEventType.UNREAD_COUNT,
                            new UnreadCountEvent(perspective.getId(), sum));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
