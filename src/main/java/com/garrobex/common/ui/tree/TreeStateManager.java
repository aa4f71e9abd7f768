package com.garrobex.common.ui.tree;

import android.database.DataSetObserver;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An interface for managing tree state (what nodes are expanded or
 * collapsed) based on unique node IDs, and provides a mechanism for
 * converting a list of tree nodes to a list of visible nodes according
 * to the tree state.
 *
 * @param <NODE_ID> A class representing node IDs.
 */
public interface TreeStateManager<NODE_ID> extends Parcelable {
    /**
     * Returns the nodes that the current expand and collapse state leaves visible.
     */
    public List<NODE_ID> getVisibleNodes();

    /**
     * Keyed by node ID; restoreState accepts a map of the same shape.
     */
    public Map<NODE_ID, Long> getState();

    public void registerDataSetObserver(final DataSetObserver observer);

    public void unregisterDataSetObserver(final DataSetObserver observer);

    public void collapseNode(final NODE_ID id);

    public boolean isExpanded(final NODE_ID id);

    public void expandNode(NODE_ID id);

    public void refresh();

    public TreeNodeInfo<NODE_ID> getTreeNode(final NODE_ID node);

    public int getLevel(NODE_ID node);

    public Integer[] getPath(NODE_ID node);

    public NODE_ID getTopAncestor(NODE_ID node);

    /**
     * getChildren lists every child, while getVisibleChildren returns only those the current state
     * leaves visible.
     */
    public List<NODE_ID> getChildren(NODE_ID node);

    public ArrayList<NODE_ID> getVisibleChildren(NODE_ID node);

    public InMemoryTreeNode<NODE_ID> addNode(NODE_ID parent, NODE_ID id, NODE_ID previousSibling);

    public InMemoryTreeNode<NODE_ID> insertNode(NODE_ID parent, NODE_ID id, NODE_ID nextSibling);

    public NODE_ID getParent(NODE_ID node);

    public void clear(final boolean fullClear);

    public NODE_ID getPreviousSibling(NODE_ID node);

    void restoreState(Map<NODE_ID, Long> state, boolean positionChanged);

    void removeNode(NODE_ID node);

    int getVisibleCount();
}
