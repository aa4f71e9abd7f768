package attachmentlist;

import android.view.View;

import com.garrobex.widget.listview.BBListView;

/**
 * View holder superclass for group and child rows.
 */
abstract class RowHolder extends BBListView.ItemViewHolder {

    RowHolder(View itemView) {
        super(itemView);
    }

    /**
     * Group rows return themselves; child rows return their parent group.
     */
    abstract GroupRowHolder getGroup();

    abstract boolean isChild();
}
