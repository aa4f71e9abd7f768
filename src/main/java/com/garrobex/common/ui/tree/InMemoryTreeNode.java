package com.garrobex.common.ui.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree held in memory. Bit 0 of the flags marks the node expanded; the other bits
 * belong to the users of the tree.
 */
public class InMemoryTreeNode<NODE_ID> implements TreeNodeInfo<NODE_ID> {

    private final NODE_ID id;
    private final NODE_ID parent;
    private final int level;
    private long flags;
    private boolean visible = true;
    private boolean selected;
    private final List<InMemoryTreeNode<NODE_ID>> children = new ArrayList<>();

    public InMemoryTreeNode(NODE_ID id, NODE_ID parent, int level, long flags) {
        this.id = id;
        this.parent = parent;
        this.level = level;
        this.flags = flags;
    }

    /**
     * Inserts a child before the child with the given ID, or at the end when that ID is null or
     * not a child of this node.
     */
    InMemoryTreeNode<NODE_ID> add(NODE_ID childId, NODE_ID nextId, long childFlags) {
        InMemoryTreeNode<NODE_ID> child = new InMemoryTreeNode<>(childId, id, level + 1, childFlags);
        int index = children.size();
        for (int i = 0; nextId != null && i < children.size(); i++) {
            if (nextId.equals(children.get(i).getId())) {
                index = i;
                break;
            }
        }
        children.add(index, child);
        return child;
    }

    public List<InMemoryTreeNode<NODE_ID>> getChildren() {
        return children;
    }

    /**
     * Adds the number of nodes in the given subtrees to start.
     */
    public int countNodes(int start, List<InMemoryTreeNode<NODE_ID>> nodes) {
        int count = start;
        for (InMemoryTreeNode<NODE_ID> node : nodes) {
            count = node.countNodes(count + 1, node.getChildren());
        }
        return count;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isExpanded() {
        return (flags & 1L) != 0;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setFlags(long flags) {
        this.flags = flags;
    }

    @Override
    public long getFlags() {
        return flags;
    }

    @Override
    public boolean isExpandable() {
        return !children.isEmpty();
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public NODE_ID getId() {
        return id;
    }

    @Override
    public NODE_ID getParent() {
        return parent;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "InMemoryTreeNode[id=" + id + ", parent=" + parent + ", level=" + level + ", flags=" + flags + "]";
    }
}
