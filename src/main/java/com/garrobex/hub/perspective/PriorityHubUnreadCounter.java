package com.garrobex.hub.perspective;

import android.content.Context;
import android.util.LongSparseArray;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.hub.settings.SettingsPreferences;

import app.account.AccountCache;
import app.hubitem.HubEventType;
import app.query.NullableLoaderManager;

/**
 * Counts the unread items of the priority hub (app.hubitem.FolderPerspective.buildQuery).
 */
public class PriorityHubUnreadCounter extends AllAccountsUnreadCounter {
    private static final int LOADER_ID = 5;
    public static final String[] PROJECTION = AllAccountsUnreadCounter.PROJECTION;

    public PriorityHubUnreadCounter(Context context, NullableLoaderManager loaderManager,
            SettingsPreferences settings, AccountCache accounts, SelectionState selection,
            PerspectiveCache perspectives) {
        super(LOADER_ID, context, loaderManager, settings, accounts, selection, perspectives);
    }

    @Override
    protected ContentQuery createQuery() {
        for (AbstractPerspective perspective : perspectives.getAll()) {
            if (perspective instanceof app.hubitem.FolderPerspective) {
                return ((app.hubitem.FolderPerspective) perspective).buildQuery(settings);
            }
        }
        return super.createQuery();
    }

    @Override
    protected void applyCounts(LongSparseArray<Integer> counts) {
        int sum = 0;
        for (int i = 0; i < counts.size(); i++) {
            sum += counts.valueAt(i);
        }
        for (AbstractPerspective perspective : perspectives.getAll()) {
            if (perspective instanceof app.hubitem.FolderPerspective && sum != perspective.getUnreadCount()) {
                ((app.hubitem.FolderPerspective) perspective).setIndex(sum);
                DataCoordinator coordinator = PerspectiveManager.getController();
                if (coordinator != null) {
                    coordinator.notifyObservers(HubEventType.UNREAD_COUNT,
                            new UnreadCountEvent(perspective.getId(), sum));
                }
            }
        }
    }
}
