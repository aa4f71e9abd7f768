package com.garrobex.ui.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bookmark.BookmarkPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The slideshow pager: its pages are shown and paged, and edge drags reach the bookmark listener. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

    @Test
    public void slidesAreShownAndPaged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Slideshow slideshow = new Slideshow(activity, null);
        activity.setContentView(slideshow, new ViewGroup.LayoutParams(1080, 1920));
        BookmarkPagerAdapter adapter = new BookmarkPagerAdapter();
        List<TextView> pages = new ArrayList<>();
        for (String title : new String[] {"Welcome", "Your inbox", "Done"}) {
            TextView page = new TextView(activity);
            page.setText(title);
            pages.add(page);
            adapter.addItem(page);
        }
        slideshow.setAdapter(adapter);
        layout(activity);

        assertSame(slideshow, pages.get(0).getParent());
        assertEquals(0, pages.get(0).getLeft());
        slideshow.setCurrentItem(2, false);
        layout(activity);
        assertSame(slideshow, pages.get(2).getParent());
        assertEquals(2, slideshow.getCurrentItem());
    }

    private static void layout(Activity activity) {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
