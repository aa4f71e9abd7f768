/*
 * Caches up to ten accounts by id and loads a missing one through WidgetUtils.getAccount with the
 * stored context; a null lookup is not cached and is tried again on the next get.
 */
package app.solnenia;

import android.content.Context;
import android.util.LruCache;

import com.garrobex.hub.widget.WidgetUtils;

import com.google.common.base.Preconditions;

import app.account.Account2;

public class WidgetModelCache extends LruCache<Long, Account2> {
    private final Context context;

    public WidgetModelCache(Context aContext) {
        super(10);
        Preconditions.checkNotNull(aContext);
        context = aContext;
    }

    @Override
    protected Account2 create(Long accountId) {
        return WidgetUtils.getAccount(context, accountId);
    }
}
