/*
 * Hosts a search box, used as the action view of a menu item, with spinners for search terms,
 * accounts and attributes, and hands typed text to the CustomSearchDelegate controller after a
 * delay. Both query callbacks go through scheduleSearch, which keeps one pending SearchRunnable on
 * the handler; the runnable reads searchText only when it fires. Expanding and collapsing the menu
 * item are gated by the controller's activate and deactivate calls, and resetSearch notifies the
 * SearchFragmentListener. When the search field is too narrow, the attributes spinner and then the
 * accounts spinner are hidden and replaced by overflow menu items, which restoreFilterSpinners
 * reverses. The search text, the expanded flag and the controller state are carried across
 * recreation in the saved instance bundle.
 */
package com.garrobex.hub.ui.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuItemCompat;

import com.garrobex.hub.R;

import fragments.BaseFragment;

import java.util.List;

@SuppressWarnings("PMD.TooManyMethods")
public class SearchFragment
    extends BaseFragment<CustomSearchDelegate>
    implements SearchView.OnQueryTextListener,
               View.OnClickListener,
               SearchView.OnCloseListener,
               View.OnFocusChangeListener,
               CustomSearchDelegate.CloseListener,
               CustomSearchDelegate.AccountIdsListener {

    /**
     * Bundle keys shared by onSaveInstanceState and onCreateView; the expanded flag is saved even
     * when the text is not.
     */
    private static final String SAVED_SEARCH_TEXT = "saved_search_text_tag";
    private static final String SAVED_MENU_ITEM_EXPANDED = "menu_item_expanded";

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the fragment.
     */
    private final Handler handler = new Handler();
    private ImageButton saveSearchButton;
    private View rootView;
    /**
     * A single instance is reused so that removeCallbacks in scheduleSearch and onStop can cancel
     * the pending post.
     */
    private SearchRunnable searchRunnable;
    private MultiSelectSpinner searchTermSpinner;
    private MultiSelectSpinner attributesSpinner;
    private MultiSelectSpinner accountsSpinner;
    /**
     * Kept so that onConfigurationChanged can reapply the accounts spinner visibility after
     * rotation.
     */
    private List<Long> selectedAccountIds;

    private SearchView searchView;
    /**
     * Last query handed to scheduleSearch; null means nothing has been typed since creation or the
     * last reset.
     */
    private String searchText;
    private EditText searchEditText;
    private SearchFragmentListener listener;
    private Menu optionsMenu;
    private MenuItem searchMenuItem;
    /**
     * Mirrors whether the search item is expanded; expandActionIfAllowed reads it to avoid
     * expanding again.
     */
    private boolean menuItemExpanded;

    /**
     * Converts density-independent pixels to whole pixels; for example, 360 dp at a density of 2.0
     * gives 720 px, with any fraction cut off by the cast.
     */
    private int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * A search is scheduled only when the text really changes. With searchText null, an empty
     * query is ignored and "a" is scheduled. With searchText "ab", the query "ab" is ignored and
     * "abc" is scheduled.
     */
    private void scheduleSearch(String query) {
        if (((searchText == null) && !query.isEmpty())
            || ((searchText != null) && !query.equals(searchText))) {
            searchText = query;
            // Dropping the earlier post before posting again means a burst of keystrokes produces
            // a single search, run after the last one.
            handler.removeCallbacks(searchRunnable);
            // schedule the search, but wait a bit in case the user were to keep typing.
            handler.postDelayed(searchRunnable, getController().getSearchId());
        }
    }

    private void restoreFilterSpinners() {
        // The menu items exist only after onCreateOptionsMenu, so there is nothing to restore
        // before then.
        if (optionsMenu == null) {
            return;
        }
        if (accountsSpinner != null && accountsSpinner.getVisibility() == View.GONE) {
            MenuItem item = optionsMenu.findItem(R.id.accounts_filter_menu_item);
            if (item != null) {
                item.setVisible(false);
                item.setEnabled(false);
            }
            accountsSpinner.setVisibility(View.VISIBLE);
        }
        if (attributesSpinner != null && attributesSpinner.getVisibility() == View.GONE) {
            MenuItem item = optionsMenu.findItem(R.id.attributes_filter_menu_item);
            if (item != null) {
                item.setVisible(false);
                item.setEnabled(false);
            }
            attributesSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Estimates how many characters fit by dividing the search view width by the text size. For
     * example, a width of 200 px and a text size of 48 px gives about 4.2, which is under 5, so
     * the attributes spinner moves to the menu. The shortfall is 5 × 48 − 200 = 40 px, so the
     * accounts spinner also moves if the attributes spinner is narrower than 40 px.
     */
    private void hideExcessFilters() {
        if (optionsMenu == null) {
            return;
        }
        // Needs the views from onCreateView and measured widths, which is why callers run it from
        // a global layout listener.
        float textSize = searchEditText.getTextSize();
        float widthOfActionView = (float) searchView.getWidth();
        float characterCountAvailable = widthOfActionView / textSize;
        // The GONE check keeps this from running again once the attributes spinner has already
        // been moved.
        if (characterCountAvailable < 5 && attributesSpinner.getVisibility() != View.GONE) {
            float widthOfAttributesSpinner = attributesSpinner.getWidth();
            float averageCharacterWidth = 5 * textSize;
            float amountNeeded = averageCharacterWidth - widthOfActionView;

            moveSpinnerToMenu(attributesSpinner, R.id.attributes_filter_menu_item, optionsMenu);
            if (amountNeeded > widthOfAttributesSpinner) {
                moveSpinnerToMenu(accountsSpinner, R.id.accounts_filter_menu_item, optionsMenu);
            }
        }
    }

    /**
     * Hides the spinner and makes its overflow menu item visible and enabled;
     * onOptionsItemSelected then opens the spinner from that item.
     */
    private void moveSpinnerToMenu(Spinner spinner, int menuId, Menu menu) {
        spinner.setVisibility(View.GONE);
        MenuItem item = menu.findItem(menuId);
        if (item != null) {
            item.setVisible(true);
            item.setEnabled(true);
        }
    }

    /**
     * Closes any open selection dialog on all three spinners when the search is reset.
     */
    private void resetFilterSpinners() {
        searchTermSpinner.dismissDialog();
        accountsSpinner.dismissDialog();
        attributesSpinner.dismissDialog();
    }

    /**
     * Focuses the query field and asks the input method to show the soft keyboard; nothing happens
     * if the field was not found in onCreateView.
     */
    public void focusSearchField() {
        if (searchEditText != null) {
            searchEditText.requestFocus();
            InputMethodManager inputMethodManager =
                (InputMethodManager) searchEditText.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Called when the search menu item expands. Returns true so the expansion goes ahead.
     */
    @SuppressLint("RestrictedApi")
    public boolean expandSearchView() {
        // Must run before the flag is set, because expandActionIfAllowed only expands the item
        // while menuItemExpanded is still false.
        expandActionIfAllowed();
        menuItemExpanded = true;

        ViewTreeObserver observer = searchView.getViewTreeObserver();
        if (observer != null) {
            // One-shot listener: it removes itself on the first layout pass, when the search view
            // has its real width for hideExcessFilters.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    searchView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    hideExcessFilters();
                }
            });
        }
        if (optionsMenu instanceof MenuBuilder) {
            ((MenuBuilder) optionsMenu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Looks the search view up again from rootView and hides the platform magnifier icon;
     * INVISIBLE keeps the space it takes.
     */
    public void findSearchView() {
        searchView = rootView.findViewById(R.id.searchView);
        int magId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = searchView.findViewById(magId);
        magImage.setVisibility(View.INVISIBLE);
    }

    public boolean isSearchExpanded() {
        // False before onCreateOptionsMenu has found the search item.
        return searchMenuItem != null && searchMenuItem.isActionViewExpanded();
    }

    public void clearSearch() {
        resetSearch();
    }

    public void setSearchQuery(String query, boolean submit) {
        searchView.setQuery(query, submit);
    }

    public void setSearchListener(SearchFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Called by the controller with the current account ids. The accounts spinner is shown and
     * enabled only when more than one id is present; with one id or none, it is hidden and
     * disabled.
     */
    @Override
    public void onAccountIdsChanged(List<Long> accountIds) {
        // An equal list keeps the existing reference, and any other list replaces it.
        if (selectedAccountIds == null || !selectedAccountIds.equals(accountIds)) {
            selectedAccountIds = accountIds;
        }

        if (selectedAccountIds.size() > 1) {
            accountsSpinner.setEnabled(true);
            accountsSpinner.setVisibility(View.VISIBLE);
        } else {
            accountsSpinner.setEnabled(false);
            accountsSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the listener a search has started, focuses the field, and hands the controller its own
     * current search text again. Whatever setSearchText does therefore runs again with the text
     * unchanged.
     */
    @Override
    public void close() {
        if (listener != null) {
            listener.onSearchStarted();
        }
        focusSearchField();
        CustomSearchDelegate customSearchDelegate =
            getController();
        customSearchDelegate.setSearchText(customSearchDelegate.getSearchText());
    }

    /**
     * Click handler for the save-search button; it only shows a long toast.
     */
    @Override
    public void onClick(View v) {
        Toast.makeText(getActivity(), "Not implemented yet. See AVEN-3470", Toast.LENGTH_LONG).show();
    }

    /**
     * Landscape gives room back to the filters. Portrait waits for a relayout and then hides
     * filters that no longer fit.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The width is read before super so the portrait listener can tell when the layout has
        // actually changed size.
        final int widthOfFragment = rootView.getWidth();
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // screenWidthDp is in dp, so it is converted to pixels before being used as the
            // minimum width.
            rootView.setMinimumWidth(dpToPx(rootView.getContext(), newConfig.screenWidthDp));
            restoreFilterSpinners();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            rootView.setMinimumWidth(dpToPx(rootView.getContext(), newConfig.screenWidthDp));
            ViewTreeObserver observer = rootView.getViewTreeObserver();

            if (observer != null) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout passes that keep the old width are skipped. The listener removes
                        // itself only once the new width is in place.
                        if (rootView.getWidth() != widthOfFragment) {

                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            hideExcessFilters();
                        }
                    }
                });
            }
        }
        // Restoring the spinners above may have shown the accounts spinner, so the account-count
        // rule is applied again.
        if (selectedAccountIds != null) {
            onAccountIdsChanged(selectedAccountIds);
        }
    }

    /**
     * Inflates the search menu, installs rootView as the search item's action view, and routes
     * expand and collapse to expandSearchView and collapseSearchView.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        optionsMenu = menu;
        searchMenuItem = menu.findItem(R.id.search_menu_item);
        MenuItemCompat.setActionView(searchMenuItem, rootView);

        MenuItemCompat.setOnActionExpandListener(searchMenuItem,
                                                        new MenuItemCompat.OnActionExpandListener() {
                                                            @Override
                                                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                                                return collapseSearchView();
                                                            }

                                                            @Override
                                                            public boolean onMenuItemActionExpand(MenuItem item) {
                                                                return expandSearchView();
                                                            }
                                                        }
                                                       );

        // Re-expands after recreation when the saved flag says the item was open. Because
        // menuItemExpanded is already true, the nested expandActionIfAllowed does not expand it
        // again.
        if (menuItemExpanded) {
            searchMenuItem.expandActionView();
        }
    }

    /**
     * Restores saved state, inflates the layout and connects the views to the controller's
     * adapters. Controller state is restored first so the adapters it returns reflect the saved
     * selections.
     */
    @Override
    @SuppressWarnings("all")
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container,
                             final Bundle savedInstanceState) {
        searchRunnable = new SearchRunnable();
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SAVED_SEARCH_TEXT);
            menuItemExpanded = savedInstanceState.getBoolean(SAVED_MENU_ITEM_EXPANDED, false);
            getController().restoreState(savedInstanceState);
        }

        rootView = inflater.inflate(R.layout.expandable_custom_search, container, false);
        rootView.setContentDescription(getResources().getString(R.string.section_search));
        searchTermSpinner = rootView.findViewById(R.id.searchTerm);
        searchTermSpinner.setAdapter(getController().getSearchTermAdapter());

        searchView = rootView.findViewById(R.id.searchView);
        Resources resources = searchView.getContext().getResources();
        TypedValue typedValueColorInverse = new TypedValue();
        // Reads the theme's inverse primary colour; resolveAttribute fills
        // typedValueColorInverse.data with the colour value.
        searchView.getContext().getTheme().resolveAttribute(R.attr.bbtheme_colorPrimaryInverse,
                                                            typedValueColorInverse,
                                                            true);
        int colorInverse = typedValueColorInverse.data;

        // getIdentifier returns 0 when the platform id cannot be found, so the tint is skipped in
        // that case.
        int searchPlateId = resources.getIdentifier("android:id/search_plate", null, null);
        if (searchPlateId != 0) {
            LinearLayout searchPlate = searchView.findViewById(searchPlateId);
            Drawable plate = searchPlate.getBackground();
            if (plate != null) {
                // mutate gives this view its own drawable state, so the tint does not spread to
                // other views sharing the same background.
                plate.mutate().setTint(colorInverse);
            }
        }

        int searchSrcId = resources.getIdentifier("android:id/search_src_text", null, null);
        if (searchSrcId != 0) {
            searchEditText = searchView.findViewById(searchSrcId);
        }

        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnQueryTextListener(this);
        // Focus changes on the query field go to onFocusChange, which shows the keyboard or clears
        // focus.
        searchView.setOnQueryTextFocusChangeListener(this);

        int magIconId = getResources().getIdentifier("android:id/search_mag_icon", null, null);
        ImageView magImage = searchView.findViewById(magIconId);
        // remove the search icon from the view
        magImage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

        accountsSpinner = rootView.findViewById(R.id.accountsFilter);
        accountsSpinner.setAdapter(getController().getAccountAdapter());
        // Registers for account id changes so onAccountIdsChanged can show or hide the accounts
        // spinner.
        getController().setAccountIdsListener(this);

        attributesSpinner = rootView.findViewById(R.id.attributesFilter);
        attributesSpinner.setAdapter(getController().getAttributeAdapter());

        saveSearchButton = rootView.findViewById(R.id.saveSearchButton);
        saveSearchButton.setOnClickListener(this);

        // Pushes the restored text to the controller right away. If the view passes setQuery on to
        // onQueryTextChange, scheduleSearch sees an equal searchText and posts nothing.
        if (searchText != null) {
            getController().setSearchText(searchText);
            searchView.setQuery(searchText, false);
        }

        return rootView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            focusSearchField();
        } else {
            searchView.clearFocus();
        }
    }

    /**
     * The two filter items stand in for spinners hidden by hideExcessFilters. Tapping one calls
     * performClick on the hidden spinner to open its dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.attributes_filter_menu_item:
                attributesSpinner.performClick();
                break;
            case R.id.accounts_filter_menu_item:
                accountsSpinner.performClick();
                break;
            default:
                selected = super.onOptionsItemSelected(item);
                break;
        }
        return selected;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        scheduleSearch(newText);
        return true;
    }

    /**
     * A submit is debounced like typing, and a submit of unchanged text schedules nothing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        scheduleSearch(query);
        return true;
    }

    /**
     * Controller state and text are saved only while the search is expanded. The expanded flag is
     * saved whenever the search item exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isSearchExpanded()) {
            getController().saveState(outState);
            outState.putString(SAVED_SEARCH_TEXT, searchText);
        }
        if (searchMenuItem != null) {
            outState.putBoolean(SAVED_MENU_ITEM_EXPANDED, searchMenuItem.isActionViewExpanded());
        }
    }

    /**
     * Drops a pending search so the controller is not updated after the fragment has stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (handler != null) {
            handler.removeCallbacks(searchRunnable);
        }
    }

    /**
     * Expands the item only when the controller accepts this fragment through activate and the
     * item is not already marked expanded.
     */
    public void expandActionIfAllowed() {
        if (getController().activate(this)) {
            if ((searchMenuItem != null) && !menuItemExpanded) {
                searchMenuItem.expandActionView();
            }
        }
    }

    /**
     * Clears the search through resetSearch, brings hidden spinners back, and clears the expanded
     * flag before allowing the collapse.
     */
    @SuppressLint("RestrictedApi")
    public boolean collapseSearchView() {
        resetSearch();
        restoreFilterSpinners();
        menuItemExpanded = false;
        if (optionsMenu instanceof MenuBuilder) {
            ((MenuBuilder) optionsMenu).setOptionalIconsVisible(true);
        }
        return true;
    }

    /**
     * Does nothing unless the controller's deactivate returns true. Otherwise it clears the query
     * and searchText, tells the listener, collapses the item if it is still expanded, and closes
     * the filter dialogs.
     */
    public void resetSearch() {
        if (getController().deactivate()) {
            if (searchView != null) {
                searchView.setQuery("", false);
                searchText = null;
            }

            if (listener != null) {
                listener.onSearchReset();
            }

            if ((searchMenuItem != null) && searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }

            resetFilterSpinners();
        }
    }

    /**
     * Returns true without doing anything.
     */
    @Override
    public boolean onClose() {
        return true;
    }

    /**
     * onSearchStarted comes from close(), and onSearchReset comes from resetSearch().
     */
    public interface SearchFragmentListener {
        void onSearchReset();

        void onSearchStarted();
    }

    /**
     * Reads searchText when it runs rather than when it is posted, so the controller receives the
     * latest text.
     */
    private class SearchRunnable implements Runnable {
        @Override
        public void run() {
            getController().setSearchText(searchText);
        }
    }
}
