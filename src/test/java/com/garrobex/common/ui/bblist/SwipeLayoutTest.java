package com.garrobex.common.ui.bblist;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.list.item.SwipeStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A swipe row: a drag past a third of the width starts, settles and completes the swipe. */
@RunWith(RobolectricTestRunner.class)
public class SwipeLayoutTest {

    /** A 1080 px row bound to item 7, its listener writing each call into events. */
    private static SwipeLayout row(List<String> events) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeLayout row = new SwipeLayout(activity, Robolectric.buildAttributeSet().build());
        TextView content = new TextView(activity);
        content.setText("Message");
        row.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        activity.setContentView(row, new ViewGroup.LayoutParams(1080, 120));
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);

        row.bind(new SwipeLayout.SwipeListener() {
            @Override public void onLeftSwipeStart(SwipeStateListener v, Object id) { events.add("start left " + id); }
            @Override public void onRightSwipeStart(SwipeStateListener v, Object id) { events.add("start right " + id); }
            @Override public void onLeftSwipeSettled(SwipeStateListener v, Object id) { events.add("settled left"); }
            @Override public void onLeftSwipeDone(SwipeStateListener v, Object id) { events.add("done left"); }
            @Override public void onRightSwipeDone(SwipeStateListener v, Object id) { events.add("done right"); }
            @Override public void onRightSwipeSettled(SwipeStateListener v, Object id) { events.add("settled right"); }
            @Override public void onSwipeReset(Object id) { events.add("reset"); }
            @Override public SwipeLayout.SwipeAction loadSwipeAction(Object id) { return null; }
            @Override public void onSwipeActionChanged(Object id, boolean noCancel) { }
            @Override public void onSwipeDismissed(Object id) { events.add("dismissed"); }
        }, 7L);
        row.setLeftIcon(android.graphics.Bitmap.createBitmap(24, 24, android.graphics.Bitmap.Config.ARGB_8888),
                android.graphics.Color.RED);

        return row;
    }

    @Test
    public void dragPastActivationCompletesTheSwipe() {
        List<String> events = new ArrayList<>();
        SwipeLayout row = row(events);
        long t = SystemClock.uptimeMillis();
        float y = 60;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100 + i * 60, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 700, y, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(List.of("start left 7", "settled left", "done left"), events);
    }

    @Test
    public void aSwipeLetGoShortOfTheLineAndResetOnItsWayBackIsNotDone() {
        List<String> events = new ArrayList<>();
        SwipeLayout row = row(events);

        // 200 px is short of a third of the row: it goes back, and is reset on its way.
        long t = SystemClock.uptimeMillis();
        float y = 60;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 5; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 100 + i * 40, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 300, y, 0));
        row.resetSwipe();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        assertEquals(List.of("start left 7", "reset", "reset"), events);
    }
}
