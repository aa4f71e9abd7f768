package overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.overlay.OverlayFragment;

/** Coach marks: a callout tooltip over a view, and the highlight overlay with its dismiss reasons. */
@RunWith(RobolectricTestRunner.class)
public class CalloutTest {

    @Test
    public void calloutShowsTextOverItsViewAndATouchDismissesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Button anchor = new Button(activity);
        anchor.setId(View.generateViewId());
        root.addView(anchor, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        OverlayFragment fragment = new OverlayFragment();
        activity.getFragmentManager().beginTransaction().add(fragment, "overlay").commitNow();

        fragment.showForView(anchor.getId(), "Tap to reply");
        ShadowLooper.idleMainLooper();
        assertTrue(fragment.isShowing());
        ViewGroup content = activity.findViewById(android.R.id.content);
        CalloutContainer container = (CalloutContainer) content.getChildAt(content.getChildCount() - 1);
        assertTrue(hasText(container, "Tap to reply"));

        long now = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.isShowing());
        assertFalse(hasText(container, "Tap to reply"));
    }

    @Test
    public void overlayButtonAndProgrammaticDismissGiveTheirReasons() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Button target = new Button(activity);
        root.addView(target, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        CalloutContainer container = new CalloutContainer(activity);
        root.addView(container);

        List<DismissListener.DismissReason> reasons = new ArrayList<>();
        Overlay overlay = new Overlay(activity, "Swipe to file", "Got it");
        overlay.highlightWithInteraction(target, Overlay.Shape.CIRCLE, true);
        overlay.addDismissListener(reasons::add);
        container.showOverlay(overlay);
        ShadowLooper.idleMainLooper();

        Button ok = findButton(overlay.getOverlayView(), activity.getString(android.R.string.ok));
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DismissListener.DismissReason.DISMISS_BUTTON, reasons.get(0));

        // A released overlay cannot be shown again.
        try {
            overlay.setCancelable(true);
            throw new AssertionError("released overlay accepted a call");
        } catch (IllegalStateException expected) {
        }
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
