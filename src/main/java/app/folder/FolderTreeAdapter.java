package app.folder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.account2.AccountRecord;
import app.log.Logger;
import app.res2.BackgroundResources;
import app.res2.DimenResources;
import app.res2.DrawableResources;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.PluralIds;
import app.res2.StringIds;
import app.theme.ThemeManager;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;
import provider.AccountContract;
import provider.AccountUris;
import provider.FolderContract;
import provider.MessageUris;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.tree.InMemoryTreeNode;
import com.garrobex.common.ui.tree.InMemoryTreeStateManager;
import com.garrobex.common.ui.tree.TreeEditor;
import com.garrobex.common.ui.tree.TreeNodeInfo;
import com.garrobex.common.ui.tree.TreeNodeWrapper;
import com.garrobex.common.ui.tree.TreeViewAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @brief Tree adapter for folder tree expander
 */
public class FolderTreeAdapter extends TreeViewAdapter<FolderTreeNode> implements Filterable {

    /**
     * Holds the adapter weakly so a filter still running on its worker thread does not keep a
     * discarded adapter alive. Once the adapter is gone, both filtering steps do nothing.
     */
    private static class FolderFilter extends Filter {
        private WeakReference<FolderTreeAdapter> mRef;

        public FolderFilter(FolderTreeAdapter adapter) {
            mRef = new WeakReference<>(adapter);
        }

        @Override
        protected FilterResults performFiltering(final CharSequence cs) {
            FilterResults results = new FilterResults();

            FolderTreeAdapter adapter = mRef.get();
            if (adapter != null) {
                HashMap<AccountRecord, Collection<? extends FolderInfo>> accs = new HashMap<>();

                // A null constraint means filtering was cleared. Null values tell publishResults
                // to rebuild the full tree rather than a filtered one.
                if (cs != null) {
                    Collection<AccountRecord> acc = adapter.loadActiveAccounts();
                    for (AccountRecord account : acc) {
                        Collection<? extends FolderInfo> folders = adapter.filterFolders(account, cs.toString());
                        // Accounts with no matching folder are left out, so they get no account
                        // node in the filtered tree.
                        if (!folders.isEmpty()) {
                            accs.put(account, folders);
                        }
                    }

                    results.values = accs;
                    results.count = accs.size();
                } else {
                    results.values = null;
                    results.count = 0;
                }
            }

            return results;
        }

        @Override
        protected void publishResults(final CharSequence cs, final FilterResults results) {
            FolderTreeAdapter adapter = mRef.get();
            if (adapter != null) {
                String newFilter = cs != null ? cs.toString() : "";
                // A null constraint counts as "", so clearing an empty filter is a no-op. Nothing
                // is rebuilt unless the text differs from the remembered filter.
                boolean filterChanged = !adapter.lastFilter.equals(newFilter);
                boolean singleAccountsAvailable = adapter.host.hasAccountId();

                if (filterChanged) {
                    adapter.lastFilter = newFilter;

                    if (results.values != null) {
                        @SuppressWarnings("unchecked")
                        HashMap<AccountRecord, Collection<? extends FolderInfo>> accs = (HashMap<AccountRecord, Collection<? extends FolderInfo>>) results.values;

                        // Since this will rebuild tree, we need to make sure to reset tree state after
                        TreeEditor<FolderTreeNode> controller = adapter.treeController;

                        // clear loaders together with their data
                        adapter.clearLoaders(true);
                        // Running loaders are cancelled and dropped first, so a late result from
                        // the previous tree cannot be grafted onto the new one.
                        controller.clear();

                        ((InMemoryTreeStateManager<FolderTreeNode>) adapter.getTreeManager()).setRestorePosition(false);

                        for (AccountRecord acc : accs.keySet()) {
                            InMemoryTreeNode<FolderTreeNode> accNode = null;
                            // In single-account mode there is no account row; the account's
                            // folders attach at the root with a null parent.
                            if (!singleAccountsAvailable) {
                                accNode = controller.addChild(null, new FolderTreeNode(acc.getRecordId(), -1));
                            }
                            adapter.loadChildren(acc, accNode, accs.get(acc));
                        }
                    } else {
                        // assign our last position to tree state manager
                        ((InMemoryTreeStateManager<FolderTreeNode>) adapter.getTreeManager()).setPosition(adapter.mScrollPosition);

                        // Rebuilds the unfiltered tree for all active accounts. The saved scroll
                        // position was handed to the state manager just before this.
                        adapter.reset();
                    }
                }
            }
        }
    }

