/*
 * Wraps an EmailContactExpandedArea in a ContactView built from the email expanded layout, and
 * forwards the contact, item data, read-only state and reset to that area. The constructor relays
 * the area's delete clicks and item-click data changes to the ContactView notifications. It also
 * themes the area by the tag's deletable flag and clears focus from rows as they are recycled.
 */
package com.garrobex.widget.tags.contact.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.garrobex.widget.tags.ItemIds;
import com.garrobex.widget.tags.LayoutIds;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.TagModel;
import com.garrobex.widget.tags.contact.ContactView;

@SuppressLint("ViewConstructor")
public class EmailExpandedContactView extends ContactView {

    private EmailContactExpandedArea expandedArea;

    public EmailExpandedContactView(Context context, AttributeSet attrs, Tag tag) {
        super(context, attrs, tag, LayoutIds.emailExpandedView);

        // This must run after super inflates the layout, and the cast requires the view with this
        // id to be an EmailContactExpandedArea.
        expandedArea = (EmailContactExpandedArea) findViewById(ItemIds.emailExpandedArea);

        expandedArea.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDeleteClicked();
            }
        });

        expandedArea.setOnExpandedAreaItemClicked(new Tag.TagDataListener() {
            @Override
            public void onDataChanged() {
                notifyDetailsViewClicked();
            }
        });

        // The dark theme follows whether the tag is deletable, not a separate theme setting.
        expandedArea.setDarkTheme(tag.isDeleteable());

        expandedArea.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Clearing focus on scrapped rows keeps a recycled view from carrying focus into
                // its next position.
                if (view.hasFocus()) {
                    view.clearFocus();
                }
            }
        });
    }

    @Override
    public void setItemData(TagModel.TagItem tagItem) {
        expandedArea.setItemData(tagItem);
    }

    @Override
    public void reset() {
        expandedArea.reset();
    }

    EmailContact getContact() {
        return (EmailContact) expandedArea.getContact();
    }

    void setContact(EmailContact contact) {
        expandedArea.setContact(contact);
    }

    void setReadOnly(boolean isReadOnly) {
        expandedArea.setReadOnly(isReadOnly);
    }
}
