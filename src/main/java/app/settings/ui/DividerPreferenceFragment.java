package app.settings.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Preconditions;
import app.res2.StringIds;

/**
 * Base class for showing and managing user preferences, drawing dividers between categories. Any
 * implementation should override onPreferenceChange() for Preference change callback.
 */
public abstract class DividerPreferenceFragment extends PreferenceFragmentCompat implements
    Preference.OnPreferenceChangeListener {

  // Preferences cached by their keys
  protected final Map<String, Preference> preferencesByKey = new HashMap<>();
  /**
   * This is only set by non-null setDivider calls. Passing null clears the superclass divider, but
   * this field keeps the previous divider and its height.
   */
  Drawable divider;
  // Set if the preferences were put into categories
  protected boolean hasCategories;
  // Height of the divider drawn below a preference
  protected int dividerHeight;

  /**
   * Attaches this fragment as change listener to every cached preference; M0 removes them again.
   * Preferences with empty keys are never cached, so they never get the listener.
   */
  @Override
  public void onResume() {
    super.onResume();
    setListenerOnAll(this);
  }

  @Override
  public void onPause() {
    setListenerOnAll(null);
    super.onPause();
  }

  @Override
  public void setDivider(Drawable divider) {
    super.setDivider(divider);
    if (divider != null) {
      this.divider = divider;
      dividerHeight = divider.getIntrinsicHeight();
    }
  }

  /**
   * Overrides the height taken from the divider's intrinsic height; whichever call comes last
   * wins.
   */
  @Override
  public void setDividerHeight(int height) {
    super.setDividerHeight(height);
    dividerHeight = height;
  }

  /**
   * Cache the preferences of the group and its nested groups by key, noting whether any
   * categories exist.
   *
   * @param group the group to cache the preferences of
   */
  protected void cachePreferences(PreferenceGroup group) {
    Preconditions.checkNotNull(group);

    // Save the preferences and keys
    int count = group.getPreferenceCount();
    // The walk is depth-first, so a group's children are cached before the group itself. A later
    // duplicate key replaces an earlier one. hasCategories is only ever set here, never cleared.
    for (int i = 0; i < count; i++) {
      Preference pref = group.getPreference(i);
      if (pref instanceof PreferenceGroup) {
        if (pref instanceof PreferenceCategory) {
          hasCategories = true;
        }
        cachePreferences((PreferenceGroup) pref);
      }

      // Save each preference individually
      String key = pref.getKey();
      if (!TextUtils.isEmpty(key)) {
        preferencesByKey.put(key, pref);
      }
    }
  }

  /**
   * Return the previously cached preference, if any.
   *
   * @param keyId string resource key for the setting (from {@code R.string})
   * @return the cached preference
   */
  protected Preference getCachedPreference(int keyId) {
    // Returns null when no preference with that key was cached.
    return preferencesByKey.get(getString(keyId));
  }

  protected void setListenerOnAll(Preference.OnPreferenceChangeListener listener) {
    for (Map.Entry<String, Preference> entry : preferencesByKey.entrySet()) {
      entry.getValue().setOnPreferenceChangeListener(listener);
    }
  }

  /**
   * Update the list's summary view using its non-null value.
   *
   * @param list the list preference to update
   * @param listValue the selected value of the list
   */
  protected void updateListSummary(ListPreference list, String listValue) {
    Preconditions.checkNotNull(list);
    Preconditions.checkArgument(!TextUtils.isEmpty(listValue));
    // listValue must be one of the list's values, because the resulting index is used without a
    // range check.
    int prefIndex = list.findIndexOfValue(listValue);
    list.setSummary(list.getEntries()[prefIndex]);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Caching follows the superclass call. The preference screen must be non-null by then, since
    // cachePreferences rejects null.
    super.onActivityCreated(savedInstanceState);

    // Cache the preferences of the screen.
    cachePreferences(getPreferenceScreen());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = super.onCreateView(inflater, container, savedInstanceState);

    // Replace the existing decorations with our own
    RecyclerView recyclerView = getListView();
    // Existing decorations are removed so that only DividerDecoration reserves space and draws
    // dividers.
    int numDecoration = recyclerView.getItemDecorationCount();
    for (int i = numDecoration - 1; i >= 0; i--) {
      recyclerView.removeItemDecorationAt(i);
    }
    DividerDecoration decor =
        new DividerDecoration(recyclerView.getContext());
    recyclerView.addItemDecoration(decor);

    return result;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object value) {
    // Accepts every change by default; subclasses override this to veto or react.
    return true;
  }

  protected class DividerDecoration extends RecyclerView.ItemDecoration {

    private final String skipKey;

    public DividerDecoration(Context context) {
      skipKey = context.getString(StringIds.divider_view_tag);
    }

    /*
     * The vertical space reserved for a divider is the same as the divider height.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
        RecyclerView.State state) {
      // Uses the same test as drawing, so space is reserved exactly where a divider is drawn.
      // Space is still reserved when no divider drawable is set.
      if (shouldDrawDivider(parent, view)) {
        outRect.bottom = dividerHeight;
      }
    }

    /*
     * Draws the divider below each view that has space reserved for one.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
      if (divider == null) {
        return;
      }

      final int childCount = parent.getChildCount();
      final int width = parent.getWidth();

      // Loop through all views to draw the dividers in the right location.
      for (int childViewIndex = 0; childViewIndex < childCount; childViewIndex++) {

        // Determine the top of the divider in absolute coordinates
        final View child = parent.getChildAt(childViewIndex);

        if (!shouldDrawDivider(parent, child)) {
          continue;
        }

        // getY includes translation, so the divider follows a child while it animates. Example: y
        // 120, height 48 and dividerHeight 2 draw from 168 to 170.
        final int top = (int) child.getY() + child.getHeight();

        divider.setBounds(0, top, width, top + dividerHeight);
        divider.draw(c);
      }
    }

    protected boolean shouldDrawDivider(RecyclerView parent, View child) {
      // A child with no holder gets no divider.
      PreferenceViewHolder preference = (PreferenceViewHolder) parent.getChildViewHolder(child);

      if (preference == null) {
        return false;
      }

      // Find the holder of the next view or null if current is the last view
      int designatedChildIndex = parent.indexOfChild(child);
      int lastChildIndex = parent.getChildCount() - 1;
      RecyclerView.ViewHolder designatedChild = null;

      // The last visible child has no next view, so it never gets a divider.
      if (designatedChildIndex < lastChildIndex) {
        designatedChild = parent.getChildViewHolder(parent.getChildAt(designatedChildIndex + 1));
      }

      boolean drawDivider;
      if (hasCategories) {

        if (designatedChild == null) {
          return false;
        }

        Object tag = designatedChild.itemView.getTag();

        // A divider goes below a preference only if V() holds for it and the next view's tag
        // equals skipKey.
        drawDivider = preference.isDividerAllowedBelow()
            && tag != null
            && String.valueOf(tag).equals(skipKey);
      } else {
        // No dividers are drawn when there are no categories
        drawDivider = false;
      }
      return drawDivider;
    }
  }
}
