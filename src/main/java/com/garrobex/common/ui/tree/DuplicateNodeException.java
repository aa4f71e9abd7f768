package com.garrobex.common.ui.tree;

/**
 * Exception used to inform sender that he tries to add node which has
 * already been added to this tree.
 */
public class DuplicateNodeException extends RuntimeException {

    /**
     * Fixed serialization ID, since RuntimeException subclasses are Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link DuplicateNodeException} exception.
     * @param nodeId node identifier.
     * @param oldNode previously added node.
     */
    public DuplicateNodeException(String nodeId, String oldNode) {
        // Both the new ID and the old node's text go into the message.
        super("The node has already been added to the tree: " + nodeId + ". Old node is:" + oldNode);
    }

}
