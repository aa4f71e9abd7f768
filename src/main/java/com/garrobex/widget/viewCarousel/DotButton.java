package com.garrobex.widget.viewCarousel;

import android.content.Context;
import android.widget.ImageButton;

/**
 * One page dot of the carousel overlay; it knows the page it stands for.
 */
class DotButton extends ImageButton {
    private int index;

    DotButton(Context context) {
        super(context);
    }

    void setIndex(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }
}
