package com.garrobex.common.ui.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that wraps {@link InMemoryTreeNode} structure to provide auxiliary
 * information about node (e.g. collapsed state, size of all child nodes, etc).
 *
 * @param <NODE_ID> type of node identifiers to be used.
 */
public class TreeNodeWrapper<NODE_ID> {

    /** Node identifier */
    private final NODE_ID nodeId;
    /** Node itself */
    private final InMemoryTreeNode<NODE_ID> node;
    /** Size of all nested nodes */
    private final int size;
    /** Node expanded status */
    private boolean expanded;

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeNodeWrapper}.
     *
     * @param nodeId node identifier.
     * @param node tree node.
     */
    TreeNodeWrapper(NODE_ID nodeId, InMemoryTreeNode<NODE_ID> node) {
        this.nodeId = nodeId;
        // The ID, level and flags are copied into the wrapped node, which keeps the given node's
        // children, so the wrapper carries the whole subtree.
        this.node = new InMemoryTreeNode<>(node.getId(), null, node.getLevel(), node.getFlags());
        this.node.getChildren().addAll(node.getChildren());
        // The node itself is counted only when it has an ID, so the root (null ID) counts just its
        // descendants.
        this.size = this.node.countNodes(0, node.getChildren()) + ((this.node.getId() != null) ? 1 : 0);
        // Wrappers start expanded; setCollapsed stores the inverse and returns the previous
        // collapsed state.
        expanded = true;
    }

    /**
     * <p>Returns collapsed status of the tree node.</p>
     *
     * @return {@code true} if node is collapsed otherwise - {@code false}.
     * @see #setCollapsed(boolean)
     */
    public boolean isCollapsed() { return !expanded; }

    /**
     * <p>Updates collapsed status of the tree node.</p>
     *
     * @param collapsed collapsed status.
     * @return previous collapsed status.
     * @see #isCollapsed()
     */
    public boolean setCollapsed(boolean collapsed) { boolean r = !expanded; expanded = !collapsed; return r; }

    /**
     * <p>Returns node identifier.</p>
     *
     * @return node identifier.
     */
    public NODE_ID getNodeId() { return nodeId; }

    public boolean isSelected() { return node.isSelected(); }

    /**
     * <p>Recursively collects all child nodes of the given tree node.</p>
     *
     * @param parent tree node which children's should be collected.
     * @return list of all child nodes.
     */
    List<TreeNodeInfo<NODE_ID>> collectNodes(InMemoryTreeNode<NODE_ID> parent) {
        ArrayList<TreeNodeInfo<NODE_ID>> result = new ArrayList<>();
        // Pre-order: each node precedes its descendants. A null-ID node is left out, but its
        // children are still collected.
        if (parent.getId() != null) {
            result.add(parent);
        }
        for (InMemoryTreeNode<NODE_ID> child : parent.getChildren()) {
            result.addAll(collectNodes(child));
        }
        return result;
    }

    /**
     * <p>Returns tree node instance itself.</p>
     *
     * @return tree node instance.
     * @see InMemoryTreeNode
     */
    InMemoryTreeNode<NODE_ID> getNode() { return node; }

    /**
     * <p>Returns all child nodes of the given tree node.</p>
     *
     * @return child nodes of all descendant levels.
     * @see TreeNodeInfo
     */
    public List<TreeNodeInfo<NODE_ID>> flatten() { return collectNodes(node); }

}
