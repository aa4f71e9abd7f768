/*
 * Gives the FromAddressSpinner base an adapter that draws each from address with the action-bar
 * item layout, through the overridden adapter factory.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.util.AttributeSet;

import adapters.FromAddressAdapter;
import app.resources.LayoutIds;

/**
 * Specialized spinner for the from address shown in the action bar.
 */
public class FromAddressActionBarSpinner extends FromAddressSpinner {

    public FromAddressActionBarSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every call builds a new adapter.
     */
    @Override
    protected FromAddressAdapter getFromAddressSpinnerAdapter() {
        return new FromAddressAdapter(getContext(), LayoutIds.from_address_action_bar_item);
    }

}
