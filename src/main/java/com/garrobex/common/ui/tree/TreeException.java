package com.garrobex.common.ui.tree;

/**
 * Generic exception used for all tree-related exceptions.
 */
public class TreeException extends RuntimeException {

    /**
     * Fixed serialization ID, since RuntimeException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * <p>Basic constructor.</p>
     * Creates new instance of {@link TreeException} exception.
     * @param message exception message.
     */
    public TreeException(String message) {
        super(message);
    }
}
