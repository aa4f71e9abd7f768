package com.garrobex.common.ui.categories;

import android.content.Context;
import android.util.AttributeSet;

import com.garrobex.common.ui.participanttags.FlowLayout;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the children hidden in each layout pass and reports when the pass ends. In collapsed mode
 * it does not wrap.
 */
public class CollapsibleFlowLayout extends FlowLayout {

  public interface OnLayoutCompleteListener {
    /**
     * A callback to call when layout has completed.
     */
    void onLayoutComplete();
  }
  private final AtomicInteger hiddenChildCount = new AtomicInteger(0);
  private OnLayoutCompleteListener layoutCompleteListener;
  private boolean expanded;

  public CollapsibleFlowLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onChildHidden() {
    hiddenChildCount.getAndIncrement();
  }

  @Override
  protected boolean canWrap() {
    // Wrapping is allowed only in expanded mode.
    return expanded;
  }

  public int getHiddenChildCount() {
    return hiddenChildCount.get();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // The count is reset before super.onLayout, so children hidden in this pass are counted from
    // zero. The listener below then reads only this pass's count.
    hiddenChildCount.set(0);
    super.onLayout(changed, l, t, r, b);

    if (layoutCompleteListener != null) {
      layoutCompleteListener.onLayoutComplete();
    }
  }

  @Override
  public void removeAllViews() {
    super.removeAllViews();
    // The count is cleared after removal, so it reads 0 until the next layout.
    hiddenChildCount.set(0);
  }

  /**
   * Set whether this layout is in expanded mode.
   *
   * @param expanded if true, enter expanded mode.
   */
  public void setExpanded(boolean expanded) {
    // This only stores the flag and requests no layout. Callers must trigger one, as
    // CategoriesView does by rebuilding its chips.
    if (this.expanded != expanded) {
      this.expanded = expanded;
    }
  }

  /**
   * Register a callback to receive notifications when layout is completed.
   * @param listener a callback for layout completion.
   */
  public void setOnLayoutCompleteListener(OnLayoutCompleteListener listener) {
    this.layoutCompleteListener = listener;
  }

  public CollapsibleFlowLayout(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public CollapsibleFlowLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }
}
