package overlay;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

/**
 * An object of this class represents an overlay with a tooltip-style guide.
 */
public class Overlay {
    private Overlay2 overlayView;
    private ArrayList<DismissListener> dismissListeners = null;

    private Overlay(Context context) {
        // Initialize instance variables.
        overlayView = new Overlay2(context);
        dismissListeners = new ArrayList<DismissListener>();
        overlayView.setDismissListener(new Overlay2.DismissListener() {
            @Override
            public void onDismiss(DismissListener.DismissReason reason) {
                for (DismissListener listener : dismissListeners) {
                    listener.onDismiss(reason);
                }
                // After the first dismissal every guarded method throws, so an Overlay cannot be
                // shown again.
                overlayView = null;
            }
        });
        // Starts at the maximum opacity level, 10, which is alpha 0.85.
        setOpacityLevel(10);
        setHighlightMargin(0);
    }

    private void ensureNotReleased() {
        if (overlayView == null)
            throw new IllegalStateException("You cannot reuse an OverlayView. Please create a new instance.");
    }

    /**
     * Highlight a given view with a given {@link Shape}.
     * <p>
     * The highlighted view will <i>not</i> be interactive.
     *
     * @param viewToHighlight A reference to the view that has to be highlighted beneath the overlay.
     * @param shape           The shape that has to be used to highlight the view, i.e., CIRCLE or RECTANGLE.
     */
    public void highlight(View viewToHighlight, Overlay.Shape shape) {
        highlightWithInteraction(viewToHighlight, shape, false);
    }

    /**
     * Highlight a given view with a given {@link Shape}.
     *
     * @param viewToHighlight A reference to the view that has to be highlighted beneath the overlay.
     * @param shape           The shape that has to be used to highlight the view, i.e., CIRCLE or RECTANGLE.
     * @param interactive     If true, the highlighted view is interactive.
     */
    public void highlightWithInteraction(View viewToHighlight, Overlay.Shape shape, boolean interactive) {
        ensureNotReleased();
        overlayView
                .addViewHighlight(viewToHighlight, interactive, shape);
    }

    Overlay2 getOverlayView() {
        return overlayView;
    }

    public CharSequence getTitle() {
        ensureNotReleased();
        return overlayView.getTitle();
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        ensureNotReleased();
        overlayView.setTooltipClickListener(listener);
    }

    public void setCancelable(boolean cancelable) {
        ensureNotReleased();
        overlayView.setTooltipDismissible(cancelable);
    }

    public void setButtonText(String buttonLabel) {
        ensureNotReleased();
        overlayView.setFooterText(buttonLabel);
    }

    public void setButtonVisible(boolean visible) {
        ensureNotReleased();
        overlayView.setTooltipArrowVisible(visible);
    }

    public void setLightTheme(int type) {
        ensureNotReleased();
        overlayView.refreshTooltip();
    }

    public void addDismissListener(DismissListener dismissListener) {
        // Null is rejected here so that the dispatch loop never calls a null listener.
        if (dismissListener == null)
            throw new IllegalArgumentException("Null reference passed to Overlay::setOnDismissListener()");

        dismissListeners.add(dismissListener);
    }

    public void setOpacityLevel(int opacityLevel) {
        ensureNotReleased();
        if (opacityLevel < 1 || opacityLevel > 10)
            throw new IllegalArgumentException("Invalid opacity level passed to Overlay::setOpacityLevel()");

        // Maps levels 1 to 10 linearly onto alpha 0.445 to 0.85. Example: level 5 gives 0.625.
        float alpha = opacityLevel * 0.045F + 0.4F;
        overlayView.setBackgroundAlpha(alpha);
    }

    public void setHighlightMargin(int margin) {
        ensureNotReleased();
        if (margin < 0)
            throw new IllegalArgumentException("Negative view highlight margin not allowed");

        overlayView.setHighlightPadding(margin);
    }

    public Overlay(Context context, CharSequence desc, CharSequence buttonLabel) {
        this(context);
        // The second text argument becomes the overlay view's title.
        overlayView.setDescription(desc);
        overlayView.setTitle(buttonLabel);
    }

    public enum Shape {
        CIRCLE,
        RECTANGLE,
    }
}
