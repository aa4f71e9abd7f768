/*
 * Holds a child row's title view and its owning group holder; getGroup returns that stored group
 * and isChild always reports true.
 */
package attachmentlist;

import android.view.View;
import android.widget.TextView;

/**
 * View holder for child rows.
 */
class ChildRowHolder extends RowHolder {
    TextView titleView;
    GroupRowHolder group;

    ChildRowHolder(View itemView, GroupRowHolder group) {
        super(itemView);
        this.group = group;
    }

    @Override
    GroupRowHolder getGroup() {
        return group;
    }

    @Override
    boolean isChild() {
        return true;
    }
}
