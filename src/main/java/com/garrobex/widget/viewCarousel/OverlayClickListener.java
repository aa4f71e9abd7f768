package com.garrobex.widget.viewCarousel;

import android.view.View;

import com.garrobex.hub.R;

/**
 * Clicks on the overlay: next and previous turn the page, a dot goes to its page, skip goes to
 * the last page and "got it" to the next one.
 */
class OverlayClickListener implements View.OnClickListener {
    private final ViewCarousel carousel;

    OverlayClickListener(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public void onClick(View v) {
        if (v instanceof DotButton) {
            carousel.goToPage(((DotButton) v).getIndex(), true);
        } else if (v.getId() == R.id.slidesOverlayButtonNext || v.getId() == R.id.slidesOverlayButtonOkGotIt) {
            carousel.next();
        } else if (v.getId() == R.id.slidesOverlayButtonPrevious) {
            carousel.previous();
        } else if (v.getId() == R.id.slidesOverlayButtonSkip) {
            carousel.setPage(carousel.getPageCount() - 1);
        }
    }
}
