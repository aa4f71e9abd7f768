package com.garrobex.common.ui.bblist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import res.AttributeResources;
import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * A highlightable layout for use with multi-select form.
 * Supports both left and right icon states.
 */
public class MultiSelectHighlightableLayout extends RelativeLayout {

  private View selectionView;
  private View leftIconView;
  private View highlightView;
  private View rightIconView;

  public MultiSelectHighlightableLayout(Context context, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    initViews(context);
  }

  public MultiSelectHighlightableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);

  }

  public MultiSelectHighlightableLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Show or hide the feedback views according to a bit mask.
   *
   * @param state bit 2 shows the left icon, bit 4 the right icon; any non-zero value
   *              shows the selection and highlight views.
   */
  private void applyStateFlags(int state) {
    // Each icon follows its own bit, so 6 shows both icons. Bit 1 shows neither icon and only
    // makes the value non-zero.
    leftIconView.setVisibility((state & 2) != 0 ? View.VISIBLE : View.GONE);
    rightIconView.setVisibility((state & 4) != 0 ? View.VISIBLE : View.GONE);
    // Selection and highlight share one rule: they are visible for any non-zero state and gone
    // only for 0.
    selectionView.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
    highlightView.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
  }

  private void initViews(Context context) {
    LayoutInflater inflater = LayoutInflater.from(context);

    // The inflated children attach to this layout, so the lookups below search this view's new
    // children.
    View root = inflater.inflate(LayoutResources.multi_select_highlightable_layout, this, true);

    selectionView = root.findViewById(IdResources.selection);
    leftIconView = root.findViewById(IdResources.left_icon);
    highlightView = root.findViewById(IdResources.highlight);
    rightIconView = root.findViewById(IdResources.right_icon);

    TypedValue outValue = new TypedValue();
    // The background comes from the theme's item_background attribute. If the theme does not
    // resolve it, resourceId stays 0 and setBackgroundResource removes any background.
    context.getTheme().resolveAttribute(AttributeResources.item_background, outValue, true);
    setBackgroundResource(outValue.resourceId);
  }

  /**
   * Configure the selection feedback views for this item.
   */
  public void setSelectionState(boolean showLeftIcon, boolean showRightIcon) {
    if (showRightIcon && showLeftIcon) {
      applyStateFlags(6);
    } else if (showRightIcon) {
      applyStateFlags(4);
    } else if (showLeftIcon) {
      applyStateFlags(2);
    } else {
      applyStateFlags(1);
    }
  }

  /**
   * Clear all selection state feedback.
   */
  public void clearSelectionState() {
    // A state of zero hides all four views.
    applyStateFlags(0);
  }
}
