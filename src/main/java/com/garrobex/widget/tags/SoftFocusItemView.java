package com.garrobex.widget.tags;

/**
 * A list item view that shows whether it holds the soft focus (the item Enter would pick).
 */
public interface SoftFocusItemView {
    void setSoftFocus(boolean softFocus);
}
