/*
 * Widget message query over every account shown in the hub; it collects the account ids in prepare
 * and groups rows by all minimal projection columns.
 */
package app.widget.items;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.hub.widget.WidgetUtils;
import provider.ItemColumns;

import java.util.ArrayList;
import java.util.List;

public class AllAccountsWidgetItem extends MessageListQuery {
    final List<Long> accountIds = new ArrayList<>();

    public AllAccountsWidgetItem(final Context context) {
        super(context);
    }

    /**
     * Fills accountIds, keeping only accounts shown in the hub, so the list is ready before the
     * base prepare runs.
     */
    @Override
    public boolean prepare() {
        for (Long id : WidgetUtils.getAccountIds(getContext())) {
            if (WidgetUtils.isAccountShownInHub(getContext(), id)) {
                accountIds.add(id);
            }
        }
        return super.prepare();
    }

    @Override
    public List<Long> getAccountIds() {
        return accountIds;
    }

    @Override
    public String buildExtraClause(final List<String> selectionArgs) {
        return " GROUP BY " + TextUtils.join(",", ItemColumns.MINIMAL_PROJECTION);
    }

    @Override
    public List<String> getMimeTypes() {
        // Concatenates each account's address list in account order; addresses shared by two
        // accounts appear twice, and empty or null lists add nothing.
        List<String> mimeTypes = new ArrayList<>();

        List<Long> ids = getAccountIds();
        if (ids != null && ids.size() > 0) {
            for (Long id : ids) {
                List<String> emailList = WidgetUtils.getAccountAddresses(getContext(), id, getSettings().isConversationMode());
                if (emailList != null && emailList.size() > 0)
                    mimeTypes.addAll(emailList);
            }
        }
        return mimeTypes;
    }
}
