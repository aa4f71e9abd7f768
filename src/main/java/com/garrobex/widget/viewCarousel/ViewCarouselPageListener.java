package com.garrobex.widget.viewCarousel;

import androidx.viewpager.widget.ViewPager;

/**
 * Follows the pager: keeps the overlay on the current page and passes page events on to the
 * carousel's page change listeners and carousel listeners.
 */
class ViewCarouselPageListener implements ViewPager.OnPageChangeListener {
    private final ViewCarousel carousel;

    ViewCarouselPageListener(ViewCarousel carousel) {
        this.carousel = carousel;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener listener : carousel.getOnPageChangeListeners()) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        carousel.updateOverlay();
        for (ViewPager.OnPageChangeListener listener : carousel.getOnPageChangeListeners()) {
            listener.onPageSelected(position);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            listener.onPageSelected(position);
        }
        carousel.notifyPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener listener : carousel.getOnPageChangeListeners()) {
            listener.onPageScrollStateChanged(state);
        }
        for (ViewCarousel.CarouselListener listener : carousel.getmViewCarouselListeners()) {
            listener.onPageScrollStateChanged(state);
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                listener.onPageChanged(carousel.getCurrentPage());
            }
        }
    }
}
