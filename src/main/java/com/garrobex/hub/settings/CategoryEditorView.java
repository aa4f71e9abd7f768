package com.garrobex.hub.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.account.Account2;
import app.data.CategoryQueries;
import com.garrobex.common.ui.categories.ColorPickerSwatch;
import com.garrobex.hub.R;
import com.garrobex.message.service.CategoryValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lists each account's categories as a group, ordered by account display name. Each group starts
 * with a "No Category" row. The empty hint stays as the first child and is shown only while there
 * are no groups.
 */
public class CategoryEditorView extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

    public CategoryEditorView(Context c, AttributeSet attrs) {
        super(c, attrs);
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Accounts with equal display names compare as equal, so a second such account replaces
        // the first in the map. containsKey and remove also match by name. Display names must not
        // be null.
        groups = new TreeMap<>(new Comparator<Account2>() {
            @Override
            public int compare(Account2 o1, Account2 o2) {
                return (o1.getDisplayName().compareTo(o2.getDisplayName()));
            }

            @Override
            public boolean equals(Object obj) {
                return super.equals(obj);
            }
        });

        // add empty hint as first child. if categories are added, it is hidden.
        emptyHintView = new TextView(getContext());
        emptyHintView.setText(R.string.custom_view_select_account);
        emptyHintView.setTextAppearance(R.style.TitleTextListItem);
        // Converts 24dp to pixels; at density 2.0 that is 48 px.
        emptyHintView.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getContext().getResources().getDisplayMetrics()));
        addView(emptyHintView);
    }

    /**
     * Creates a view for category's metadata.
     *
     * @param category the category metadata to display
     * @param selected true to display the metadata as selected, false otherwise.
     * @param lastOne  true if this is the last one to display, false otherwise
     * @param parent   the parent view group to add the created view to.
     */
    private CheckBox createCategoryRow(CategoryValue category, boolean selected, boolean lastOne, ViewGroup parent) {
        final String name;
        if (category != null) {
            name = category.getName();
        } else {
            // the null entry shows as "No Category"
            name = getResources().getString(R.string.custom_view_no_category);
        }

        // The parent supplies layout params but the row is not attached yet; it is added
        // explicitly at the end.
        View entry = inflater.inflate(R.layout.settings_list_item_category, parent, false);

        TextView labelName = entry.findViewById(R.id.title);
        labelName.setText(name);
        labelName.setVisibility(View.VISIBLE);

        CheckBox checkbox = entry.findViewById(R.id.checkbox);
        // The listener is detached so the initial setChecked does not reach the presenter.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(selected);
        // null is for the "no category" to be associated with the view.
        checkbox.setTag(category);
        checkbox.setOnCheckedChangeListener(this);

        ColorPickerSwatch swatch = entry.findViewById(R.id.color_swatch);
        swatch.bind(getContext(), category, false, null, null);
        swatch.setClickable(false);

        // The last row drops its divider and gets 24dp of bottom padding.
        if (lastOne) {
            entry.findViewById(R.id.divider).setVisibility(GONE);
            entry.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                    getContext().getResources().getDisplayMetrics()));
        }
        parent.addView(entry);
        return checkbox;
    }

    private void addAccountGroup(List<CategoryValue> categories, Account2 account, AccountCategoryGroup group,
                                 final CategoryEditorPresenter.CategoryFilter filter) {
        // The rows below need at least one category, because the last row is built outside the
        // loop.
        if (!categories.isEmpty()) {
            LinearLayout accountLayout = new LinearLayout(getContext());
            accountLayout.setOrientation(LinearLayout.VERTICAL);
            addView(accountLayout);

            group.setGroupView(accountLayout);

            TextView accountName = new TextView(getContext());
            accountName.setText(account.getDisplayName());
            accountName.setTextAppearance(R.style.TitleTextListItem);
            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                    getContext().getResources().getDisplayMetrics());
            accountName.setPadding(0, 0, 0, paddingTop);
            accountLayout.addView(accountName);

            // The "No Category" box is kept apart from the checkbox list. Disabling the category
            // boxes therefore never disables it.
            CheckBox headCheckBox = createCategoryRow(null, filter != null && filter.isNoCategoriesChecked(), false, accountLayout);
            group.setNoCategoryBox(headCheckBox);

            // Builds all rows but the last. For example, with 3 categories the loop builds indexes
            // 0 and 1, and index 2 is built below with lastOne set.
            for (int i = 0; i < categories.size() - 1; ++i) {
                // The match relies on CategoryValue.equals agreeing between query results and the
                // filter's entries.
                boolean isCategoryChecked = filter == null ? false :
                        filter.getSelectedCategories().contains(categories.get(i));
                CheckBox cat = createCategoryRow(categories.get(i), isCategoryChecked, false, accountLayout);
                group.addCheckBox(cat);
            }

            boolean isCategoryChecked = filter == null ? false :
                    filter.getSelectedCategories().contains(categories.get(categories.size() - 1));
            CheckBox cat = createCategoryRow(categories.get(categories.size() - 1), isCategoryChecked, true, accountLayout);
            group.addCheckBox(cat);

            // The listener was detached when the box was checked, so the handler is called by
            // hand. This also reports "No Category" to the presenter.
            if (group.getNoCategoryBox().isChecked()) {
                // "No Category" is already checked, so disable the category check boxes.
                onCheckedChanged(group.getNoCategoryBox(), true);
            }
        }
    }

    /**
     * Re-composes the view with the given account's list of category.
     *
     * @param account      the account to add categories for.
     */
    void addAccount(Account2 account) {
        addAccountWithFilter(account, null);
    }

    /**
     * Re-composes the view with the given account's list of category and using the given filter to
     * mark the categories that are checked or not.
     *
     * @param account the account to add categories for.
     * @param filter  the filter to mark categories as checked or not. This can be null, in which all categories
     *                are not selected.
     */
    void addAccountWithFilter(Account2 account, CategoryEditorPresenter.CategoryFilter filter) {
        if (account == null) {
            return;
        }

        List<CategoryValue> categories = CategoryQueries.queryByAccount(getContext(), account.getRecordId());
        // if there are no categories, there is nothing to display.
        if (categories.isEmpty()) {
            return;
        }

        AccountCategoryGroup group = new AccountCategoryGroup(categories);
        AccountCategoryGroup previous = groups.remove(account);
        if (previous != null) {
            removeView(previous.getGroupView());
        }
        // The group must be in the map before addAccountGroup runs, because onCheckedChanged finds
        // the account by searching the groups.
        groups.put(account, group);
        if (groups.size() == 1) {
            // hide empty hint since we have data now.
            emptyHintView.setVisibility(GONE);
        }

        addAccountGroup(categories, account, group, filter);

        // A new group is appended last. With two or more groups, every group view is removed and
        // re-added in TreeMap order so the screen follows the sorted names. The hidden hint stays
        // first.
        if (groups.size() >= 2) {
            for (Account2 key : groups.keySet()) {
                View t = groups.get(key).getGroupView();
                removeView(t);
            }

            for (Account2 key : groups.keySet()) {
                View t = groups.get(key).getGroupView();
                addView(t);
            }
        }
    }

    void removeAccount(Account2 account) {
        if (groups.containsKey(account)) {
            View t = groups.remove(account).getGroupView();
            removeView(t);
            // Removing the last group shows the hint again.
            if (groups.isEmpty()) {
                emptyHintView.setVisibility(VISIBLE);
            }
        }
    }

    public void setPresenter(CategoryEditorPresenter presenter) {
        this.presenter = presenter;
    }

    // notify that a category is set or not
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        CategoryValue category = (CategoryValue) compoundButton.getTag();
        // find the corresponding account

        Account2 account = null;
        if (category == null) {
            //notify that the <<no Category>> checkbox was clicked
            AccountCategoryGroup owningGroup = null;
            for (Account2 key : groups.keySet()) {
                AccountCategoryGroup group = groups.get(key);
                // The check finds the group whose "No Category" box fired.
                if (compoundButton.equals(group.getNoCategoryBox())) {
                    owningGroup = group;
                    account = key;
                    break;
                }
            }
            if (owningGroup != null) {
                for (CheckBox checkBox : owningGroup.getCheckBoxList()) {
                    // Checking "No Category" disables that account's category boxes. Their checked
                    // states and filter entries are kept.
                    checkBox.setEnabled(!checked);
                }
            }
        } else {
            // loop to find the associated category row container group containing the compound button
            // checkbox
            for (Account2 key : groups.keySet()) {
                AccountCategoryGroup group = groups.get(key);
                if (group.getCheckBoxList().contains((CheckBox) compoundButton)) {
                    // we found the container group containing checkbox.
                    account = key;
                    break;
                }
            }
        }

        // A button outside every registered group updates nothing.
        if (account != null) {
            presenter.updateFilter(category, account.getRecordId(), checked);
        }
    }

    /**
     * Holds one account's views: the container, the "No Category" box, and the category checkboxes
     * in display order.
     */
    private static class AccountCategoryGroup {
        AccountCategoryGroup(List<CategoryValue> categories) {
            this.categories = categories;
            checkBoxList = new ArrayList<>();
        }

        void addCheckBox(CheckBox checkBox) {
            checkBoxList.add(checkBox);
        }

        List<CheckBox> getCheckBoxList() {
            return checkBoxList;
        }

        CheckBox getNoCategoryBox() {
            return noCategoryBox;
        }

        View getGroupView() {
            return groupView;
        }

        void setNoCategoryBox(CheckBox noCategoryBox) {
            this.noCategoryBox = noCategoryBox;
        }

        void setGroupView(View groupView) {
            this.groupView = groupView;
        }

        private View groupView;
        private CheckBox noCategoryBox;
        private final List<CheckBox> checkBoxList;
        private final List<CategoryValue> categories;
    }

    private final LayoutInflater inflater;
    private final Map<Account2, AccountCategoryGroup> groups;
    private CategoryEditorPresenter presenter;
    private final TextView emptyHintView;
}
