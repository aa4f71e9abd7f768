package com.garrobex.widget.alertview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Banners (AlertView + PredefinedAlert) and snack bars (SnackBarView + CustomAlert). */
@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {

    private final List<String> events = new ArrayList<>();

    private final AlertListener recorder = new AlertListener() {
        @Override
        public void onAlertShown(Alert alert) {
            events.add("shown");
        }

        @Override
        public void onAlertRemoved(Alert alert, RemovalReason reason) {
            events.add("removed " + reason);
        }

        @Override
        public void onAlertEvent(Alert alert, AlertEvent event) {
            events.add(event.name());
        }
    };

    @Test
    public void snackBarShowsMessageRunsActionAndTimesOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SnackBarView snackBar = new SnackBarView(activity, Robolectric.buildAttributeSet().build());
        host(activity, snackBar);

        CustomAlert alert = new CustomAlert.Builder().title("Message hidden").primaryText("Undo")
                .duration(10000L).listener(recorder).build();
        snackBar.setCurrentAlert(alert);
        idle();

        assertTrue(snackBar.isShowing());
        TextView message = find(snackBar, TextView.class, "Message hidden");
        // Readable: the text colour differs from the snack bar's background.
        assertNotEquals(((android.graphics.drawable.ColorDrawable) snackBar.getBackground()).getColor(),
                message.getCurrentTextColor());
        find(snackBar, Button.class, "Undo").performClick();
        idle();
        assertTrue(events.toString(), events.contains(AlertListener.AlertEvent.BUTTON_NEUTRAL.name()));

        // The alert dismisses itself once its duration has run out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        idle();
        assertFalse(snackBar.isShowing());
    }

    @Test
    public void bannerDismissButtonRemovesTheAlert() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertView banner = new AlertView(activity, Robolectric.buildAttributeSet().build(), 0);
        host(activity, banner);

        PredefinedAlert alert = new PredefinedAlert.Builder().setColorScheme(AlertStyle.ATTENTION)
                .setText("Create an account rule").dismissible().setLabel("Close").build();
        alert.addListener(recorder);
        banner.setCurrentAlert(alert);
        idle();

        assertTrue(banner.hasAlert());
        assertNotNull(find(banner, TextView.class, "Create an account rule"));
        View close = findByDescription(banner, "Close");
        assertTrue(close instanceof ImageButton);
        close.performClick();
        idle();

        assertFalse(banner.hasAlert());
        assertTrue(events.toString(), events.contains("removed DISMISSED"));
    }

    @Test
    public void bannerSurvivesSavedState() {
        PredefinedAlert alert = new PredefinedAlert.Builder().setColorScheme(AlertStyle.HIGH_PRIORITY)
                .setText("Search failed").setDuration(3500L).setLabel("Close").build();
        android.os.Bundle state = new android.os.Bundle();
        state.putParcelable("banner_state", alert);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle restored = parcel.readBundle(PredefinedAlert.class.getClassLoader());
        parcel.recycle();

        PredefinedAlert copy = restored.getParcelable("banner_state");
        assertEquals(alert, copy);
        assertEquals("Search failed", copy.getParams().message.toString());
    }

    private static void host(Activity activity, View view) {
        LinearLayout root = new LinearLayout(activity);
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static <T extends TextView> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && text.contentEquals(((TextView) v).getText())) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findByDescription(View v, String description) {
        if (description.contentEquals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findByDescription(((ViewGroup) v).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
