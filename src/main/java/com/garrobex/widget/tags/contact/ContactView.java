/*
 * Provides a FrameLayout that inflates a caller-chosen layout for a Tag and stores the delete and
 * details listeners that subclasses fire through the notify methods. The background colour depends
 * on whether the tag can be deleted.
 */
package com.garrobex.widget.tags.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.garrobex.widget.tags.Colors;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.TagModel;

@SuppressLint("ViewConstructor")
public class ContactView extends FrameLayout implements Tag.DeleteClickable {
    private Tag.TagDeleteListener onDeleteClickListener;
    private Tag.TagDataListener onDetailsViewClickListener;
    private Tag tag;

    public ContactView(Context context, AttributeSet attrs, Tag tag, int layoutId) {
        super(context, attrs);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because inflate is called with attachToRoot true, it returns this FrameLayout, so the
        // background below is set on this view. A deletable tag gets the contact background, and a
        // null or non-deletable tag gets the light background.
        View contactView = inflater.inflate(layoutId, this, true);

        if (contactView != null) {
            contactView.setBackgroundColor(
                    getContext().getResources().getColor(tag != null && tag.isDeleteable() ? Colors.contact_background
                            : android.R.color.background_light));
        }

        this.tag = tag;
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void setItemData(TagModel.TagItem tagItem) {
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void reset() {
    }

    /**
     * Passes the stored tag, which may be null, to the listener; does nothing without a listener.
     */
    protected void notifyDeleteClicked() {
        if (onDeleteClickListener != null) {
            onDeleteClickListener.onDelete(tag);
        }
    }

    protected void notifyDetailsViewClicked() {
        if (onDetailsViewClickListener != null) {
            onDetailsViewClickListener.onDataChanged();
        }
    }

    public Tag.TagDeleteListener getOnDeleteClickListener() {
        return onDeleteClickListener;
    }

    public Tag.TagDataListener getOnDetailsViewClickListener() {
        return onDetailsViewClickListener;
    }

    @Override
    public void setOnDeleteClickListener(Tag.TagDeleteListener onDeleteClickListener) {
        this.onDeleteClickListener = onDeleteClickListener;
    }

    public void setOnDetailsViewClickListener(Tag.TagDataListener onDetailsViewClickListener) {
        this.onDetailsViewClickListener = onDetailsViewClickListener;
    }

    @Override
    public Tag getTag() {
        return tag;
    }
}
