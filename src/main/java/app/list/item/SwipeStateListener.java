/*
 * Drives a row's swipe display: the action in progress, reset, per-side enablement, and each
 * side's icon bitmap and colour.
 */
package app.list.item;

import android.graphics.Bitmap;

import com.garrobex.common.ui.bblist.SwipeLayout;

public interface SwipeStateListener {
    void setSwipeActionInProgress(SwipeLayout.SwipeAction action);
    void resetSwipe();
    void setLeftSwipeEnabled(boolean isEnable);
    void setRightSwipeEnabled(boolean isEnable);
    void setLeftIcon(Bitmap bitmap, int colour);
    void setRightIcon(Bitmap bitmap, int colour);
}
