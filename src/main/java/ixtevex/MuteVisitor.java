/*
 * Text styling visitor whose only active rule labels dimmed items as muted, unless the selection's
 * filter is the muted filter; every other style hook does nothing. applyTo must run before
 * styleAsDimmed because it supplies the Context used for resources.
 */
package ixtevex;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.garrobex.hub.R;
import com.garrobex.hub.perspective.PerspectiveManager;
import com.garrobex.hub.perspective.PerspectiveView;
import com.garrobex.hub.perspective.SelectionState;

import com.google.common.base.Preconditions;
import state.visitors.TextViewVisitor;

public class MuteVisitor implements TextViewVisitor {
    PerspectiveView perspectiveManager;
    Context context;

    public MuteVisitor(PerspectiveView perspectiveManager) {
        this.perspectiveManager = perspectiveManager;
    }

    @Override
    public void applyTo(Context context, Cursor cursor) {
        // Only the context is kept, replacing any earlier one; the cursor is ignored.
        this.context = context;
    }

    @Override
    public void styleAsUnread(final TextView itemView) {
    }

    @Override
    public void styleAsStarred(final TextView itemView) {
    }

    @Override
    public void styleAsDraft(final TextView itemView) {
    }

    @Override
    public void styleAsMuted(final TextView itemView) {
    }

    @Override
    public void styleAsHighlighted(final TextView ratingIcon) {
    }

    @Override
    public void styleAsDimmed(final TextView ratingIcon) {
        // Throws when constructed with a null PerspectiveView, although the selection is read
        // statically from PerspectiveManager.
        Preconditions.checkNotNull(perspectiveManager, "MuteVisitor is not given a HubController!");
        // Under the muted filter the view is left unchanged.
        if (PerspectiveManager.getSelection().getFilter() != SelectionState.FilterType.MUTED_FILTER) {
            ratingIcon.setTextColor(context.getResources().getColor(R.color.accent));
            ratingIcon.setText(R.string.muted_item_description);
            ratingIcon.setVisibility(View.VISIBLE);
        }
    }
}
