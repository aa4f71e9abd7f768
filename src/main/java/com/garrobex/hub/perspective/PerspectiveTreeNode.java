package com.garrobex.hub.perspective;

/**
 * A node of the drawer's tree: its type (position), the id of the perspective or folder it
 * shows, the folder's row id and the folder's profile serial number (-1 when none).
 */
public class PerspectiveTreeNode {
    public final int position;
    public final long id;
    public final long rowId;
    public final long profile;

    public PerspectiveTreeNode(int position, long id, long rowId, long profile) {
        this.position = position;
        this.id = id;
        this.rowId = rowId;
        this.profile = profile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PerspectiveTreeNode)) {
            return false;
        }
        PerspectiveTreeNode other = (PerspectiveTreeNode) o;
        return position == other.position && id == other.id && rowId == other.rowId
                && profile == other.profile;
    }

    @Override
    public int hashCode() {
        int result = position;
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (rowId ^ (rowId >>> 32));
        return 31 * result + (int) (profile ^ (profile >>> 32));
    }

    @Override
    public String toString() {
        return "PerspectiveTreeNode[" + position + "," + id + "," + rowId + "," + profile + "]";
    }
}
