package com.garrobex.common.ui.categories;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.common.ui.drawer.DropdownImageView;
import com.garrobex.message.service.CategoryValue;

import java.util.List;

import app.res2.IdResources;
import app.res2.LayoutResources;

/**
 * A ViewGroup presenting category tags.
 */
public class CategoriesView extends RelativeLayout implements
    CollapsibleFlowLayout.OnLayoutCompleteListener {

  /**
   * A listener for expanded state change events.
   */
  public interface OnExpandedStateChangedListener {
    /**
     * Called when the expanded state has changed.
     */
    void onExpandedStateChanged();
  }

  private CollapsibleFlowLayout flowLayout;
  private TextView countLabel;
  private DropdownImageView expandButton;
  private OnExpandedStateChangedListener expandedStateListener;
  private List<CategoryValue> categories;
  private boolean expanded;

  public CategoriesView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * categories must be set first; before setCategories it is null and the loop throws.
   */
  private void refreshChips() {
    flowLayout.removeAllViews();
    for (CategoryValue category : categories) {
      CategoryChipView chip = new CategoryChipView(getContext());
      chip.setCategory(category);
      flowLayout.addView(chip);
    }
  }

  @Override
  public void onLayoutComplete() {
    // Collapsed with chips hidden shows "+N" (3 hidden chips give "+3") and the expand button.
    // Expanded with nothing hidden hides only the count, so the button stays to collapse. Any
    // other case hides both.
    int hiddenCount = flowLayout.getHiddenChildCount();
    if (hiddenCount > 0 && !expanded) {
      String remainingLabel = "+" + hiddenCount;
      countLabel.setVisibility(View.VISIBLE);
      countLabel.setText(remainingLabel);
      expandButton.setVisibility(View.VISIBLE);
    } else if (hiddenCount == 0 && expanded) {
      countLabel.setVisibility(View.GONE);
    } else {
      countLabel.setVisibility(View.GONE);
      expandButton.setVisibility(View.GONE);
    }
  }

  void initViews() {
    // The context must be an Activity; any other context throws ClassCastException here.
    Activity activity = (Activity) getContext();
    View root = inflate(activity, LayoutResources.categories_view, this);

    flowLayout = root.findViewById(IdResources.category_flow);
    flowLayout.setOnLayoutCompleteListener(this);
    // When this runs from the constructor, expanded is still false.
    flowLayout.setExpanded(expanded);

    this.countLabel = root.findViewById(IdResources.category_count);
    this.expandButton = root.findViewById(IdResources.category_expand);

    expandButton.setOnClickListener(v -> {
      // The state changes before the listener runs, so the listener sees the new value.
      setExpanded(!expanded);
      if (expandedStateListener != null) {
        expandedStateListener.onExpandedStateChanged();
      }
    });

    expandButton.setExpanded(expanded);
  }

  public List<CategoryValue> getCategories() {
    return categories;
  }

  /**
   * Set a list of categories to render chips for.
   * <p/>
   * If the list is empty, then the CategoriesView is set to View.GONE.
   *
   * @param categoryValues a list of categories to render chips for.
   */
  public void setCategories(List<CategoryValue> categoryValues) {
    this.categories = categoryValues;

    // categoryValues must be non-null. An empty list only hides the view; the earlier chips are
    // not removed.
    if (categoryValues.isEmpty()) {
      setVisibility(View.GONE);
    } else {
      setVisibility(View.VISIBLE);
      refreshChips();
    }
  }

  /**
   * Set the expanded state and rebuild the chips.
   *
   * @param expanded if true, set the view to expanded.
   */
  void setExpanded(boolean expanded) {
    this.expanded = expanded;
    expandButton.setExpanded(expanded);
    flowLayout.setExpanded(this.expanded);
    // Rebuilding the chips adds views, which requests a new layout and so a fresh hidden count.
    refreshChips();
  }

  /**
   * Sets a listener to be called when the expanded state is changed.
   * @param listener a callback for expanded state changes.
   */
  public void setOnExpandedStateChangedListener(OnExpandedStateChangedListener listener) {
    this.expandedStateListener = listener;
  }

  public CategoriesView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  public CategoriesView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    initViews();
  }
}
