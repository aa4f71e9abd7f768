package overlay;

import com.garrobex.hub.R;

/**
 * Dimension resources of the Tooltip card and the overlay's OK button.
 */
final class OverlayDimens {
    static final int cardPaddingTop = R.dimen.tooltip_card_padding_vertical;
    static final int cardPaddingBottom = R.dimen.tooltip_card_padding_vertical;
    static final int cardPaddingLeft = R.dimen.tooltip_card_padding_horizontal;
    static final int cardPaddingRight = R.dimen.tooltip_card_padding_horizontal;
    static final int cardEdgeWidth = R.dimen.tooltip_card_edge_width;
    static final int BUTTON_MARGIN_END = R.dimen.overlay_button_margin;
    static final int BUTTON_MARGIN_BOTTOM = R.dimen.overlay_button_margin;
}
