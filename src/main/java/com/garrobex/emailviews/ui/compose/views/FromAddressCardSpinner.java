/*
 * A FromAddressSpinner whose adapter factory draws each from address with the card item layout.
 */
package com.garrobex.emailviews.ui.compose.views;

import android.content.Context;
import android.util.AttributeSet;

import adapters.FromAddressAdapter;
import app.resources.LayoutIds;

public class FromAddressCardSpinner extends FromAddressSpinner {

    public FromAddressCardSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every call builds a new adapter.
     */
    @Override
    protected FromAddressAdapter getFromAddressSpinnerAdapter() {
        return new FromAddressAdapter(getContext(), LayoutIds.from_address_card_item);
    }

}
