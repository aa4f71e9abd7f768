package com.garrobex.hub.folders;

import android.os.Bundle;

import app.account.Account2;
import app.account2.AccountRecord;
import app.filter.ExcludeFolderFilter;
import app.filter.FlaggedMessageFilter;
import app.folder.FolderInfo;
import app.folder.FolderTreeAdapter;
import app.folder.FolderTreeListener;

import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.tree.TreeNodeInfo;
import com.garrobex.common.ui.tree.TreeNodeWrapper;
import com.garrobex.hub.perspective.AbstractPerspective;
import com.garrobex.hub.perspective.PerspectiveManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Binds the Tree component from the SDK with an event handler for updating the
 * contents of the tree when an event occurs. Also allows for the mapping of
 * folders and accounts to the tree.
 *
 */
public class FolderTree extends FolderTreeAdapter {

    private PerspectiveManager perspective;

    /**
     * Create a new folder tree for the specified activity.
     *
     */
    FolderTree(final FolderActivity host, final PerspectiveManager perspective, final Bundle savedInstanceState) {
        super(host, savedInstanceState, false);
        this.perspective = perspective;
    }

    /**
     * Load an account from the perspective manager.
     * @param accountId id
     * @return AccountRecord
     */
    @Override
    public AccountRecord loadAccount(final long accountId) {
        return perspective.getAccount(accountId);
    }

    /**
     * Load all accounts from the perspective manager to meet the required
     * conditions.
     * @return The collection of accounts
     */
    @Override
    public Collection<? extends AccountRecord> loadAccounts() {
        List<AccountRecord> accounts = new ArrayList<>();
        // Only accounts matching FlaggedMessageFilter are offered.
        Collection<Account2> _accounts = perspective.getMatching(new FlaggedMessageFilter());
        // Restrict to the accounts of the activity's perspective, if it has one
        if (((FolderActivity) getHost()).hasPerspective()) {
            AbstractPerspective filter = ((AbstractPerspective)perspective.findPerspective(((FolderActivity)
                    getHost()).getPerspectiveId()));
            // The perspective must exist for the host's id, because its record ids are read
            // without a null check.
            List<Long> recordIds = filter.accountIds();
            for (Account2 account : _accounts) {
                if (recordIds.contains(account.getRecordId())) {
                    accounts.add(account);
                }
            }
        } else {
            accounts.addAll(_accounts);
        }
        return accounts;
    }

    /**
     * Load a list of all folders for the supplied account
     * @param asAccount The account details
     * @return The collection of folders
     */
    @Override
    public Collection<? extends FolderInfo> loadFolders(final AccountRecord asAccount) {
        // Records that are not Account2 yield null, which callers must handle.
        if (asAccount instanceof Account2) {
            return ((Account2) asAccount).getFilteredFolders(new ExcludeFolderFilter());
        }
        return null;
    }

    /**
     * Create an listener for intercepting tree expansion events.
     * @return A listener
     */
    @Override
    protected FolderTreeListener createExpansionListener() {
        return new TreeStateUpdater();
    }

    /**
     * Flags the source folder node when filing a message.
     */
    @Override
    public void onStateChanged() {
        // Only the source folder of the message being filed is flagged, and only if the tree
        // already holds its node.
        if (((FolderActivity) host).isFileMessageAction()) {
            long accountId = host.getAccountId();
            long folderId = host.getSourceFolderId();
            FolderTreeNode node = new FolderTreeNode(accountId, folderId);

            if (getTreeManager().isInTree(node)) {
                TreeNodeInfo<FolderTreeNode> nodeInfo = getTreeManager().getNodeInfo(node);
                // The OR keeps any flags already set on the node.
                nodeInfo.setFlags(nodeInfo.getFlags() | 1L);
            }
        }
    }

    /**
     * Handles onExpand event from the tree.
     */
    private class TreeStateUpdater extends FolderTreeAdapter.DefaultExpansionListener {
        private TreeStateUpdater() {
            super();
        }

        @Override
        public void onBeforeExpand(final long accountId, final TreeNodeWrapper<FolderTreeNode> node) {
            FolderActivity host = ((FolderActivity) FolderTree.this.host);
            if (host.isFileMessageAction() || host.isQuickFileMode()) {
                // Flag the folders that cannot be chosen.
                List<TreeNodeInfo<FolderTreeNode>> children = node.flatten();
                FolderInfo folder;

                // The account must be found here, because every child's folder is loaded from it.
                AccountRecord account = loadAccount(accountId);

                for (TreeNodeInfo<FolderTreeNode> child : children) {
                    // Each loaded entity is cast to PimFolder below.
                    folder = account.loadEntity(child.getId().folderId);
                    // The node's existing flags are the starting point, so expansion only adds
                    // bits and never clears them.
                    long flags = child.getFlags();

                    if (((PimFolder) folder).isVisibleInList()) {
                        flags |= 2L;
                    }

                    // Non-deletable folders take bit 2, so bit 1 is only considered for deletable
                    // folders.
                    if (!((PimFolder) folder).isDeletable()) {
                        flags |= 2L;
                    } else if (host.isSourceFolder(folder.getId())) {
                        flags |= 1L;
                    }
                    // Store changes in node's flag parameter
                    child.setFlags(flags);
                }
            }
        }
    }
}
