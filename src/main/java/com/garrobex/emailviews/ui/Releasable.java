package com.garrobex.emailviews.ui;

/**
 * Something that can drop the references it holds.
 */
interface Releasable {
    /**
     * Implementations drop references they hold so those objects can be collected.
     */
    void release();
}
