/*
 * Inline horizontal list of category chips built on the base setup flow; no item touch listener is
 * added, so only the base scroll handling applies.
 */
package com.garrobex.common.ui.list.templates.extensions.inlinecategories;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.common.ui.list.templates.extensions.TemplateRecyclerView;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;

import app.log.Logger;

/**
 * RecyclerView which is backed by a {@link InlineCategoriesAdapter}.
 */

public class InlineCategoriesView extends TemplateRecyclerView<InlineCategoriesAdapter> {
    private static final String TAG = "InlineCategoriesView";

    public InlineCategoriesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected InlineCategoriesAdapter createAdapter(Object... args) {
        try {
            // Expects exactly one argument, the category list; any other count returns null, so
            // setup leaves the view untouched. The cast checks only for ArrayList, so a wrong
            // element type fails later, when a row is bound.
            if (args.length == 1) {
                return new InlineCategoriesAdapter(context, (ArrayList<CategoryValue>) args[0]);
            }
        } catch (ClassCastException e) {
            Logger.warn(TAG, e, "Unable to parse args");
        }

        return null;
    }

    @Override
    protected RecyclerView.OnItemTouchListener getOnItemTouchListener() {
        return null;
    }
}
