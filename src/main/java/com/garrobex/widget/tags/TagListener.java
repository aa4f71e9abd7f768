/*
 * Callback contract for selection, removal and update events on a tag of type T.
 */
package com.garrobex.widget.tags;

public interface TagListener<T> {

    void onTagSelected(T tag);

    void onTagRemoved(T tag);

    void onTagUpdated(T tag);
}
