/*
 * Binds a list of CategoryValue items, one per position, to CategoryChipView rows that
 * onCreateViewHolder builds in code; each bind calls setCategory on the holder's chip.
 */
package com.garrobex.common.ui.list.templates.extensions.inlinecategories;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.common.ui.categories.CategoryChipView;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;

/**
 * Adapter for use in {@link InlineCategoriesView}. This allows you to add a horizontal reyclcer view.
 */
public class InlineCategoriesAdapter extends
        RecyclerView.Adapter<InlineCategoriesAdapter.CategoryViewHolder> {


    /**
     * This is the caller's list itself, not a copy. Later changes to it show only after a notify
     * call on this adapter.
     */
    private final ArrayList<CategoryValue> categories;
    protected Context context;

    public InlineCategoriesAdapter(Context context, ArrayList<CategoryValue> categories) {
        this.categories = categories;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int i) {
        CategoryValue categoryValue = categories.get(i);
        categoryViewHolder.categoryView.setCategory(categoryValue);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CategoryViewHolder(new CategoryChipView(viewGroup.getContext()));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {

        /**
         * Same object as itemView, kept typed so binding needs no cast.
         */
        public CategoryChipView categoryView;

        public CategoryViewHolder(CategoryChipView view) {
            super(view);
            categoryView = view;
        }
    }
}