    /**
     * @brief Item visual elements holder
     */
    static class ViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView statusView;
        TextView countView;
        View divider;
    }

    /**
     * Used to listen data set changes
     */
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * @brief Default expansion listener implementation
     */
    public class DefaultExpansionListener implements FolderTreeListener {
        protected DefaultExpansionListener() {
        }

        /**
         * Runs before each loaded subtree is attached, while the node still has its original
         * parent id.
         */
        protected void onBeforeExpand(long id, TreeNodeWrapper<FolderTreeNode> node) {
            // hook for subclasses
        }

        @Override
        public void onNodeLoaded(long id, TreeNodeWrapper<FolderTreeNode> node) {
            boolean isSingleAccountMode = host.hasAccountId();

            FolderTreeNode parent = node.getNodeId();
            onBeforeExpand(id, node);

            // A loaded subtree with no parent node belongs to an account node. That node is found
            // through the loader entry keyed by the same id. In single-account mode the parent
            // stays null, so the subtree goes to the root.
            if (parent == null && !isSingleAccountMode) {
                ExpansionEntry entry = childLoaders.get(id);
                TreeNodeInfo<FolderTreeNode> entryInfo = entry != null ? entry.node : null;
                // when no node provided, resolve account node from loader
                if (entryInfo != null) {
                    parent = entryInfo.getId();
                }
            }

            // Every loaded subtree is attached collapsed.
            node.setCollapsed(true);
            treeController.addSubtree(parent, node);
        }

        @Override
        public void onLoadFinished(long id) {
            // The entry is removed before the loader is reset, so a finished loader is no longer
            // cancelled by a later clearLoaders or loadChildren.
            ExpansionEntry entry = childLoaders.remove(id);
            if (entry != null) {
                entry.loader.cancelLoad();
                entry.loader.reset();
            }

            if (changeListener != null) {
                changeListener.onChanged();
            }
        }
    }

    /**
     * Pairs a running loader with the tree node its results attach to. The node is null for the
     * root in single-account mode.
     */
    protected static class ExpansionEntry {
        /** Holds expanded node */
        public final TreeNodeInfo<FolderTreeNode> node;
        /** Holds loader used to load children */
        public final FolderTreeLoader loader;

        /**
         * Create new expansion entry
         * @param node node to expand
         * @param loader a loader behind expansion
         */
        ExpansionEntry(TreeNodeInfo<FolderTreeNode> node, FolderTreeLoader loader) {
            this.node = node;
            this.loader = loader;
        }
    }

    /** Used to filter based on accounts */
    private FolderFilter folderFilter;
    /** Source of data */
    private final TreeEditor<FolderTreeNode> treeController;
    /** Host activity */
    protected FolderActivity2 host;
    /** Holds all currently active tree loaders */
    private HashMap<Long, ExpansionEntry> childLoaders;
    /** Listener called when expansion is done */
    private FolderTreeListener expansionListener;
    /** Remembered filter */
    private String lastFilter = "";
    /** Listener receiving data set changes */
    private ChangeListener changeListener;

    /** Used to track tree state */
    private int mScrollPosition;

    /** Whether the adapter was created in flat mode */
    private boolean flatMode = false;

    /**
     * @brief Collect all ancestors for provided folder
     * @param folders list to travel and get ancestors
     * @param folder folder whose ancestors to collect
     * @return set of ancestors, empty if destination folder has no ancestors
     */
    private Collection<FolderInfo> collectAncestors(Collection<? extends FolderInfo> folders,
                                                    FolderInfo folder) {
        // Example: C's parent is B and B's parent is A. This returns {A, B}, walking up by
        // matching each parent id against the ids in folders. A folder id of -1 means no parent.
        // The walk also stops at a parent absent from folders.
        Collection<FolderInfo> result = new HashSet<>();

        long targetId = folder.getFolderId();

        if (targetId != -1) {
            for (FolderInfo f : folders) {
                if (f.getId() == targetId) {
                    result.addAll(collectAncestors(folders, f));
                    result.add(f);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @brief Find previous sibling to destination folder
     * @param folder destination folder
     * @param parent usually you call this on parent node level
     * @return folder info of found sibling
     */
    private FolderInfo findPreviousSibling(FolderInfo folder, FolderTreeNode parent) {
        // Each child costs an account query and an entity load. Children whose entity can't be
        // loaded are left out of the ordering.
        List<FolderTreeNode> allFolders = getTreeManager().getChildren(parent);
        ArrayList<FolderInfo> sortedFolders = new ArrayList<>();

        for (FolderTreeNode node : allFolders) {
            AccountRecord acc = getAccountForNode(node);
            FolderInfo treeFolder = acc.loadEntity(node.folderId);
            if (treeFolder != null) {
                sortedFolders.add(treeFolder);
            }
        }

        // The new folder is sorted in with its would-be siblings by FolderTreeLoader's order, the
        // same order used when the tree is loaded. The entry just before it is the node to insert
        // after. Null means it belongs first.
        sortedFolders.add(folder);
        FolderTreeLoader.sortFolders(sortedFolders);
        int destFolderPosition = sortedFolders.indexOf(folder);
        destFolderPosition--;

        return destFolderPosition >= 0 ? sortedFolders.get(destFolderPosition) : null;
    }

    /**
     * @brief Collect selected nodes under passed node
     * @param parent parent node whose children to traverse
     * @param recursive when true, will include nestedly selected nodes, false - only top-level
     * @return list of selected folders
     */
    private List<FolderTreeNode> collectSelected(FolderTreeNode parent, boolean recursive) {
        List<FolderTreeNode> result = new ArrayList<>();

        List<FolderTreeNode> all = getTreeManager().getChildren(parent);
        for (FolderTreeNode child : all) {
            TreeNodeWrapper<FolderTreeNode> childWrapper = getTreeManager().getSubtree(child, child);
            // A child's own selection and its descendants are checked independently. A selected
            // node deep under an unselected one is still collected when recursive.
            if (childWrapper.isSelected()) {
                result.add(child);
            }

            if (recursive) {
                List<FolderTreeNode> children = collectSelected(child, true);
                result.addAll(children);
            }
        }

        return result;
    }

    /**
     * @brief Load all active accounts, based on single account validation
     * @return list of active accounts
     */
    private Collection<AccountRecord> loadActiveAccounts() {
        Collection<AccountRecord> accs = new ArrayList<>();

        // In single-account mode only the host's account is returned. The result is empty if that
        // account no longer exists.
        if (host.hasAccountId()) {
            AccountRecord acc = loadAccount(host.getAccountId());
            if (acc != null) {
                accs.add(acc);
            }
        } else {
            accs.addAll(loadAccounts());
        }

        return accs;
    }

    private int countCheckedChildren(int numChildren,
            TreeNodeInfo<FolderTreeNode> nodeInfo) {
        int syncCnt = 0;
        // Only direct children are counted. Each child costs an account query plus an entity load,
        // so this is skipped when there are none.
        if (numChildren > 0) {
            // count the children of the current node that have sync enabled
            List<FolderTreeNode> children = getTreeManager().getChildren(nodeInfo.getId());
            for (FolderTreeNode child : children) {
                FolderInfo childFolder = getFolderForNode(child);
                if (childFolder != null && childFolder.isSyncEnabled()) {
                    syncCnt++;
                }
            }
        }
        return syncCnt;
    }

    /**
     * Bind status text messages to the folder's view.
     * @param vh View holder pointing to the item's view.
     * @param isEnabled Whether this item has sync enabled.
     * @param isEditable Whether this item is editable.
     */
    private void bindStatusText(ViewHolder vh, boolean isEnabled, boolean isEditable) {
        final StringBuilder text = new StringBuilder();
        if (isEnabled) {
            text.append(host.getString(StringIds.sync_enabled));
        }
        if (isEditable) {
            if (text.length() > 0) {
                // When both flags are set, the two strings are joined with ", ". When neither is
                // set, the status line is hidden and its text emptied so a recycled view shows
                // nothing stale.
                text.append(", ");
            }
            text.append(host.getString(StringIds.editable));
        }
        if (text.length() > 0) {
            vh.statusView.setVisibility(View.VISIBLE);
            vh.statusView.setText(text.toString());
        } else {
            vh.statusView.setVisibility(View.GONE);
            vh.statusView.setText("");
        }
    }

    /**
     * Bind the folder's child count text.
     * @param vh The folder's view holder.
     * @param isEnabled Whether sync is enabled on this folder.
     * @param children The number of children underneath this folder.
     * @param checkedChildren Number of user enabled children underneath this folder.
     */
    private void bindCountText(ViewHolder vh, boolean isEnabled, int children, int checkedChildren) {
        final StringBuilder text = new StringBuilder();
        if (isEnabled) {
            // For a synced folder with no synced children, the text stays empty.
            if (checkedChildren > 0) {
                text.append(host.getResources().getString(StringIds.count_prefix));
                if (checkedChildren < children) {
                    // The plural form is chosen by the total child count, not the checked count.
                    // Example: 2 of 5 children synced uses quantity 5 with arguments (2, 5).
                    text.append(host.getResources().getQuantityString(
                            PluralIds.children_checked, children,
                            new Object[]{checkedChildren, children}
                    ));
                } else {
                    text.append(host.getResources().getQuantityString(
                            PluralIds.children_total, children,
                            children
                    ));
                }
            }
        } else {
            if (checkedChildren == 0) {
                text.append(host.getResources().getQuantityString(PluralIds.children_total,
                        children, children));
            } else {
                text.append(host.getResources().getQuantityString(PluralIds.children_checked,
                        children, checkedChildren, children));
                text.append(" ");
                text.append(host.getString(StringIds.sync_enabled));
            }
        }
        vh.countView.setText(text);
        // Visibility depends only on having children. A synced folder with children but none
        // synced shows an empty count view.
        vh.countView.setVisibility(children > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * @brief Insert folder into tree holder
     * @param info folder info to instert
     * @return true if operation succeeds
     */
    public boolean insertFolder(FolderInfo info) {
        long accId = info.getAccountId();
        long parId = info.getFolderId();
        // Folder nodes are keyed by account id plus the folder's own id. Account nodes use -1 as
        // the folder id.
        FolderTreeNode nodeId = new FolderTreeNode(accId,
                info.getId());

        InMemoryTreeStateManager<FolderTreeNode> manager = ((InMemoryTreeStateManager<FolderTreeNode>) getTreeManager());

        // Returns false both when the node already exists and when its parent is not in the tree.
        // Either way the tree is unchanged.
        if (manager.isInTree(nodeId)) {
            // already present, nothing to insert
            return false;
        } else {
            FolderTreeNode parent = null;

            // when no parent - we're children of account
            if (parId != -1) {
                // A folder with a parent folder hangs under that folder's node. A top-level folder
                // hangs under its account node, or under the root in single-account mode.
                parent = new FolderTreeNode(accId, parId);
            } else if (!host.hasAccountId()) {
                parent = new FolderTreeNode(accId, -1);
            }

            // when null parent, it may mean single account active, just append
            if (parent == null || manager.isInTree(parent)) {
                // The lookup is done after the parent check, since it reads the parent's current
                // children.
                FolderInfo previousSibling = findPreviousSibling(info, parent);
                FolderTreeNode nextSibling = null;

                if (previousSibling != null) {
                    nextSibling = new FolderTreeNode(previousSibling.getAccountId(), previousSibling.getId());
                }

                if (nextSibling != null) {
                    // parent may be null here, insert after the previous sibling
                    manager.addAfterSibling(parent, nodeId, nextSibling);
                } else {
                    // no previous sibling
                    manager.addNode(nodeId, parent, null);
                }

                // notify parent node (tree has changed)
                manager.refreshNode(parent);

                // Insertion succeeded only if the parent was already in the tree.
                return true;
            }
        }

        return false;
    }

    /**
     * @brief Clear loaders either with data reset or w/o
     * @param clearData when true - clear loader's data structures
     */
    public void clearLoaders(boolean clearData) {
        // stop loads
        for (FolderTreeAdapter.ExpansionEntry e : childLoaders.values()) {
            e.loader.cancelLoad();
            // Without clearData, loads are only cancelled; the entries stay, so later calls can
            // still reach and reset them.
            if (clearData) {
                e.loader.reset();
            }
        }

        if (clearData) {
            childLoaders.clear();
        }
    }

    /**
     * @brief Clear remembered filter
     */
    public void clearFilter() {
        lastFilter = "";
    }

    /**
     * @brief Load specified account shallow
     * @param accId account to load
     * @return account record
     */
    public AccountRecord loadAccount(long accId) {
        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        queryBuilder.setProjection(AccountRecord.PROJECTION).setUri(AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI));
        queryBuilder.where(QueryClauses.equalTo("_id", accId));
        ContentQuery query = queryBuilder.build();

        try (Cursor cursor = host.getContentResolver().query(query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder())) {
            // Returns null when no account row has this id. The cursor is closed by
            // try-with-resources on every path.
            if (cursor != null && cursor.moveToFirst()) {
                return new AccountRecord(cursor, host);
            }
        }

        return null;
    }

    /**
     * @return list of accounts
     */
    public Collection<? extends AccountRecord> loadAccounts() {
        ArrayList<AccountRecord> result = new ArrayList<>();

        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        queryBuilder.setProjection(AccountRecord.PROJECTION).setUri(AccountUris.withAccountAuthority(AccountContract.AccountColumns.CONTENT_URI));
        ContentQuery query = queryBuilder.build();

        try (Cursor cursor = host.getContentResolver().query(query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder())) {
            while(cursor != null && cursor.moveToNext()) {
                AccountRecord account = new AccountRecord(cursor, host);
                // Accounts without hasCapabilityFour are skipped and never appear in the tree or
                // in filter results.
                if (account.hasCapabilityBit39()) {
                    result.add(account);
                }
            }
        }

        return result;
    }

    /**
     * @brief Load folders for provided account
     * @param acc the account to load folders for
     * @return list of folders for account
     */
    public Collection<? extends FolderInfo> loadFolders(AccountRecord acc) {
        ContentQueryBuilder queryBuilder = new ContentQueryBuilder();
        Uri uri = MessageUris.withMessageAuthority(FolderContract.Folder.CONTENT_URI);
        queryBuilder.setProjection(FolderContract.Folder.PROJECTION).setUri(uri);
        queryBuilder.where(QueryClauses.equalTo("account_id", acc.getRecordId()));
        // Folders are limited to this account, the host's mime type, the given type comparison and
        // rows not marked deleted. They are ordered by type, then _id.
        queryBuilder.where(QueryClauses.equalTo("mime_type", host.title));
        queryBuilder.where(QueryClauses.compare("type", 22));
        queryBuilder.where(QueryClauses.equalTo("deleted", 0));
        queryBuilder.orderByAsc("type", "_id");
        ContentQuery query = queryBuilder.build();

        ArrayList<FolderInfo> result = new ArrayList<>();

        try (Cursor cursor = host.getContentResolver().query(query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(), query.getSortOrder())) {
            while(cursor != null && cursor.moveToNext()) {
                result.add(new CursorFolderItem(cursor, acc.getProfile()));
            }
        }

        return result;
    }

    /**
     * @brief Filter folders based on passed parameters
     * @param acc account whose folders to filter
     * @param filter filter title
     * @return collection of folders that match title
     */
    public Collection<? extends FolderInfo> filterFolders(AccountRecord acc,
                                                          String filter) {
        Collection<? extends FolderInfo> folders = loadFolders(acc);

        // Matching is case-insensitive by lowercasing both the filter and the folder name.
        // Pattern.quote makes regex metacharacters in the typed text match literally.
        filter = filter.toLowerCase();
        // the filter is user input, match it literally
        String quoted = Pattern.quote(filter);
        // Matches at the start of the name or at the start of a word. Example: "in" matches
        // "Inbox" and "My inbox" but not "Spin".
        Pattern p = Pattern.compile("\\A" + quoted + "|\\b" + quoted);

        HashSet<FolderInfo> folderResults = new HashSet<>();

        if (folders != null) {
            for (FolderInfo f : folders) {
                String name = f.getDisplayName().toLowerCase();
                Matcher m = p.matcher(name);
                int count = 0;
                while (m.find()) {
                    count++;
                }

                // Only whether there was a match matters, not how many. The ancestors of a match
                // are kept too, so the match still appears under its parent folders.
                if (count != 0) {
                    folderResults.addAll(collectAncestors(folders, f));
                    folderResults.add(f);
                }
            }
        }

        return folderResults;
    }

    /**
     * @return host activity
     */
    protected FolderActivity2 getHost() {
        return host;
    }

    /**
     * Create the tree node loading listener, used to populate tree on top of async data
     * @return the listener
     */
    protected FolderTreeListener createExpansionListener() {
        return new DefaultExpansionListener();
    }

    /**
     * Get the account associated with the given node id. For root nodes the
     * accountID is encoded in the node id.
     * @param id The tree node Id.
     * @return The account.
     */
    public AccountRecord getAccountForNode(FolderTreeNode id) {
        // Issues a provider query on every call.
        return loadAccount(id.accountId);
    }

    /**
     * Get the folder entity associated with the given node id, returns null
     * if the id represents a root node where the account ID is encoded in the id.
     * @param id The node id.
     * @return The folder entity or null if this is a root node.
     */
    public FolderInfo getFolderForNode(FolderTreeNode id) {
        AccountRecord acc = loadAccount(id.accountId);
        // Account root nodes carry -1 as the folder id. The result is also null when the account
        // no longer exists.
        return acc != null ? acc.loadEntity(id.folderId) : null;
    }

    public int getNodeType(FolderTreeNode id) {
        // 1 is a folder row and 0 an account row. A null id counts as a folder. These are the only
        // two values, matching getViewTypeCount.
        return id == null || id.folderId != -1 ?  1 : 0;
    }

    public List<FolderTreeNode> getAllNodes() {
        return collectSelected(null, true);
    }

    public int loadChildren(AccountRecord acc,
                            TreeNodeInfo<FolderTreeNode> parent,
                            Collection<? extends FolderInfo> folders) {
        // A null collection means no prefiltered list was given, so all of the account's folders
        // are loaded from the provider.
        if (folders == null) {
            folders = loadFolders(acc);
        }

        if (!folders.isEmpty()) {
            // if present - remove previously started loads
            ExpansionEntry entry = childLoaders.remove(acc.getRecordId());
            if (entry != null) {
                entry.loader.cancelLoad();
                entry.loader.reset();
            }

            FolderTreeLoader loader = new FolderTreeLoader(acc.getRecordId(), folders, expansionListener);
            loader.start();

            childLoaders.put(acc.getRecordId(), new ExpansionEntry(parent, loader));
        }

        // Returns the number of folders handed to the loader. With 0, no loader is started.
        return folders.size();
    }

    public boolean removeFolder(FolderInfo info) {
        boolean found = false;

        FolderTreeNode nodeId = new FolderTreeNode(info.getAccountId(),
                info.getId());

        InMemoryTreeStateManager<FolderTreeNode> manager = ((InMemoryTreeStateManager<FolderTreeNode>) getTreeManager());

        if (manager.isInTree(nodeId)) {
            found = true;
            // Returns false, with no change, when the folder is not in the tree.
            manager.removeNode(nodeId);
        }

        return found;
    }

    @Override
    public void bindNodeView(int position, View view, View itemView,
            Context context, TreeNodeInfo<FolderTreeNode> nodeInfo) {
        if (nodeInfo == null) {
            return;
        }

        ThemeManager tm = ThemeManager.getInstance(context);
        String name = "";
        boolean syncEnabled = false;
        boolean editable = false;
        // The holder was attached in createContentView. Every view this adapter creates carries
        // one.
        ViewHolder vh = (ViewHolder)itemView.getTag();

        int nodeType = getNodeType(nodeInfo.getId());

        if (nodeType == 1) {
            FolderInfo info = getFolderForNode(nodeInfo.getId());
            if(null != info) {
                name = info.getDisplayName();
                syncEnabled = info.isSyncEnabled();
                editable = info.isEditable();
            } else {
                Logger.error("FolderTreeAdapter", "Folder data is missing. Skip loading folders ui");
            }
        } else {
            AccountRecord acc = getAccountForNode(nodeInfo.getId());
            if (acc != null) {
                name = acc.getDisplayName();
            } else {
                Logger.error("FolderTreeAdapter", "Account data is missing. Skip loading account ui");
            }
        }

        vh.nameView.setText(name);

        int fontVisibleColor = BackgroundResources.text_visible_dark;
        int fontDisabledColor = BackgroundResources.text_disabled_dark;

        if(tm.isLightFlavourActive(context)) {
            fontVisibleColor = BackgroundResources.text_visible_light;
            fontDisabledColor = BackgroundResources.text_disabled_light;
        }

        if(nodeInfo.isVisible()) {
            vh.nameView.setTextColor(host.getResources().getColor(fontVisibleColor));
        }else {
            vh.nameView.setTextColor(host.getResources().getColor(fontDisabledColor));
        }
        vh.iconView
                .setImageResource(nodeInfo.isExpanded() ? (syncEnabled ? DrawableResources.expanded_synced
                        : DrawableResources.expanded) : (syncEnabled ? DrawableResources.collapsed_synced
                        : DrawableResources.collapsed));

        bindStatusText(vh, syncEnabled, editable);
        int numChildren = nodeInfo.getChildCount();
        int numCheckedChildren = countCheckedChildren(numChildren, nodeInfo);
        bindCountText(vh, syncEnabled, numChildren, numCheckedChildren);

        LinearLayout contentView = view.findViewById(IdResources.content);
        CardView cardView = view.findViewById(IdResources.card);

        int padding_hor = (int) context.getResources().getDimension(DimenResources.padding_horizontal);
        int padding_top = (int) context.getResources().getDimension(DimenResources.padding_vertical);
        int padding_bottom = (int) context.getResources().getDimension(DimenResources.padding_vertical);
        int margin_top = (int) context.getResources().getDimension(DimenResources.card_margin_top);

        // A single row is both first and last, so it gets top and bottom padding and no divider.
        // Rows after the first show a divider and a card top inset.
        boolean isFirstItem = position == 0;
        boolean isLastItem = position == getCount() - 1;

        if(isFirstItem && isLastItem){
            vh.divider.setVisibility(View.GONE);
            contentView.setPadding(padding_hor, padding_top, padding_hor, padding_bottom);
            cardView.setContentPadding(0,0,0,0);
        }else if(isFirstItem){
            vh.divider.setVisibility(View.GONE);
            contentView.setPadding(padding_hor, padding_top, padding_hor, 0);
            cardView.setContentPadding(0,0,0,0);
        }else if(isLastItem){
            vh.divider.setVisibility(View.VISIBLE);
            contentView.setPadding(padding_hor, 0, padding_hor, padding_bottom);
            cardView.setContentPadding(0,margin_top,0,0);
        }else{
            vh.divider.setVisibility(View.VISIBLE);
            contentView.setPadding(padding_hor, 0, padding_hor, 0);
            cardView.setContentPadding(0,margin_top,0,0);
        }
    }

    /**
     * Applies the given position to the tree state and remembers the resulting position.
     * @param positionFirst The position to apply.
     */
    public void scrollToPosition(int positionFirst) {
        InMemoryTreeStateManager<FolderTreeNode> manager = (InMemoryTreeStateManager<FolderTreeNode>) getTreeManager();
        manager.setPosition(positionFirst);
        // The position read back from the manager is stored, not the argument. publishResults
        // restores this value when the filter is cleared.
        mScrollPosition = manager.getPosition();
    }

    public boolean moveFolder(FolderInfo info) {
        boolean handled = false;

        long accId = info.getAccountId();
        long parId = info.getFolderId();
        FolderTreeNode current = new FolderTreeNode(accId,
                info.getId());

        InMemoryTreeStateManager<FolderTreeNode> manager = ((InMemoryTreeStateManager<FolderTreeNode>) getTreeManager());

        if (manager.isInTree(current)) {
            FolderTreeNode parent = null;

            if (parId != -1) {
                parent = new FolderTreeNode(accId, parId);
            } else if (!host.hasAccountId()) {
                parent = new FolderTreeNode(accId, -1);
            }

            // when null parent, it may mean single account active, just append
            if (parent == null || manager.isInTree(parent)) {
                handled = true;
                // The subtree is captured before removal, so the folder's descendants move with
                // it.
                TreeNodeWrapper<FolderTreeNode> original = manager.getSubtree(current, current);
                manager.removeNode(current);

                // The sibling is looked up after removal, so the moving folder is never compared
                // against its own old node.
                FolderInfo previousSibling = findPreviousSibling(info, parent);
                FolderTreeNode nextSibling = null;

                if (previousSibling != null) {
                    nextSibling = new FolderTreeNode(previousSibling.getAccountId(), previousSibling.getId());
                }

                if (nextSibling != null) {
                    // parent may be null here, insert after the previous sibling
                    manager.addSubtreeAfterSibling(parent, original, nextSibling);
                } else {
                    // no previous sibling
                    manager.addSubtree(parent, original, null);
                }
            }
        }

        return handled;
    }

    @Override
    public Filter getFilter() {
        // One filter instance is created lazily and reused, so successive filter requests go
        // through the same Filter.
        if (folderFilter == null) {
            folderFilter = new FolderFilter(this);
        }
        return folderFilter;
    }

    @Override
    public long getItemId(int position) {
        FolderTreeNode nodeId = getNodeIdAt(position);
        // All account rows report -1 here, so item ids are only distinct among folder rows.
        return nodeId != null ? nodeId.folderId : -1;
    }

    @Override
    public int getItemViewType(int position) {
        TreeNodeInfo<FolderTreeNode> nodeInfo = getNodeInfo(position);
        return getNodeType(nodeInfo != null ? nodeInfo.getId() : null);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View createContentView(Context context, TreeNodeInfo<FolderTreeNode> nodeInfo, ViewGroup parent) {
        View rootView = host.getLayoutInflater()
                .inflate(LayoutResources.folder_item, parent, false);
        ViewHolder vh = new ViewHolder();
        vh.iconView = rootView.findViewById(IdResources.icon);
        vh.nameView = rootView.findViewById(IdResources.name);
        vh.statusView = rootView.findViewById(IdResources.status);
        vh.countView = rootView.findViewById(IdResources.count);
        vh.divider = rootView.findViewById(IdResources.divider);
        rootView.setTag(vh);
        return rootView;
    }

    @Override
    public void applyBackground(Context context, RelativeLayout container, int position) {

    }

    @Override
    public void reset() {
        TreeEditor<FolderTreeNode> tc = treeController;

        // reset active loaders and clear the tree
        clearLoaders(true);
        // Loaders are cleared before the tree, so no in-flight load adds nodes to the emptied
        // tree. A new load is then started for each active account.
        tc.clear();

        for (AccountRecord acc : loadActiveAccounts()) {
            InMemoryTreeNode<FolderTreeNode> nodeInfo = null;
            if (!host.hasAccountId()) {
                nodeInfo = tc.addChild(null, new FolderTreeNode(acc.getRecordId(), -1));
            }
            loadChildren(acc, nodeInfo, null);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            lastFilter = savedInstanceState.getString("FTA_lastFilter");
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // Pending loads are cancelled and dropped before saving. They are not restarted by
        // restoreState.
        clearLoaders(true);
        super.saveState(outState);
        outState.putString("FTA_lastFilter", lastFilter);
    }

    protected void onStateChanged() {
        // hook for subclasses
    }

    @Override
    public void collapseAll(boolean notifyDataSetChanged) {
        // The base class is told not to notify, so the subclass hook runs first and the list is
        // notified at most once.
        super.collapseAll(false);
        onStateChanged();
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    /**
     * @param hostAct host activity
     * @param savedInstanceState state to restore
     */
    public FolderTreeAdapter(FolderActivity2 hostAct, Bundle savedInstanceState) {

        super(hostAct, new InMemoryTreeStateManager<>());
        // Runs before host, treeController, childLoaders and expansionListener are assigned.
        // Overrides of restoreState must not use them. Field initializers have already run, so the
        // restored filter is not overwritten by the "" default.
        restoreState(savedInstanceState);

        this.host = hostAct;
        this.treeController = new TreeEditor<>(getTreeManager());
        this.childLoaders = new HashMap<>();
        // Created last and passed to every loader. An override of createExpansionListener runs
        // before a subclass's own fields are initialized.
        this.expansionListener = createExpansionListener();
    }

    public FolderTreeAdapter(FolderActivity2 hostAct, Bundle savedInstanceState, boolean isFlatMode) {

        this(hostAct, savedInstanceState);

        // Set after the full constructor chain, so it is still false while that chain runs.
        this.flatMode = isFlatMode;
    }

}
