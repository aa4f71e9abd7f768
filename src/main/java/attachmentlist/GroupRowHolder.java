/*
 * Holds the views of a group row and answers the list's edge callback by updating the selection
 * highlight. A group row is its own group, so going from any row to its group gives this holder
 * here and the stored parent for child rows.
 */
package attachmentlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.garrobex.common.ui.bblist.MultiSelectHighlightableLayout;
import com.garrobex.widget.listview.BBListView;

/**
 * View holder for group rows.
 */
class GroupRowHolder extends RowHolder implements BBListView.RowEdgeListener {
    CardView card;
    View divider;
    LinearLayout container;
    View footer;
    View actionsView;
    ImageView icon;
    TextView senderView, subjectView, sizeView, nameView, countView, stateView, dateView;
    ProgressBar progressBar;
    MultiSelectHighlightableLayout selectionLayout;

    GroupRowHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void setEdges(boolean isSelected, boolean isSelectedAndSelectedAbove,
            boolean isSelectedAndSelectedBelow) {
        // selectionLayout must be set before the list calls this; selected rows pass on whether
        // their neighbours above and below are also selected, and unselected rows clear the state.
        if (isSelected) {
            selectionLayout.setSelectionState(isSelectedAndSelectedAbove, isSelectedAndSelectedBelow);
        } else {
            selectionLayout.clearSelectionState();
        }
    }

    @Override
    GroupRowHolder getGroup() {
        return this;
    }

    @Override
    boolean isChild() {
        return false;
    }
}
