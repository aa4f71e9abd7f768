/*
 * Pairs each alert style with an index into the AlertView styleable attributes and a default style
 * resource; AlertContainer.loadStyles reads them in declaration order into its styles array, so a
 * style's ordinal is its index there.
 */
package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

/**
 * Lists common Alert styles
 */
public enum AlertStyle {
    DEFAULT(R.styleable.AlertView_pp_defaultStyle, AlertStyles.DEFAULT),
    DEFAULT_CENTERED(R.styleable.AlertView_pp_centeredStyle, AlertStyles.DEFAULT_CENTERED),
    COACH_MARK(R.styleable.AlertView_pp_coachMarkStyle, AlertStyles.COACH_MARK),
    HIGH_PRIORITY(R.styleable.AlertView_pp_highPriorityStyle, AlertStyles.HIGH_PRIORITY),
    CONFIRMATION(R.styleable.AlertView_pp_confirmationStyle, AlertStyles.CONFIRMATION),
    IFTTT(R.styleable.AlertView_pp_iftttStyle, AlertStyles.IFTTT),
    SNACKBAR(R.styleable.AlertView_pp_snackbarStyle, AlertStyles.SNACKBAR),
    /**
     * loadStyles skips only the last constant, so CUSTOM must stay last and new styles go before
     * it.
     */
    ATTENTION(R.styleable.AlertView_pp_attentionStyle, AlertStyles.ATTENTION),
    /**
     * Placeholder for a custom alert; no style resource is loaded for it
     */
    CUSTOM(-1, -1);

    private final int attrId;
    private final int defaultResId;

    AlertStyle(int attr, int defResId) {
        this.attrId = attr;
        this.defaultResId = defResId;
    }

    int getDefaultResId() {
        return this.defaultResId;
    }

    int getAttrId() {
        return this.attrId;
    }
}
