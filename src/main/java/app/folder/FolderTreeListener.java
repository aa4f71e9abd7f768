package app.folder;

import com.garrobex.common.ui.folder.FolderTreeNode;
import com.garrobex.common.ui.tree.TreeNodeWrapper;

/**
 * Listener for folder tree events.
 */
public interface FolderTreeListener {

    /**
     * Callback invoked when a tree node has been loaded.
     */
    void onNodeLoaded(long accountId, TreeNodeWrapper<FolderTreeNode> folder);

    /**
     * Callback invoked when the tree has finished loading.
     */
    void onLoadFinished(long accountId);
}
