package com.garrobex.common.ui.bblist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garrobex.widget.listview.BBListView;

/**
 * Base class for viewgroups that support the activated state of edge menus.
 */
public abstract class ActivatedViewGroup extends ViewGroup implements BBListView.RowEdgeListener {
  protected BBListView.RowEdgeListener activatedStateListener;

  ActivatedViewGroup(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Edge state is forwarded unchanged. With no listener set, it is dropped.
   */
  @Override
  public void setEdges(boolean selected, boolean top, boolean bottom) {
    if (activatedStateListener != null) {
      activatedStateListener.setEdges(selected, top, bottom);
    }
  }

  /**
   * Set the listener that activated state changes are forwarded to.
   * @param listener a reference to the listener.
   */
   public void setActivatedStateListener(BBListView.RowEdgeListener listener) {
    // Passing null stops forwarding.
    this.activatedStateListener = listener;
  }
}
