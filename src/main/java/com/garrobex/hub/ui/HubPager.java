package com.garrobex.hub.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.garrobex.common.ui.actiondrawer.ActionDrawerContainer;
import com.garrobex.hub.R;
import com.garrobex.ui.appbar.AppBarToolbar;
import com.garrobex.widget.actiondrawer.DrawerLayout;

import overlay.CalloutBuilder;
import overlay.CalloutContainer;
import overlay.DismissListener;
import overlay.Overlay;
import overlay2.OverlayPager;
import overlay2.OverlayPagerAdapter;

/**
 * Specialization of the Hint Pager mechanism for the Hub.
 */
@SuppressWarnings("WeakerAccess")
class HubPager extends OverlayPager {

    /**
     * Delegates with null attributes, so both constructors install the HintPagerAdapter.
     */
    public HubPager(Context context) {
        this(context, null);
    }

    @Override
    public void hide() {
        // Remove the overlays
        PagerAdapter adapter = getAdapter();
        // Only a HintPagerAdapter holds an overlay. With any other adapter, only super.hide()
        // runs.
        if (adapter instanceof HintPagerAdapter) {
            HintPagerAdapter superAdapter = (HintPagerAdapter) adapter;
            if (superAdapter.overlay != null) {
                // The callout and overlay are dismissed before super.hide() runs.
                superAdapter.overlay.dismissCallout();
                superAdapter.overlay.dismissOverlay();
            }
        }

        // Dismiss subfeatures
        super.hide();
    }

    public HubPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new HintPagerAdapter());
    }

    public class HintPagerAdapter extends OverlayPagerAdapter {
        CalloutContainer overlay;
        boolean drawerWasOpen;

        @Override
        public int getCount() {
            // There are two pages: 0 covers navigation and the action bar, and 1 covers the views
            // button. Any other position goes to the end.
            return 2;
        }

        @Override
        public void renderPage(final int position) {
            try {
                // Exit immediate if no longer showing
                if (!HubPager.this.isShowing())
                    return;

                // Remove the old overlay
                if (overlay != null) {
                    // Each render replaces the container, so at most one CalloutContainer from
                    // this adapter is in contentView.
                    HubPager.this.contentView.removeView(overlay);
                }

                // Build the callout view
                overlay = new CalloutContainer(HubPager.this.activity);
                HubPager.this.contentView.addView(overlay);

                // Key drawable views for the overlay
                final DrawerLayout drawer = (DrawerLayout) HubPager.this.contentView.findViewById(R.id.actionDrawer);
                final View barView = drawer.findViewById(R.id.drawerBarAndDrawerLayout);
                final androidx.drawerlayout.widget.DrawerLayout drawerLayout = (androidx.drawerlayout.widget.DrawerLayout) HubPager.this.contentView.findViewById(R.id.drawer_layout);
                final RelativeLayout drawerContainer = (RelativeLayout) HubPager.this.contentView.findViewById(R.id.drawer_container);

                if(drawerLayout.isDrawerOpen(drawerContainer)) {
                    // Once set, drawerWasOpen stays true for this adapter. Page 1's dismiss
                    // handler reads it.
                    drawerWasOpen = true;
                    drawerLayout.closeDrawer(drawerContainer);
                }

                if (position == 0) {
                    ActionDrawerContainer actionDrawerContainer = (ActionDrawerContainer) HubPager.this.contentView.findViewById(R.id.actionDrawerContainer);
                    actionDrawerContainer.showWithAnimation(true);

                    // Prepare the overlay for the new page
                    AppBarToolbar toolbar = (AppBarToolbar) HubPager.this.contentView.findViewById(R.id.toolbar_holder);
                    Overlay o = new Overlay(HubPager.this.activity, "",
                            HubPager.this.resources.getString(R.string.hub_learning_navigation));
                    o.highlightWithInteraction(toolbar.getNavigationButton(),
                            Overlay.Shape.CIRCLE, true);
                    o.highlight(barView, Overlay.Shape.RECTANGLE);
                    o.setLightTheme(HubPager.this.backgroundColor);

                    // Add the listener to the overlay such that pressing the dismiss
                    // button moves on to the next page.
                    o.addDismissListener(new DismissListener() {
                        @Override
                        public void onDismiss(DismissReason reason) {
                            // Only the dismiss button advances the pager; other dismiss reasons do
                            // not change the page.
                            if (reason == DismissReason.DISMISS_BUTTON) {
                                HintPagerAdapter.this.showPage(1);
                            }
                        }
                    });

                    // Prepare the callout
                    CalloutBuilder builder = new CalloutBuilder(drawer,
                            HubPager.this.resources.getString(R.string.hub_learning_action_bar));
                    builder.setPointerVisible(false);
                    builder.setOutsideTouchable(false);
                    builder.setInAnimation(HubPager.this.backgroundColor);
                    builder.setHasCustomStyle(true);
                    // titleText takes the page number and the page count. For example, position 0
                    // gives (1, 2).
                    builder.setTitle(String.format(HubPager.this.titleText, position + 1, getCount()));

                    // Display the callout and overlay
                    overlay.showCallout(builder);
                    overlay.showOverlay(o);
                } else if (position == 1) {
                    // Ensure that the filter button is present
                    View barButton = drawer.findViewById(R.id.filter_bar_button);
                    if (barButton != null) {

                        // Open the drawer upon the filter button
                        if(!drawer.hasSelection()) {
                            // The click is skipped when the drawer already has a selection.
                            barButton.performClick();
                        }
                        // Prepare the second overlay for the new page and show it on the action drawer
                        Overlay o = new Overlay(HubPager.this.activity, "",
                                HubPager.this.resources.getString(R.string.hub_learning_views_button));

                        // Highlight the action drawer element and the toolbar to
                        // relate the button on the drawer to the toolbar tab.
                        o.highlightWithInteraction(
                                barButton.findViewById(R.id.action_drawer_button_image),
                                Overlay.Shape.RECTANGLE, true);
                        o.highlight(barView, Overlay.Shape.RECTANGLE);
                        o.setLightTheme(HubPager.this.backgroundColor);

                        // Display custom buttons on the overlay
                        o.setButtonVisible(true);
                        o.setButtonText(String.format(HubPager.this.titleText, position + 1, getCount()));
                        o.setCancelable(true);
                        o.setButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                drawer.clearSelection();
                                // position is 1 here, so this returns to page 0 after clearing the
                                // drawer selection.
                                HintPagerAdapter.this.showPage(position - 1);
                            }
                        });

                        // Add the listener to the overlay such that pressing the dismiss
                        // button moves on to the next page.
                        o.addDismissListener(new DismissListener() {
                            @Override
                            public void onDismiss(DismissReason reason) {
                                if (reason == DismissReason.DISMISS_BUTTON) {
                                    drawer.clearSelection();
                                    if(HintPagerAdapter.this.drawerWasOpen) {
                                        drawerLayout.openDrawer(drawerContainer);
                                    }
                                    // position + 1 is 2, which equals getCount() and is past the
                                    // last page.
                                    HintPagerAdapter.this.showPage(position + 1);
                                }
                            }
                        });

                        // Show the overlay
                        overlay.showOverlay(o);
                    } else {
                        // The filter button is missing, skip to the end.
                        showPage(getCount());
                    }
                } else {
                    // Positions other than 0 and 1 end up here, including 2 from page 1's dismiss.
                    showPage(getCount());
                }
            } catch (Exception ex) {
                // Any exception while rendering dismisses the pager, and none propagates to the
                // caller.
                HubPager.this.dismiss();
            }
        }
    }
}
