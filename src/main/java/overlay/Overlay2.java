/*
 * A dimming layer that covers the screen, draws a set of spotlight highlights over it, and shows a
 * tooltip anchored to one highlight, plus an OK button when that anchor is interactive. Highlights
 * are registered with addViewHighlight, and show() then attaches the tooltip and button when the
 * parent is a CalloutContainer. Layout callbacks run updateLayout, which refreshes highlight
 * bounds, the on-screen location and the tooltip anchor, and on the first pass starts the reveal.
 * Every dismissal path (button click, Enter or Escape key, touch, or dismiss()) calls hide() first
 * and then reports a reason to the dismiss listener.
 */
package overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Acts as its own listener for the OK button's clicks and keys, for hover on itself, and for
 * global layout changes of the root view.
 */
class Overlay2 extends RelativeLayout implements View.OnClickListener, View.OnKeyListener, View.OnHoverListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Told once per dismissal, after the overlay is already hidden, with the reason for it.
     */
    interface DismissListener {
        void onDismiss(overlay.DismissListener.DismissReason reason);
    }

    CharSequence title;
    CharSequence description;
    Paint backgroundPaint;
    Bitmap overlayBitmap = null;
    Paint clearPaint = null;
    Tooltip tooltip = null;
    /**
     * Index into highlights of the highlight the tooltip points at; -1 means no anchor.
     */
    int anchorIndex = -1;
    /**
     * Null while hidden, so updateTooltipPosition does nothing; show() creates it and hide()
     * clears it.
     */
    Point anchorPoint = null;
    /**
     * Passed to each ViewHighlight, which scales it by density into pixels.
     */
    int padding = 10;
    ArrayList<SpotlightView> highlights = null;
    /**
     * This view's on-screen position, refreshed in updateLayout, and used to turn highlight screen
     * offsets into local coordinates.
     */
    private int[] screenLocation;
    private Button okButton = null;
    private DismissListener dismissListener = null;
    /**
     * Makes sure the reveal runs only on the first updateLayout and not on every later layout
     * pass.
     */
    private boolean revealStarted = false;
    /**
     * Set once any anchor highlight is added; it makes show() add the OK button and changes how
     * onTouchEvent dismisses.
     */
    private boolean highlightInteractive = false;
    private boolean animateReveal = false;
    private static final Overlay.Shape defaultShape = Overlay.Shape.CIRCLE;

    public Overlay2(Context context) {
        super(context);

        ArrayList<CalloutDismissListener> dismissListeners = new ArrayList<CalloutDismissListener>();

        tooltip = new Tooltip(context, dismissListeners);

        // Starts out not cancelable; setTooltipDismissible can change this later.
        tooltip.setCancelable(false);

        highlights = new ArrayList<SpotlightView>();
        screenLocation = new int[2];

        okButton = new Button(context);
        okButton.setText(getResources().getText(android.R.string.ok));
        okButton.setAlpha(1f);

        RelativeLayout.LayoutParams inputLayoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
        inputLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        inputLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        inputLayoutParams.setMargins(0, 0,
                (int) getResources().getDimension(OverlayDimens.BUTTON_MARGIN_END),
                (int) getResources().getDimension(OverlayDimens.BUTTON_MARGIN_BOTTOM));

        okButton.setLayoutParams(inputLayoutParams);
        okButton.setOnClickListener(this);
        okButton.setOnKeyListener(this);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        // With CLEAR the colour has no effect: painting with this paint sets every pixel of the
        // target to transparent.
        clearPaint.setColor(0xc0ffffff);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.BLACK);

        // A ViewGroup normally skips its own drawing, so without this the draw override below
        // would not paint the dim layer.
        setWillNotDraw(false);
        setOnHoverListener(this);
        // Registered on the root view so that layout changes anywhere re-run updateLayout; hide()
        // removes it again.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        tooltip.setTitle(description);
    }

    /**
     * Stores the value for later highlights and passes it to existing ViewHighlights, which only
     * apply it the next time they recompute their bounds.
     */
    public void setHighlightPadding(int padding) {
        this.padding = padding;
        for (SpotlightView view : highlights) {
            if (view instanceof ViewHighlight)
                ((ViewHighlight) view).setPadding(padding);
        }
    }

    /**
     * The tooltip and button are attached only when the parent is a CalloutContainer and only if
     * they are not already attached, so calling this again adds no duplicates.
     */
    public void show() {
        setVisibility(VISIBLE);
        anchorPoint = new Point();

        ViewParent parent = getParent();
        if ((parent != null) && (parent instanceof CalloutContainer)) {
            if (tooltip.getParent() == null) {
                addView(tooltip);
                tooltip.setAlpha(1f);
            }

            if (highlightInteractive) {
                if (okButton.getParent() == null) {
                    addView(okButton);
                    okButton.setAlpha(1f);
                    okButton.bringToFront();
                }

                // Focus goes to the button so that Enter and Escape reach onKey.
                if (!okButton.hasFocus()) {
                    okButton.requestFocus();
                    okButton.requestFocusFromTouch();
                }
            }
        }
    }

    /**
     * Converts the anchor's on-screen centre into local coordinates, e.g. offset (200,500), screen
     * location (0,80) and bounds centre (60,60) give the point (260,480). The margin keeps the
     * tooltip clear of the highlight: with scaledDensity 2, hintOffset is 14, and a 120-pixel-tall
     * highlight adds 60, for a margin of 74.
     */
    protected void updateTooltipPosition() {
        if (anchorPoint == null)
            return;

        if ((anchorIndex > -1) && (anchorIndex < highlights.size())) {
            SpotlightView anchor = highlights.get(anchorIndex);
            Point anchorOffset = anchor.getOffset();
            Rect anchorBounds = anchor.getBounds();

            anchorPoint.set(anchorOffset.x - screenLocation[0] + anchorBounds.centerX(),
                    anchorOffset.y - screenLocation[1] + anchorBounds.centerY());

            tooltip.setAnchorPosition(anchorPoint.x, anchorPoint.y);

            float density = getResources().getDisplayMetrics().scaledDensity;
            // 7 scaled pixels, rounded
            int hintOffset = (int) (density * 7.0F + 0.5F);
            int halfHighlightHeight = anchor.getBounds().height() / 2;

            tooltip.setAnchorMargin(hintOffset + halfHighlightHeight);

            invalidate();
        }
    }

    /**
     * Rejects null and views already highlighted. If several calls pass isAnchor, the most recent
     * one becomes the anchor.
     */
    public void addViewHighlight(View view, boolean isAnchor, Overlay.Shape shape) {
        if (view == null)
            throw new IllegalArgumentException("Invalid View (null) passed to Overlay::addViewHighlight()");

        for (SpotlightView otherHighlight : highlights)
            if ((otherHighlight instanceof ViewHighlight) &&
                    (view == ((ViewHighlight) otherHighlight).getTargetView()))
                throw new IllegalArgumentException("Multiple calls to Overlay::addViewHighlight() with the same View");

        ViewHighlight newHighlight = new ViewHighlight(getContext(), view, shape, getResources().getDisplayMetrics(), padding);

        highlights.add(newHighlight);

        // The highlight becomes a child only when the target view has no parent of its own.
        if (view.getParent() == null)
            addView(newHighlight);

        if (isAnchor) {
            // Overlay passes its "interactive" flag here: the highlighted view stays usable.
            highlightInteractive = true;
            if (anchorIndex != -1)
                logWarning("New anchor highlight created through Overlay::addViewHighlight(), replacing old anchor");

            anchorIndex = (highlights.size() - 1); // last item added.
        }
    }

    public void dismiss() {
        hide();
        if (dismissListener != null)
            dismissListener.onDismiss(overlay.DismissListener.DismissReason.PROGRAMMATIC);
    }

    /**
     * Children are drawn first, then the dim bitmap over them, then the tooltip and button again
     * so that the dim layer does not cover them.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (overlayBitmap != null) {
            Canvas bitmapCanvas = new Canvas(overlayBitmap);

            // Wipes the bitmap to transparent and then fills it with the background paint, whose
            // alpha comes from setBackgroundAlpha.
            bitmapCanvas.drawPaint(clearPaint);
            bitmapCanvas.drawPaint(backgroundPaint);

            // Shifts by the negative screen location, so that positions given in screen
            // coordinates land on this view's own pixels.
            bitmapCanvas.translate(-screenLocation[0], -screenLocation[1]);

            if (highlights.size() > 0) {
                for (SpotlightView view : highlights) {
                    // Save and restore wrap each highlight, so that one highlight's translate and
                    // scale do not carry over to the next.
                    int canvasSaveCount = bitmapCanvas.save();
                    bitmapCanvas.translate(view.getX(), view.getY());
                    bitmapCanvas.scale(view.getScale(), view.getScale(),
                            view.getBounds().centerX(), view.getBounds().centerY());
                    view.draw(bitmapCanvas);
                    bitmapCanvas.restoreToCount(canvasSaveCount);
                }
            }

            canvas.drawBitmap(overlayBitmap, 0, 0, null);
        }

        drawChild(canvas, tooltip, 0L);
        drawChild(canvas, okButton, 0L);
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * Returns the first highlight, in insertion order, whose area holds the point, or -1 if none
     * does; callers pass raw screen coordinates.
     */
    protected int findHighlightIndex(int xPos, int yPos) {
        int i = 0;
        for (SpotlightView highlight : highlights) {
            if (highlight.containsPoint(xPos, yPos))
                return i;
            ++i;
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        hide();
        if (dismissListener != null)
            dismissListener.onDismiss(overlay.DismissListener.DismissReason.DISMISS_BUTTON);
    }

    @Override
    public void onGlobalLayout() {
        updateLayout();
    }

    /**
     * Consumes hover events everywhere except over the OK button, so that only the button sees
     * hover.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        Rect buttonBounds = new Rect(okButton.getLeft(), okButton.getTop(),
                okButton.getRight(), okButton.getBottom());
        return !buttonBounds.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Enter and Escape dismiss the overlay and return false; every other key returns true and is
     * consumed.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            hide();
            if (dismissListener != null)
                dismissListener.onDismiss(overlay.DismissListener.DismissReason.DISMISS_BUTTON);
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!changed) return;

        updateLayout();
    }

    /**
     * Replaces the bitmap only when the size really changed; here getWidth() and getHeight()
     * already equal w and h.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        if ((w != oldW) || (h != oldH)) {
            if (overlayBitmap != null) {
                overlayBitmap.recycle();
                overlayBitmap = null;
            }

            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayBitmap.eraseColor(Color.TRANSPARENT);
        }
    }

    /**
     * When interactive, a touch inside any highlight dismisses the overlay and returns false,
     * leaving the event unconsumed. When not interactive, any ACTION_UP dismisses it. In every
     * other case the event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (highlightInteractive) {
            if (findHighlightIndex((int) event.getRawX(), (int) event.getRawY()) != -1) {
                hide();
                if (dismissListener != null)
                    dismissListener.onDismiss(overlay.DismissListener.DismissReason.HIGHLIGHT_INTERACTION);
                return false;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
            if (dismissListener != null)
                dismissListener.onDismiss(overlay.DismissListener.DismissReason.DISMISS_BUTTON);
        }

        return true;
    }

    void logWarning(String warning) {
        Log.w("uihints.Overlay", warning);
    }

    public void setTooltipClickListener(OnClickListener l) {
        tooltip.setActionClickListener(l);
    }

    public void setTooltipDismissible(boolean cancel) {
        tooltip.setCancelable(cancel);
    }

    public void setFooterText(String label) {
        tooltip.setActionLabel(label);
    }

    public void setTooltipArrowVisible(boolean showHint) {
        tooltip.setHintShown(showHint);
    }

    public void refreshTooltip() {
        tooltip.setTransparentTheme();
    }

    void setDismissListener(DismissListener l) {
        dismissListener = l;
    }

    /**
     * hide() on a ViewHighlight recomputes its bounds and offset, so this runs before the screen
     * location and the tooltip position are refreshed.
     */
    private void updateLayout() {

        for (SpotlightView view : highlights) {
            view.hide();
        }

        getLocationOnScreen(screenLocation);

        if (tooltip != null)
            tooltip.setArrowOffset(screenLocation[1]);

        updateTooltipPosition();

        if (!revealStarted) {
            reveal(animateReveal);
            revealStarted = true;
        }
    }

    /**
     * Distance from (x,y) to the farthest corner of the display, so that the reveal circle covers
     * the whole screen. For example, a 1080x1920 display with centre (540,960) gives
     * sqrt(540²+960²), which rounds to 1101.
     */
    private int getRevealRadius(int x, int y) {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        double topLeft = Math.pow(x, 2) + Math.pow(y, 2);
        double topRight = Math.pow(width - x, 2) + Math.pow(y, 2);
        double bottomLeft = Math.pow(x, 2) + Math.pow(height - y, 2);
        double bottomRight = Math.pow(width - x, 2) + Math.pow(height - y, 2);

        double max = Math.max(Math.max(topLeft, topRight),
                Math.max(bottomLeft, bottomRight));
        return (int) Math.round(Math.sqrt(max));
    }

    /**
     * Clamps alpha to the range 0.4 to 0.8 before scaling it to 0 to 255, e.g. 1.0 becomes 204 and
     * 0.1 becomes 102.
     */
    public void setBackgroundAlpha(float alpha) {
        alpha = Math.max(Math.min(alpha, 0.8F), 0.4F);

        int pixelAlpha = (int) (alpha * 255);
        backgroundPaint.setAlpha(pixelAlpha);
    }

    /**
     * Recycling the bitmap and setting it to null makes draw skip the dim layer until
     * onSizeChanged creates a new one.
     */
    private void hide() {
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

        setVisibility(GONE);
        tooltip.dismiss();
        anchorPoint = null;

        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }

    }

    /**
     * The animated path grows a circle from the anchor's centre, or from this view's centre when
     * there are no highlights, and shows the tooltip when the animation ends. The other path
     * resets each highlight's scale and shows the tooltip at once.
     */
    private void reveal(boolean animate) {
        if (animate) {
            int x;
            int y;

            if (highlights.size() > 0) {
                SpotlightView highlight = highlights.get(anchorIndex);
                x = highlight.getOffset().x + highlight.getBounds().centerX() - screenLocation[0];
                y = highlight.getOffset().y + highlight.getBounds().centerY() - screenLocation[1];
            } else {
                x = getMeasuredWidth() / 2;
                y = getMeasuredHeight() / 2;
                tooltip.setArrowVisible(false);
            }
            int endRadius = getRevealRadius(x, y);

            Animator animator = ViewAnimationUtils.createCircularReveal(Overlay2.this, x, y, 0, endRadius);

            animator.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    showTooltip();
                }

                @Override
                public void onAnimationPause(Animator animation) {
                    super.onAnimationPause(animation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationResume(Animator animation) {
                    super.onAnimationResume(animation);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                }
            });


            // Each highlight starts its own animateIn(300) while the circular reveal runs.
            for (SpotlightView view : highlights)
                view.animateIn(300);

            animator.start();

        } else {
            for (SpotlightView view : highlights)
                view.resetScale();

            showTooltip();
        }
    }

    /**
     * Positions the tooltip and brings it to the front after asking it to show following the short
     * animation delay.
     */
    private void showTooltip() {
        tooltip.showWithDelay(getResources().getInteger(android.R.integer.config_shortAnimTime));
        updateTooltipPosition();
        tooltip.bringToFront();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        tooltip.setBodyText(title);
    }

}
