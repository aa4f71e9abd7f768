/*
 * Wraps a drawer item view and, when that view implements ButtonContent, keeps it typed as such;
 * getContentView returns null for any other view.
 */
package actiondrawer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ui.actiondrawer.ButtonContent;

/**
 * A ViewHolder to manage ActionDrawer Button rendering.
 */
public class ActionDrawerViewHolder extends RecyclerView.ViewHolder {

    private ButtonContent contentView;

    public ActionDrawerViewHolder(View itemView) {
        super(itemView);
        if (itemView instanceof ButtonContent) {
            contentView = (ButtonContent) itemView;
        }
    }

    public ButtonContent getContentView() {
        return contentView;
    }
}
