/*
 * ContactView for a remote search tag; it inflates the remote search layout and drives the
 * RemoteSearchExpandedArea inside it. The constructor routes the area's delete clicks to
 * notifyDeleteClicked. Contact clicks go to RemoteSearchData.select and then
 * notifyDetailsViewClicked. A null contact, sent when a search yields a single result, skips the
 * select and only notifies. setData and setReadOnly pass straight through, and rows moving to the
 * scrap heap lose focus.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.garrobex.widget.tags.ItemIds;
import com.garrobex.widget.tags.LayoutIds;
import com.garrobex.widget.tags.Tag;
import com.garrobex.widget.tags.contact.Contact;
import com.garrobex.widget.tags.contact.ContactView;

@SuppressLint("ViewConstructor")
public class RemoteSearchExpandedView extends ContactView {

    private RemoteSearchExpandedArea expandedArea;

    public RemoteSearchExpandedView(Context context, AttributeSet attrs, Tag tag) {
        super(context, attrs, tag, LayoutIds.remoteSearchExpandedView);

        // Runs after super inflates the layout, and the view under this id must be a
        // RemoteSearchExpandedArea.
        expandedArea = (RemoteSearchExpandedArea) findViewById(ItemIds.remoteSearchExpandedArea);

        expandedArea.setOnDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyDeleteClicked();
            }
        });

        expandedArea.setOnRemoteContactClickedListener(new RemoteSearchExpandedArea.ContactClickListener() {
            @Override
            public void onContactClicked(Contact contact) {
                if (contact != null) {
                    // A result click with no data set is treated as a programming error rather
                    // than ignored.
                    if (expandedArea.getData() == null) {
                        throw new IllegalStateException("RemoteSearchData was not set when a result was clicked");
                    }

                    expandedArea.getData().select(contact);
                }

                // Runs for a null contact too, so the owner is notified even when nothing is
                // selected.
                notifyDetailsViewClicked();
            }
        });

        expandedArea.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view.hasFocus()) {
                    view.clearFocus();
                }
            }
        });
    }

    public void setData(RemoteSearchData data) {
        expandedArea.setData(data);
    }

    /*
     * Sets whether the expanded area is read only.
     */
    public void setReadOnly(boolean isReadOnly) {
        expandedArea.setReadOnly(isReadOnly);
    }
}
