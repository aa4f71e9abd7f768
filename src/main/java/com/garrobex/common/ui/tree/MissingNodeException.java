package com.garrobex.common.ui.tree;

/**
 * Exception used to inform sender that he requests data about the absent node.
 */
public class MissingNodeException extends RuntimeException {

    /**
     * Fixed serialization ID, since RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link MissingNodeException} exception.
     * @param nodeId missing node identifier.
     */
    public MissingNodeException(String nodeId) {
        super("The tree does not contain the node specified: " + nodeId);
    }

}
