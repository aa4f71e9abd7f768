package com.garrobex.common.ui.tree;

import android.database.DataSetObserver;
import android.os.Parcelable;

import java.util.List;

/**
 * <p>A base interface for building/managing tree structure and related data, such as expanded nodes, current
 * selection, etc.</p>
 * <p>Implementations can provide their own ways of storing information about tree structure, however a special
 * helper class {@link InMemoryTreeNode} is provided to make this process easier.</p>
 * <p>Root node is the node with {@code null} ID; each node has parent ID (a link to the upper level in the tree
 * hierarchy).</p>
 *
 * @param <NODE_ID> type of node identifiers used in the tree structure.
 */
public interface TreeManager<NODE_ID> extends Parcelable {

    /**
     * <p>Returns count of visible nodes in the tree structure.</p>
     *
     * @return count of visible nodes in the tree.
     * @see #getLevel(Object)
     * @see #getNodeInfo(Object)
     * @see TreeNodeInfo#isVisible()
     */
    int getVisibleCount();

    /**
     * <p>Returns identifiers of the child nodes of the given node.</p>
     *
     * @param id node identifier.
     * @return child node identifiers.
     * @see #getLevel(Object)
     * @see #getNodeInfo(Object)
     */
    List<NODE_ID> getChildren(NODE_ID id);

    /**
     * <p>Adds new node into the tree structure.</p>
     *
     * @param id node identifier.
     * @param parentId identifier of the parent node. May be {@code null} in case of absent parent.
     * @see #getLevel(Object)
     * @see #getNodeInfo(Object)
     * @see TreeNodeInfo#getParent()
     */
    InMemoryTreeNode<NODE_ID> addNode(NODE_ID id, NODE_ID parentId, NODE_ID nextId);

    /**
     * <p>Returns boolean value indicating if node specified by the given identifier can be expanded.</p>
     *
     * @param id node identifier
     * @see #getLevel(Object)
     * @see #getNodeInfo(Object)
     * @see TreeNodeInfo#getParent()
     * */
    boolean isNodeExpandable(NODE_ID id);

    /**
     * <p>Expands child nodes of the specified parent node in the tree structure.</p>
     *
     * @param id node identifier.
     * @see #isNodeExpandable(Object)
     */
    void expandNode(NODE_ID id);

    /**
     * <p>Sets all nodes as collapsed OR sets all nodes  as expanded.</p>
     */
    void setAllCollapsed(boolean collapsed);

    /**
     * <p>Returns parent identifier of the given node.</p>
     *
     * @param id child node identifier.
     * @return parent node identifier.
     * @see #isNodeExpandable(Object)
     */
    NODE_ID getParent(NODE_ID id);

    /**
     * <p>Clears all tree structure.</p>
     */
    void clear();

    /**
     * <p>Collapses child nodes of the specified parent node in the tree structure.</p>
     *
     * @param id node id.
     * @see #isNodeExpandable(Object)
     */
    void collapseNode(NODE_ID id);

    /**
     * <p>Registers observer object for handling tree modifications. Observers are expected to handle tree content
     * changes like (node removals or additions).</p>
     *
     * @param observer observer object wich is interested in tree modifications.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * <p>Returns list of visible nodes (it may be considered as a flattened tree).</p>
     *
     * @return list of visible nodes.
     */
    List<NODE_ID> getVisibleNodeIds();

    /**
     * <p>Returns level of the given node in the tree structure.</p>
     *
     * @param id node id.
     * @return level of the node.
     */
    int getLevel(NODE_ID id);

    /**
     * <p>Unregisters previously registered observer.</p>
     *
     * @param observer observer object wich is interested in tree modifications.
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * <p>Returns {@link TreeNodeInfo} object associated with the given node ID.</p>
     *
     * @param id the node ID.
     * @return {@link TreeNodeInfo} object associated with the given node ID.
     */
    TreeNodeInfo<NODE_ID> getNodeInfo(NODE_ID id);


    boolean isInTree(NODE_ID id);

    /**
     * Wraps the node rootId (null: the whole tree) with its descendants, under the id nodeId.
     */
    TreeNodeWrapper<NODE_ID> getSubtree(NODE_ID nodeId, NODE_ID rootId);

    /**
     * Adds the wrapped nodes under parent, the top ones before the child next (null: at the end).
     */
    void addSubtree(NODE_ID parent, TreeNodeWrapper<NODE_ID> subtree, NODE_ID next);
}
