/*
 * Header row of the remote search list. It switches its background to the search-error color while
 * flagged and otherwise uses the TagDetailView default.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.TagDetailView;

public class RemoteSearchErrorTagView extends TagDetailView {

    boolean searchError = false;

    public RemoteSearchErrorTagView(Context context) {
        this(context, null);
    }

    public RemoteSearchErrorTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getBackgroundColor() {
        if (searchError) {
            return getResources().getColor(Colors.searchErrorBackground);
        }

        return super.getBackgroundColor();
    }

    void setIsSearchError(boolean isError) {
        searchError = isError;
        // Colors are reapplied at once, so a change of the flag shows without waiting for the row
        // to be rebound.
        applyColors();
    }

}
