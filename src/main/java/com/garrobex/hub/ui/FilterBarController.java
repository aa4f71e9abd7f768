package com.garrobex.hub.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import app.overlay.OverlayFragment;
import app.overlay.OverlayHost;

import com.garrobex.alert.AlertMessage;
import com.garrobex.hub.R;
import com.garrobex.hub.perspective.SelectionState;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for controlling the filter bar mechanisms
 */
class FilterBarController {
    HubActivity activity;
    private ArrayList<String> viewNames;
    private int selectedIndex = -1;
    private boolean skipNextHint = false;

    private OverlayFragment hintFragment;
    private int hintAccessCount;

    String selectedLabel;

    FilterBarController(final HubActivity hubActivity) {
        this.activity = hubActivity;
        String[] views = hubActivity.getResources().getStringArray(R.array.view_list);
        this.viewNames = new ArrayList<>();
        // This is the first element (no selection)
        this.viewNames.add(0,
                this.activity.getResources().getString(R.string.blackberry_hub));
        // view_list entries start at index 1. applySelection uses the same index into
        // SelectionState.FilterType.values(), so the two must line up.
        this.viewNames.addAll(Arrays.asList(views));
        SharedPreferences pref =
                this.activity.getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);

        // Seeds the counter with 0 on first run. apply() updates the in-memory value at once, so
        // the read below already sees it.
        if (!pref.contains("filter_bar_access_count")) {
            SharedPreferences.Editor editPref = pref.edit();
            editPref.putInt("filter_bar_access_count", 0);
            editPref.apply();
        }

        hintAccessCount = pref.getInt("filter_bar_access_count", 0);

        // Manage the overlay hint for the pinch-to-switch function
        FragmentManager fmgr = this.activity.getFragmentManager();
        // Reuses a fragment that already has this tag, for example after recreation, so a second
        // hint fragment is not added.
        hintFragment = (OverlayFragment) fmgr.findFragmentByTag("f_hints");
        if (hintFragment == null) {
            hintFragment = new OverlayFragment();
            fmgr.beginTransaction()
                    .add(hintFragment, "f_hints").commit();
        }
    }


    /**
     * Shows an alert to show the user the current View selection that is applied.
     */
    private void showFilterAlert(final String message) {

        // If a filter is selected, show the Filter Alert.
        AlertMessage.Builder alertMessageBuilder =
                new AlertMessage.Builder(this.activity).setMode(AlertMessage.AlertMode.DEFAULT_CENTERED)
                        .setSource(AlertMessage.AlertSource.FILTER).setMessage(message)
                        .setIconResourceId(R.drawable.action_ic_filter_24dp);
        AlertMessage alertMessage = alertMessageBuilder.build();
        activity.showAlert(alertMessage);
    }


    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Show a hint to the end user about the new view selected
     *
     * @param overlay The overlay to show the hint on
     * @param message The hint text
     */
    void showHint(final OverlayHost overlay, final String message) {
        // The label is stored even when nothing is shown, so a delayed re-show can use it later.
        selectedLabel = message;
        View anchorView = activity.getHintAnchorView();
        if (anchorView != null && message != null) {
            overlay.show(
                    anchorView, message);
        }
    }

    /**
     * Schedule showing the hint after a while
     *
     * @param overlay The overlay to show the hint on
     */
    void scheduleHint(final OverlayHost overlay) {
        // Only a hint already on screen is rescheduled. It is removed and shown again 50 ms later,
        // through a Handler on the calling thread's Looper and then runOnUiThread.
        if (overlay.isShowing()) {
            if (overlay instanceof OverlayFragment) {
                ((OverlayFragment) overlay).removeOverlay();
            }
            Handler handler = new Handler();
            handler.postDelayed(new DelayedHintRunnable(this, overlay), 50L);
        }
    }

    /**
     * Map the state to the current activity.
     *
     * @param savedInstanceState The saved state
     */
    void restoreState(final Bundle savedInstanceState) {
        // -1 means no selection was saved. Index 0 is still applied, which hides the filter alert
        // and sets the first filter type.
        int viewId = savedInstanceState.getInt("current_selection", -1);
        if (viewId > -1) {
            selectView(viewId);
        }
    }

    void saveState(final Bundle container) {
        // -1 is saved when nothing was ever selected, and restoreState skips that value.
        container.putInt("current_selection", selectedIndex);
    }

    /**
     * Applies a selection change once
     *
     * @param index The index to apply
     */
    void applySelection(final int index) {
        // Re-selecting the current index does nothing, and a pending skipNextHint stays set.
        if (index != selectedIndex) {
            // Mark the current index as last used
            selectedIndex = index;
            // Show the announce for the given selection
            if (index > 0) {
                showFilterAlert(viewNames.get(index));

                // Show the hint overlay
                if (!skipNextHint && hintAccessCount <= 3) {
                    // Stored counts 0, 1, 2 and 3 become 1, 2, 3 and 4. The hint shows only when
                    // the count reaches 3. From 4 on, this block is skipped.
                    hintAccessCount++;
                    SharedPreferences pref = activity.getSharedPreferences("hub_activity_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editPref = pref.edit();
                    editPref.putInt("filter_bar_access_count", hintAccessCount);
                    editPref.apply();
                    if (hintAccessCount == 3) {
                        showHint(hintFragment, activity.getResources().getString(R.string.pinch_usage_instruction));
                    }
                } else {
                    // reset skipped hint
                    skipNextHint = false;
                }
            } else {
                activity.hideAlert(AlertMessage.AlertSource.FILTER);
            }

            // Propagate the selection to the list fragment
            activity.getPerspectiveList().setFilter(SelectionState.FilterType.values()[index]);
        }
    }

    /**
     * Make a selection of a view
     *
     * @param index The index to select
     */
    void selectView(final int index) {
        applySelection(index);
    }

    /**
     * Request selection without showing the hint
     *
     * @param index The index to select
     */
    void selectViewWithoutHint(final int index) {
        // The flag is cleared only by the next selection above 0 that changes the index. Selecting
        // 0 leaves it set.
        skipNextHint = true;
        applySelection(index);
    }

    /**
     * Shows the pending hint on the UI thread.
     */
    class UiThreadHintRunnable implements Runnable {
        final DelayedHintRunnable delayed;

        UiThreadHintRunnable(DelayedHintRunnable delayed) {
            this.delayed = delayed;
        }

        @Override
        public void run() {
            // selectedLabel is read when this runs, so the latest label wins over the one current
            // when the hint was scheduled.
            delayed.controller.showHint(delayed.host, delayed.controller.selectedLabel);
        }
    }

    /**
     * Posts the hint display to the UI thread once the delay has passed.
     */
    class DelayedHintRunnable implements Runnable {
        final FilterBarController controller;
        final OverlayHost host;

        DelayedHintRunnable(final FilterBarController controller, final OverlayHost host) {
            this.controller = controller;
            this.host = host;
        }

        @Override
        public void run() {
            // The delayed callback runs on the Handler's thread. This hops to the UI thread before
            // any view is touched.
            controller.activity.runOnUiThread(new UiThreadHintRunnable(this));
        }
    }
}
