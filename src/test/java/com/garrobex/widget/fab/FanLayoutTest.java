package com.garrobex.widget.fab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The fan of floating action buttons: the root opens it, a fanned button closes it and runs. */
@RunWith(RobolectricTestRunner.class)
public class FanLayoutTest {

    @Test
    public void rootOpensTheFanAndAFannedButtonRunsAndClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FanLayout fan = new FanLayout(activity);
        List<String> events = new ArrayList<>();
        FloatingActionButton reply = new FloatingActionButton(activity);
        reply.setOnClickListener(v -> events.add("reply"));
        fan.addView(reply);
        fan.addView(new FloatingActionButton(activity));
        fan.setOnOpenStateChangeListener(new FanLayout.OpenStateListener() {
            @Override public void onFanOpened() { events.add("opened"); }
            @Override public void onFanClosed() { events.add("closed"); }
            @Override public void onFanProgress(float progress) { }
        });
        activity.setContentView(fan, new ViewGroup.LayoutParams(1080, 1920));
        layout(activity);

        FloatingActionButton root = fan.getRootButton();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        layout(activity);
        assertTrue(events.toString(), events.contains("opened"));
        assertEquals(View.VISIBLE, reply.getVisibility());

        reply.performClick();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(events.toString(), events.contains("reply"));
        assertTrue(events.toString(), events.contains("closed"));
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
