package com.garrobex.common.ui.tree;

import java.util.List;

/**
 * Builds a tree in a {@link TreeManager}: nodes at a place among the top nodes, children, whole
 * subtrees.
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
     * Adds a top node at the position among the top nodes (past the end: at the end).
     */
    public InMemoryTreeNode<NODE_ID> insert(NODE_ID id, int position) {
        List<NODE_ID> top = manager.getChildren(null);
        return manager.addNode(id, null, position < top.size() ? top.get(position) : null);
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
