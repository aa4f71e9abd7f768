package com.garrobex.common.ui.tree;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree manager that keeps the whole tree in memory. The visible nodes are those whose ancestors
 * are all expanded; observers are told of every change.
 */
public class InMemoryTreeStateManager<NODE_ID> implements TreeManager<NODE_ID> {

    private final InMemoryTreeNode<NODE_ID> root = new InMemoryTreeNode<>(null, null, -1, 1L);
    private final Map<NODE_ID, InMemoryTreeNode<NODE_ID>> nodes = new HashMap<>();
    private final DataSetObservable observers = new DataSetObservable();
    private List<NODE_ID> visibleCache;
    private int position;

    public InMemoryTreeStateManager() {
    }

    private InMemoryTreeNode<NODE_ID> getNode(NODE_ID id) {
        if (id == null) {
            return root;
        }
        InMemoryTreeNode<NODE_ID> node = nodes.get(id);
        if (node == null) {
            throw new MissingNodeException(String.valueOf(id));
        }
        return node;
    }

    private void changed() {
        visibleCache = null;
        observers.notifyChanged();
    }

    @Override
    public InMemoryTreeNode<NODE_ID> addNode(NODE_ID id, NODE_ID parentId, NODE_ID nextId) {
        InMemoryTreeNode<NODE_ID> old = nodes.get(id);
        if (old != null) {
            throw new DuplicateNodeException(String.valueOf(id), old.toString());
        }
        InMemoryTreeNode<NODE_ID> node = getNode(parentId).add(id, nextId, 0L);
        nodes.put(id, node);
        changed();
        return node;
    }

    @Override
    public boolean isInTree(NODE_ID id) {
        return nodes.containsKey(id);
    }

    @Override
    public TreeNodeWrapper<NODE_ID> getSubtree(NODE_ID nodeId, NODE_ID rootId) {
        return new TreeNodeWrapper<>(nodeId, getNode(rootId));
    }

    /**
     * A collapsed subtree is added with its nodes collapsed.
     */
    @Override
    public void addSubtree(NODE_ID parent, TreeNodeWrapper<NODE_ID> subtree, NODE_ID next) {
        NODE_ID top = subtree.getNode().getId();
        for (TreeNodeInfo<NODE_ID> info : subtree.flatten()) {
            boolean first = top == null ? info.getParent() == null : top.equals(info.getId());
            long flags = ((InMemoryTreeNode<NODE_ID>) info).getFlags();
            addNode(info.getId(), first ? parent : info.getParent(), first ? next : null)
                    .setFlags(subtree.isCollapsed() ? flags & ~1L : flags);
        }
    }

    public void addAfterSibling(NODE_ID parent, NODE_ID id, NODE_ID previousSibling) {
        addNode(id, parent, nextSibling(parent, previousSibling));
    }

    public void addSubtreeAfterSibling(NODE_ID parent, TreeNodeWrapper<NODE_ID> subtree, NODE_ID previousSibling) {
        addSubtree(parent, subtree, nextSibling(parent, previousSibling));
    }

    private NODE_ID nextSibling(NODE_ID parent, NODE_ID previousSibling) {
        List<NODE_ID> children = getChildren(parent);
        int index = children.indexOf(previousSibling);
        return index >= 0 && index + 1 < children.size() ? children.get(index + 1) : null;
    }

    /**
     * Removes the node and its descendants.
     */
    public void removeNode(NODE_ID id) {
        InMemoryTreeNode<NODE_ID> node = getNode(id);
        getNode(node.getParent()).getChildren().remove(node);
        List<InMemoryTreeNode<NODE_ID>> removed = new ArrayList<>();
        removed.add(node);
        collect(node, removed);
        for (InMemoryTreeNode<NODE_ID> gone : removed) {
            nodes.remove(gone.getId());
        }
        changed();
    }

    /**
     * Tells the observers that the node's children changed.
     */
    public void refreshNode(NODE_ID id) {
        changed();
    }

    public int getNodeCount() {
        return nodes.size();
    }

    /**
     * Marks the visible node at the position as the selected one.
     */
    public void selectPosition(int position) {
        List<NODE_ID> visible = getVisibleNodeIds();
        for (InMemoryTreeNode<NODE_ID> node : nodes.values()) {
            node.setSelected(position >= 0 && position < visible.size()
                    && node.getId().equals(visible.get(position)));
        }
        changed();
    }

