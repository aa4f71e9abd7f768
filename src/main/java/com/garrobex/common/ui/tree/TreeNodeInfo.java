package com.garrobex.common.ui.tree;

/** Simple interface for accessing lightweight information about tree nodes, allowing effective discovery of the state. */
public interface TreeNodeInfo<NODE_ID> {

    /**
     * <p>Return flag indicating whether node is expanded.</p>
     *
     * @return {@code true} if node is expanded otherwise {@code false}.
     */
    boolean isExpanded();

    /**
     * <p>Return node level in the tree hierarchy.</p>
     *
     * @return  level of the node.
     */
    int getLevel();

    /**
     * <p>Sets node flags.</p>
     *
     * @param flags tree node flags.
     */
    void setFlags(long flags);

    /**
     * <p>Returns the flags of the tree node.</p>
     *
     * @return  tree node flags.
     */
    long getFlags();

    /**
     * <p>Returns boolean value indicating whether tree node can be expanded or not.</p>
     *
     * @return {@code true} if tree node can be expanded, otherwise - {@code false}.
     */
    boolean isExpandable();

    /**
     * <p>Returns tree node child count.</p>
     *
     * @return tree node child count.
     */
    int getChildCount();

    /**
     * <p>Returns boolean value indicating whether tree node is currently visible.</p>
     *
     * @return {@code true} if tree node is visible, otherwise - {@code false}.
     */
    boolean isVisible();

    /**
     * <p>Returns the tree node ID.</p>
     *
     * @return tree node ID.
     */
    NODE_ID getId();

    /**
     * <p>Returns parent node ID.</p>
     *
     * @return parent node ID.
     */
    NODE_ID getParent();

    /**
     * <p>Returns boolean value indicating if this tree node is selected.</p>
     *
     * @return selection state of the tree node.
     */
    boolean isSelected();

}
