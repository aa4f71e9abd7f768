/*
 * Widget message query for a saved perspective, whose accounts come from the memento.
 * buildExtraClause turns the memento's filter flags into a state-bit condition, excludes trash
 * groups outside conversation mode and adds GROUP BY _id. getUri then adds the memento's senders
 * as query parameters. Mime types are gathered from every widget account, without duplicates.
 */
package app.widget.items;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;

import app.bootstrap.FlagsMapper;
import com.garrobex.hub.folders.FolderCache;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveMemento;
import com.garrobex.hub.widget.WidgetUtils;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PerspectiveWidgetItem extends MessageListQuery {

    private final PerspectiveMemento perspective;
    /**
     * Set only by buildExtraClause, so getUri adds sender parameters only after a filtered
     * clause has been built.
     */
    private boolean hasFilters = false;

    public PerspectiveWidgetItem(Context context, PerspectiveMemento memento) {
        super(context);
        Preconditions.checkNotNull(memento);
        perspective = memento;
    }

    /**
     * Writes ids straight into the SQL with no selection args, one clause per account that has a
     * trash group. For example, accounts 3 and 5, where only 3 has trash group 12, give " AND NOT
     * (account_id = 3 AND group_id = 12)". Needs a non-null folder manager and trash cache, and
     * buildExtraClause reaches it only after calling both.
     */
    private void appendUnreadExclusions(StringBuilder sb) {
        for (Long accountId : getAccountIds()) {
            final FolderCache folders = PerspectiveManager.getFolderManager();
            final Long trashGroup = folders.getTrashFolderCache().getTrashGroupId(accountId);
            if (trashGroup != null) {
                sb.append(String.format(Locale.ROOT, " AND NOT (%s = %d AND %s = %d)", "account_id", accountId, "group_id", trashGroup));
            }
        }
    }

    @Override
    public Uri getUri() {
        List<String> senders = perspective.senders();
        if (hasFilters) {
            if (senders != null && senders.size() > 0) {
                Uri.Builder iconUri = super.getUri().buildUpon();
                // Each sender becomes its own senderId parameter, so senders a and b append
                // ?senderId=a&senderId=b.
                for (String id : senders) {
                    iconUri.appendQueryParameter("senderId", id);
                }
                return iconUri.build();
            }
        }
        return super.getUri();
    }

    @Override
    public List<Long> getAccountIds() {
        return perspective.accountIds();
    }

    @Override
    public String buildExtraClause(List<String> selectionArgs) {
        final SparseBooleanArray filters = perspective.filters();
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            hasFilters = true;
            long lFilters = FlagsMapper.toFlags(filters);

            if (lFilters != 0) {
                // Every filter bit must be set: with flags 6, state 14 matches (14 & 6 = 6) but
                // state 4 does not (4 & 6 = 4).
                sb.append(String.format(Locale.ROOT, " AND (( %s & %d ) = %d)", "state", lFilters, lFilters));
                if (PerspectiveManager.getFolderManager() != null
                        && PerspectiveManager.getFolderManager().getTrashFolderCache().hasEntries()
                        && !getSettings().isConversationMode()) {
                    appendUnreadExclusions(sb);
                }
            }
            // Filters that map to 0 still produce a clause, just " GROUP BY _id".
            if (!sb.toString().contains("GROUP BY")) {
                sb.append(" GROUP BY ");
                sb.append("_id");
            }
            return sb.toString();
        }

        // Null filters give no extra clause and leave hasFilters unchanged.
        return null;
    }

    @Override
    public List<String> getMimeTypes() {
        Context context = getContext();
        List<String> mimeTypes = new ArrayList<>();
        boolean showFullAddress = getSettings().isConversationMode();
        // Uses all widget accounts, not the perspective's own account list.
        for (Long accountId : WidgetUtils.getAccountIds(context)) {
            for (String addr : WidgetUtils.getAccountAddresses(context, accountId, showFullAddress)) {
                if (!mimeTypes.contains(addr)) {
                    mimeTypes.add(addr);
                }
            }
        }
        return mimeTypes;
    }

    /**
     * Reads the memento directly, so unlike the field it does not depend on buildExtraClause
     * having run.
     */
    boolean hasFilters() {
        return perspective.filters() != null;
    }
}
