/*
 * Shows a dialog that lists every category of one account, each with a checkable color swatch, and
 * reports which ones the user picked. newInstance packs the account ID, the initial selection and
 * an optional service intent into arguments. onCreate unpacks them and queries the account's
 * categories, and onCreateView wires a single-column RecyclerView to CategoryListAdapter. Swatch
 * clicks add or remove categories in the adapter's selection list. Done passes that list to the
 * listener, sends the names to the service if an intent was given, and dismisses. When an initial
 * selection was unpacked, the adapter works on that same list object, so toggles change it in
 * place.
 */
package com.garrobex.common.ui.categories;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.CategoryQueries;
import app.intent2.DisplayUtils;
import app.log.Logger;
import res.AttributeResources;
import app.res2.IdResources;
import app.res2.LayoutResources;
import app.res2.ThemeResources;

/**
 * A dialog that displays a Category picker.
 */
public class CategoryPickerDialog extends DialogFragment {

  public interface OnCategoriesSelectedListener {
    /**
     * Called when categories have been selected.
     * @param selectedCategories the selected categories.
     */
    void onCategoriesSelected(List<CategoryValue> selectedCategories);
  }

  /**
   * Binds each category to a row with its name and a ColorPickerSwatch, and acts as the swatch
   * click listener that keeps selectedCategories in step with the check marks.
   */
  static class CategoryListAdapter
      extends RecyclerView.Adapter<RecyclerView.ViewHolder>
      implements ColorPickerSwatch.OnSwatchClickListener {

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
      CategoryValue category;
      TextView nameView;
      ColorPickerSwatch swatch;

      CategoryViewHolder(View v) {
        super(v);
        this.swatch = v.findViewById(IdResources.category_swatch);
        this.nameView = v.findViewById(IdResources.category_name);
        // A tap on the name goes to the swatch's own click handler, so it toggles the check and
        // the selection just as a tap on the swatch does.
        nameView.setOnClickListener(swatch);
      }

      void setCategory(CategoryValue category) {
        this.category = category;
      }
    }

    Context context;
    List<CategoryValue> selectedCategories;
    List<CategoryValue> allCategories;

    CategoryListAdapter(Context context,
                        List<CategoryValue> allCategories,
                        List<CategoryValue> categories) {
      this.context = context;
      this.allCategories = allCategories;
      // A null selection becomes a fresh empty list, so the later contains, add and remove calls
      // need no null checks.
      this.selectedCategories = categories == null ? new ArrayList<>() : categories;
      // The selected names are joined only when level-2 logging is enabled, so the string is not
      // built otherwise.
      if (Logger.isLoggable(Logger.TAG, 2)) {
        StringBuilder existingCategories = new StringBuilder();
        for (CategoryValue c : selectedCategories) {
          if (existingCategories.length() > 0) {
            existingCategories.append(',');
          }
          existingCategories.append(c.getName());
        }
        Logger.verbose(Logger.TAG, "CategoryListAdapter: Current categories = " +
            existingCategories);
      }
    }

    private void bindCategory(CategoryViewHolder viewHolder, int position) {
      // A position past the end of allCategories leaves the holder unchanged instead of throwing.
      if (allCategories.size() > position) {
        CategoryValue category = allCategories.get(position);
        viewHolder.setCategory(category);
        viewHolder.nameView.setText(category.getName());
        String categoryName = category.getName();

        if (categoryName.length() > 21) {
          String ellipsizedName = category.getName().substring(0,21).trim() + "...";
          viewHolder.nameView.setText(ellipsizedName);
        } else {
          viewHolder.nameView.setText(categoryName);
        }

        // Membership uses the list's contains, which depends on CategoryValue equality, so an
        // initial selection matches only if its values compare equal to the queried ones.
        boolean selected = selectedCategories.contains(category);
        if (Logger.isLoggable(Logger.TAG, 2)) {
          Logger.verbose(Logger.TAG, "Binding view holder for category " +
              categoryName + "; checked = " + selected);
        }
        // Preset colors are passed as null, so the swatch never shows its gray unchecked check
        // mark here; the adapter itself receives the click callbacks.
        viewHolder.swatch.bind(context, category, selected, null, this);
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
      View v = LayoutInflater.from(viewGroup.getContext()).inflate(
          LayoutResources.category_list_item, viewGroup, false);
      return new CategoryViewHolder(v);
    }

    @Override
    public void onSwatchClicked(CategoryValue category) {
      // Toggles membership: a category already in the list is removed, otherwise it is appended,
      // so added entries keep their click order.
      if (selectedCategories.contains(category)) {
        selectedCategories.remove(category);
      } else {
        selectedCategories.add(category);
      }
    }

    @Override
    public int getItemCount() {
      return allCategories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
      // onCreateViewHolder only creates CategoryViewHolder, and this check keeps the cast from
      // failing for any other holder type.
      if (viewHolder instanceof CategoryViewHolder) {
        CategoryViewHolder categoryHolder = (CategoryViewHolder) viewHolder;
        bindCategory(categoryHolder, i);
      }
    }
  }

  /**
   * -1 marks no account; it stays -1 if arguments are missing, and the query in onCreate still
   * runs with it.
   */
  private long accountId = -1;
  private List<CategoryValue> allCategories;
  private List<CategoryValue> selectedCategories;
  private Intent serviceIntent;
  private OnCategoriesSelectedListener categoriesListener = null;

