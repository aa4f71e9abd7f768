/*
 * Widget message query limited to one account: getAccountIds returns a one-element list, mime
 * types are that account's addresses, and the extra clause hides the account's trash group when
 * not in conversation mode.
 */
package app.widget.items;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.garrobex.hub.folders.FolderCache;
import com.garrobex.hub.folders.TrashFolderCache;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.widget.WidgetUtils;

public class AccountWidgetItem extends MessageListQuery {
    private final List<Long> accountIds = new ArrayList<>(1);
    private final long accountId;

    public AccountWidgetItem(final Context context, long accountId) {
        super(context);
        accountIds.add(accountId);
        this.accountId = accountId;
    }

    @Override
    public List<Long> getAccountIds() {
        return accountIds;
    }

    /**
     * Returns null and adds no arguments when the folder cache, trash cache or trash group is
     * missing or conversation mode is on. Otherwise it adds the account id and then the trash
     * group id, in the order of the two placeholders. For example, account 7 with trash group 42
     * gives the args "7" and "42" and excludes rows with account_id 7 and group_id 42.
     */
    @Override
    public String buildExtraClause(final List<String> selectionArgs) {
        FolderCache folderCache = PerspectiveManager.getFolderManager();
        if (folderCache != null) {
            TrashFolderCache trashFolderCache = folderCache.getTrashFolderCache();
            if (trashFolderCache != null && !getSettings().isConversationMode()) {
                final Long trashFolderId = trashFolderCache.getTrashGroupId(accountId);
                if (trashFolderId != null) {
                    selectionArgs.add(Long.toString(accountId));
                    selectionArgs.add(Long.toString(trashFolderId));
                    return String.format(Locale.ROOT, " AND NOT (%s = ? AND %s = ?) GROUP BY %s", "account_id", "group_id", "_id");
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getMimeTypes() {
        return WidgetUtils.getAccountAddresses(getContext(), accountId, getSettings().isConversationMode());
    }

}