    /**
     * The list position kept with the tree, to come back to after the tree is rebuilt.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Without restoring, the kept position is forgotten.
     */
    public void setRestorePosition(boolean restore) {
        if (!restore) {
            position = 0;
        }
    }

    @Override
    public List<NODE_ID> getChildren(NODE_ID id) {
        List<NODE_ID> result = new ArrayList<>();
        for (InMemoryTreeNode<NODE_ID> child : getNode(id).getChildren()) {
            result.add(child.getId());
        }
        return result;
    }

    @Override
    public NODE_ID getParent(NODE_ID id) {
        return getNode(id).getParent();
    }

    @Override
    public int getLevel(NODE_ID id) {
        return getNode(id).getLevel();
    }

    @Override
    public TreeNodeInfo<NODE_ID> getNodeInfo(NODE_ID id) {
        InMemoryTreeNode<NODE_ID> node = getNode(id);
        node.setVisible(getVisibleNodeIds().contains(id));
        return node;
    }

    @Override
    public boolean isNodeExpandable(NODE_ID id) {
        return getNode(id).isExpandable();
    }

    @Override
    public void expandNode(NODE_ID id) {
        InMemoryTreeNode<NODE_ID> node = getNode(id);
        node.setFlags(node.getFlags() | 1L);
        changed();
    }

    @Override
    public void collapseNode(NODE_ID id) {
        InMemoryTreeNode<NODE_ID> node = getNode(id);
        node.setFlags(node.getFlags() & ~1L);
        changed();
    }

    @Override
    public void setAllCollapsed(boolean collapsed) {
        for (InMemoryTreeNode<NODE_ID> node : nodes.values()) {
            node.setFlags(collapsed ? node.getFlags() & ~1L : node.getFlags() | 1L);
        }
        changed();
    }

    @Override
    public void clear() {
        root.getChildren().clear();
        nodes.clear();
        changed();
    }

    @Override
    public List<NODE_ID> getVisibleNodeIds() {
        if (visibleCache == null) {
            visibleCache = new ArrayList<>();
            addVisible(root, visibleCache);
        }
        return visibleCache;
    }

    private void addVisible(InMemoryTreeNode<NODE_ID> node, List<NODE_ID> result) {
        for (InMemoryTreeNode<NODE_ID> child : node.getChildren()) {
            result.add(child.getId());
            if (child.isExpanded()) {
                addVisible(child, result);
            }
        }
    }

    @Override
    public int getVisibleCount() {
        return getVisibleNodeIds().size();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the nodes parents first, so reading adds each one under an existing parent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<InMemoryTreeNode<NODE_ID>> all = new ArrayList<>();
        collect(root, all);
        dest.writeInt(all.size());
        for (InMemoryTreeNode<NODE_ID> node : all) {
            dest.writeValue(node.getId());
            dest.writeValue(node.getParent());
            dest.writeLong(node.getFlags());
        }
    }

    private void collect(InMemoryTreeNode<NODE_ID> node, List<InMemoryTreeNode<NODE_ID>> result) {
        for (InMemoryTreeNode<NODE_ID> child : node.getChildren()) {
            result.add(child);
            collect(child, result);
        }
    }

    @SuppressWarnings("unchecked")
    protected InMemoryTreeStateManager(Parcel in) {
        int count = in.readInt();
        ClassLoader loader = getClass().getClassLoader();
        for (int i = 0; i < count; i++) {
            NODE_ID id = (NODE_ID) in.readValue(loader);
            NODE_ID parent = (NODE_ID) in.readValue(loader);
            addNode(id, parent, null).setFlags(in.readLong());
        }
    }

    public static final Parcelable.Creator<InMemoryTreeStateManager<?>> CREATOR =
            new Parcelable.Creator<InMemoryTreeStateManager<?>>() {
                @Override
                public InMemoryTreeStateManager<?> createFromParcel(Parcel in) {
                    return new InMemoryTreeStateManager<>(in);
                }

                @Override
                public InMemoryTreeStateManager<?>[] newArray(int size) {
                    return new InMemoryTreeStateManager<?>[size];
                }
            };
}