  private void onDoneClicked(CategoryListAdapter adapter, View v) {
    // The listener receives the adapter's own list object rather than a copy.
    List<CategoryValue> selectedCategories = adapter.selectedCategories;

    if (categoriesListener != null) {
      categoriesListener.onCategoriesSelected(selectedCategories);
    }
    if (serviceIntent != null) {
      // Names are joined with commas, so a selection of Work and Home is sent as "Work,Home"; an
      // empty selection sends an empty string.
      StringBuilder builder = new StringBuilder();
      for (CategoryValue c : selectedCategories) {
        if (builder.length() > 0) {
          builder.append(",");
        }
        builder.append(c.getName());
      }
      serviceIntent.putExtra("categories", builder.toString());
      Context context = getContext();
      // Without a context the service is not started, but dismiss still runs.
      if (context != null) {
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        context.startForegroundService(serviceIntent);
      }
    }
    // Dismiss runs whether or not a listener or a service intent was set.
    dismiss();
  }

  private void onCancelClicked(View v) {
    dismiss();
  }

  /**
   * Creates a new instance of this dialog.
   * <p>
   * When done is pressed, the registered {@link OnCategoriesSelectedListener} is notified and,
   * if a service intent is supplied, the selected category names are sent to that service.
   *
   * @param accountId          the account ID to fetch categories for.
   * @param selectedCategories the initially selected categories, or null.
   * @param intent             An optional intent to send to a service listening for updates in
   *                           category selection.
   * @return an account-specific category picker dialog fragment.
   */
  public static CategoryPickerDialog newInstance(long accountId,
                                                 List<CategoryValue> selectedCategories,
                                                 Intent intent) {
    // These keys must match the ones onCreate reads back.
    Bundle args = new Bundle();
    args.putLong("account_id", accountId);
    // A null selection is stored as an empty array, so onCreate always finds an array when the args come
    // from here.
    args.putParcelableArray("selected_categories",
        selectedCategories != null
            ? selectedCategories.toArray(new CategoryValue[0]) : new CategoryValue[0]);
    // A null intent is stored as well; onCreate then reads back null, and Done skips the service
    // step.
    args.putParcelable("service_intent", intent);
    CategoryPickerDialog fragment = new CategoryPickerDialog();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    Window window = dialog.getWindow();
    Context context = getActivity();
    if (window != null && context != null) {
      //Make sure the dialog is 48dp from the sides and 72dp from the top and bottom.
      TypedValue typedValue = new TypedValue();
      context.getTheme().resolveAttribute(AttributeResources.dialog_background_color, typedValue, true);
      // data holds the color itself when the attribute resolves directly to a color value.
      int backgroundColor = typedValue.data;
      ColorDrawable backgroundDrawable = new ColorDrawable(backgroundColor);
      int horizontalInset = DisplayUtils.dpToPx(context, 48);
      int verticalInset = DisplayUtils.dpToPx(context, 72);
      // The inset leaves transparent margins around the colored background, which keeps the
      // visible dialog clear of the screen edges.
      InsetDrawable insetDrawable = new InsetDrawable(backgroundDrawable,
          horizontalInset, verticalInset,
          horizontalInset, verticalInset);
      window.setBackgroundDrawable(insetDrawable);
    }
    return dialog;
  }

  /**
   * Set a listener to notify when categories have been selected.
   * @param listener a categories listener.
   */
  public void setOnCategoriesSelectedListener(OnCategoriesSelectedListener listener) {
    this.categoriesListener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(1, ThemeResources.category_picker_dialog_theme);

    Bundle args = getArguments();
    if (args != null) {
      this.accountId = args.getLong("account_id", -1L);
      // The typed getParcelable overload exists only from API 33, so older versions use the
      // untyped call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        this.serviceIntent = args.getParcelable("service_intent", Intent.class);
      } else {
        this.serviceIntent = args.getParcelable("service_intent");
      }

      Parcelable[] p = args.getParcelableArray("selected_categories");
      // An array read back from a parceled bundle is a Parcelable[], so it is copied into a
      // CategoryValue[] instead of cast; copyOf throws ArrayStoreException if an element is not a
      // CategoryValue.
      CategoryValue[] s = p == null ? null : Arrays.copyOf(p, p.length, CategoryValue[].class);
      if (s != null) {
        // Wrapped in an ArrayList because Arrays.asList is fixed-size, and the adapter adds and
        // removes entries.
        this.selectedCategories = new ArrayList<>(Arrays.asList(s));
      }
    }
    // Runs even without arguments, and then queries with accountId -1.
    this.allCategories = CategoryQueries.queryByAccount(getContext(), accountId);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(LayoutResources.category_picker_dialog, container, false);
    RecyclerView scroller = root.findViewById(IdResources.category_list);
    // A span count of 1 lays the categories out in a single column.
    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
    scroller.setLayoutManager(layoutManager);

    CategoryListAdapter adapter = new CategoryListAdapter(getContext(),
        allCategories,
        selectedCategories);
    scroller.setAdapter(adapter);

    ((TextView) root.findViewById(IdResources.done_button)).setOnClickListener((v) -> {
      onDoneClicked(adapter, v);
    });

    ((TextView) root.findViewById(IdResources.cancel_button)).setOnClickListener((v) -> {
      onCancelClicked(v);
    });
    return root;
  }
}
