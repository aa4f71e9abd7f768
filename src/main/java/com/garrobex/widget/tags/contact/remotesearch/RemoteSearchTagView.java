/*
 * Collapsed tag view for a remote search; it titles itself from the data's query using the remote
 * search title format.
 */
package com.garrobex.widget.tags.contact.remotesearch;

import android.content.Context;

import com.garrobex.widget.tags.StringIds;
import com.garrobex.widget.tags.TagDetailView;

public class RemoteSearchTagView extends TagDetailView {

    private RemoteSearchData data;

    public RemoteSearchTagView(Context context) {
        super(context);
    }

    private void updateTitle() {
        setTitle(String.format(getResources().getString(StringIds.remoteSearchTitleFormat), data.getQuery()));
    }

    public RemoteSearchData getData() {
        return data;
    }

    public void setData(RemoteSearchData data) {
        this.data = data;
        // data must be non-null, because updateTitle reads its query immediately.
        updateTitle();
    }

}
