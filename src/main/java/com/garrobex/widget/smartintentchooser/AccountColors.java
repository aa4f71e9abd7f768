package com.garrobex.widget.smartintentchooser;

import android.content.Context;

import com.garrobex.hub.R;

/**
 * The colour of an account (or contact) in the chooser: one of the palette colours, always the
 * same for the same name.
 */
final class AccountColors {

    static int colorForAccount(Context context, String name) {
        int[] palette = context.getResources().getIntArray(R.array.chooser_account_colors);
        int index = name == null ? 0 : (name.hashCode() & 0x7fffffff) % palette.length;
        return palette[index];
    }
}
