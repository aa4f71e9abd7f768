/*
 * Receives dirty-state changes; SubjectField reports true on every text change.
 */
package com.garrobex.emailviews.ui.compose.views;

public interface TextChangeListener {
    void onDirtyChanged(boolean isDirty);
}
