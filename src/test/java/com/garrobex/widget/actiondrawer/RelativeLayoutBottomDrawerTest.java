package com.garrobex.widget.actiondrawer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The message-view action bar slides up from the bottom and an upward swipe over it hides it. */
@RunWith(RobolectricTestRunner.class)
public class RelativeLayoutBottomDrawerTest {

    @Test
    public void showPinsToBottomAndSwipeDownHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        RelativeLayoutBottomDrawer drawer =
                new RelativeLayoutBottomDrawer(activity, Robolectric.buildAttributeSet().build());
        parent.addView(drawer, new FrameLayout.LayoutParams(1080, 200));
        activity.setContentView(parent);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        ShadowLooper.idleMainLooper();
        int height = parent.getHeight();
        drawer.setY(height);

        drawer.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(height - 200f, drawer.getY(), 0.5f);

        // An upward drag of 30 px steps over the drawer hides it again.
        long t = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 150, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 120, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 90, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 500, 90, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals((float) height, drawer.getY(), 0.5f);
    }
}
