package com.garrobex.widget.alertview;

import com.garrobex.hub.R;

/**
 * Default style resources of the alert styles, the alert and snack bar views and the text themes.
 */
final class AlertStyles {
    static final int DEFAULT = R.style.AlertStyle_Default;
    static final int DEFAULT_CENTERED = R.style.AlertStyle_DefaultCentered;
    static final int COACH_MARK = R.style.AlertStyle_CoachMark;
    static final int HIGH_PRIORITY = R.style.AlertStyle_HighPriority;
    static final int CONFIRMATION = R.style.AlertStyle_Confirmation;
    static final int IFTTT = R.style.AlertStyle_Ifttt;
    static final int SNACKBAR = R.style.AlertStyle_SnackBar;
    static final int ATTENTION = R.style.AlertStyle_Attention;
    static final int defaultAlertStyle = R.style.AlertView;
    static final int defaultSnackBarStyle = R.style.SnackBarView;
    static final int brightTheme = R.style.AlertText_Bright;
    static final int darkTheme = R.style.AlertText_Dark;
}
