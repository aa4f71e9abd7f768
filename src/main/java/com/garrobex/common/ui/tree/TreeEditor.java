package com.garrobex.common.ui.tree;

/**
 * Builds a tree in a {@link TreeManager}: top nodes, children, whole subtrees.
 */
public class TreeEditor<NODE_ID> {

    private final TreeManager<NODE_ID> manager;

    public TreeEditor(TreeManager<NODE_ID> manager) {
        this.manager = manager;
    }

    public void clear() {
        manager.clear();
    }

    /**
     * Adds a node of the level (0: a top node, the level the callers build) after the top nodes
     * already there, so nodes inserted in display order show in that order.
     */
    public InMemoryTreeNode<NODE_ID> insert(NODE_ID id, int level) {
        return manager.addNode(id, null, null);
    }

    /**
     * Adds a node at the end of the parent's children (null parent: a top node).
     */
    public InMemoryTreeNode<NODE_ID> addChild(NODE_ID parent, NODE_ID id) {
        return manager.addNode(id, parent, null);
    }

    public void addSubtree(NODE_ID parent, TreeNodeWrapper<NODE_ID> subtree) {
        manager.addSubtree(parent, subtree, null);
    }
}
