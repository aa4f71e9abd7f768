package com.garrobex.widget.viewCarousel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.garrobex.hub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The intro carousel: pages from an adapter, next/previous buttons, dots, skip. */
@RunWith(RobolectricTestRunner.class)
public class ViewCarouselTest {

    @Test
    public void buttonsAndDotsTurnThePages() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewCarousel carousel = new ViewCarousel(activity);
        activity.setContentView(carousel, new ViewGroup.LayoutParams(1080, 1920));
        carousel.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[] {"Welcome", "Accounts", "Done"}));
        carousel.setOverlayOptions(ViewCarousel.DISPLAY_NEXT | ViewCarousel.DISPLAY_PREVIOUS
                | ViewCarousel.DISPLAY_DOTS | ViewCarousel.DISPLAY_SKIP);
        layout(activity);
        assertEquals(3, carousel.getPageCount());
        LinearLayout dots = carousel.findViewById(R.id.slidesOverlayDots);
        assertEquals(3, dots.getChildCount());

        carousel.findViewById(R.id.slidesOverlayButtonNext).performClick();
        settle(activity);
        assertEquals(1, carousel.getCurrentPage());

        carousel.findViewById(R.id.slidesOverlayButtonPrevious).performClick();
        settle(activity);
        assertEquals(0, carousel.getCurrentPage());

        dots.getChildAt(2).performClick();
        settle(activity);
        assertEquals(2, carousel.getCurrentPage());
        assertEquals(View.VISIBLE, dots.getVisibility());

        carousel.setPage(0);
        carousel.findViewById(R.id.slidesOverlayButtonSkip).performClick();
        settle(activity);
        assertEquals(2, carousel.getCurrentPage());
    }

    private static void settle(Activity activity) {
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        layout(activity);
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
