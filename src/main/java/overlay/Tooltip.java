/*
 * Builds a tooltip as a FrameLayout that stacks three children: a triangular arrow, a gradient
 * card holding title and body text, and an action footer. The callout is placed above or below an
 * anchor view or a fixed point. The constructors build the children and hide the tooltip;
 * showWithDelay makes it visible and flags an entrance animation. Once the tooltip is attached,
 * every global layout pass on the root view calls onGlobalLayout, which first sets the tooltip's Y
 * through updatePosition. It then stacks the card, arrow and footer, tints the arrow and plays the
 * pending animation. A touch or a call to dismiss fades the card and notifies the caller's shared
 * listener list.
 */
package overlay;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A tooltip view that displays a title and text next to an anchor, with an arrow pointing at it.
 */
@SuppressLint("ViewConstructor")
class Tooltip extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Base gap between callout and anchor, in scaled pixels. For example, computeMargin with a
     * scaledDensity of 2.0 turns it into (int)(6 * 2.0 + 0.5) = 12 px.
     */
    private static final int MARGIN_ANCHOR = 6;
    /**
     * Elevation in dp reached by the entrance animation. The outline code also uses it to inset
     * the downward arrow's shadow triangle.
     */
    private static float maxElevation = 4;
    /**
     * Horizontal padding in dp, applied to both sides of the tooltip.
     */
    private static float sidePadding = 10;

    /**
     * When non-null, the position comes from this view's on-screen location. setAnchorPosition
     * clears it so that anchorX/anchorY are used instead.
     */
    private View anchorView = null;
    /**
     * Fixed anchor point used when there is no anchor view. updatePosition may overwrite it with
     * the decor view's centre when the callout would overflow.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Subtracted from the anchor view's on-screen y, both in updatePosition and in onGlobalLayout.
     */
    private int anchorOffset = 0;
    /**
     * The caller's list, kept by reference and not copied. When it is null, adding, removing and
     * notifying all do nothing.
     */
    private ArrayList<CalloutDismissListener> dismissListeners = null;
    private Arrow arrow = null;
    private TextView titleText = null;
    private TextView bodyText = null;
    /**
     * Decides whether the footer is shown on the next layout pass and whether it fades in.
     */
    private boolean hintShown;
    private ActionFooter footer;
    private GradientEdgeView card = null;
    /**
     * When true, any touch on the tooltip dismisses it.
     */
    private boolean cancelable = true;
    private LinearLayout contentLayout = null;
    /**
     * Shared with Arrow.onDraw. Its colour is recomputed on each layout pass to match the gradient
     * beneath the arrow.
     */
    private Paint paint = null;
    private boolean arrowVisible;
    /**
     * Set by showWithDelay and cleared by the next onGlobalLayout. The animation therefore runs
     * once, after the children have been positioned.
     */
    private boolean needsEntranceAnimation = false;
    private int startDelay = 0;
    /**
     * Gap kept between callout and anchor. computeMargin derives it from MARGIN_ANCHOR, and
     * setAnchorPosition resets it to 0.
     */
    private int anchorMargin = 0;

    /**
     * Ends of the card's left-to-right gradient. computeArrowColor interpolates between them.
     */
    private int colorStart;
    private int colorEnd;

    /**
     * Style 0 is Typeface.NORMAL, applied to the medium sans-serif family.
     */
    private static Typeface mediumTypeface = Typeface.create("sans-serif-medium", 0);

    /**
     * An alternative to the normal constructor for the {@link Tooltip} view,
     * that allows us to specify complete (x, y) coordinates for the position
     * of the arrow.
     *
     * @param context      The activity's context.
     * @param anchorX      The x position of the point of the arrow.
     * @param anchorY      The y position of the point of the arrow.
     * @param text         The text to display in the view.
     * @param dismissListeners An array of the {@link CalloutDismissListener}s to notify.
     */
    public Tooltip(Context context, int anchorX, int anchorY, CharSequence text, ArrayList<CalloutDismissListener> dismissListeners) {
        // Delegates with an empty title, so the title view starts out GONE.
        this(context, "", text, dismissListeners);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * The default constructor for the {@link Tooltip} view.
     *
     * @param context      The activity's context.
     * @param anchor       The view that the view is anchored to.
     * @param text         The text to display in the view.
     * @param dismissListeners A reference to the array of the {@link CalloutDismissListener}s to notify.
     */
    public Tooltip(Context context, View anchor, CharSequence text, ArrayList<CalloutDismissListener> dismissListeners) {
        // From now on the on-screen position is read from this view on each layout pass.
        this(context, "", text, dismissListeners);
        anchorView = anchor;
    }

    /**
     * Builds an empty tooltip anchored at the origin. Title and text are meant to be set later
     * through setTitle and setBodyText.
     */
    Tooltip(Context context, ArrayList<CalloutDismissListener> dismissListener) {
        this(context, "", "", dismissListener);
        this.anchorX = 0;
        this.anchorY = 0;
    }

    /**
     * Constructor for the {@link Tooltip} view, with no coordinates.
     *
     * @param context      The activity's context.
     * @param title        A title for the tooltip. If the length of this is zero, then the title TextView
     *                     is made invisible.
     * @param text         The text to display in the callout.
     * @param listeners An array of the {@link CalloutDismissListener}s to notify.
     */
    private Tooltip(Context context, CharSequence title, CharSequence text, ArrayList<CalloutDismissListener> listeners) {
        super(context);

        // Lets children draw past this layout's bounds, such as the arrow shifted by its setX/setY
        // overrides.
        setClipChildren(false);
        int padding = (int) dpToPx(sidePadding);
        setPadding(padding, 0, padding, 0);
        // Shares the caller's list, so listeners added on either side are notified by dismiss.
        dismissListeners = listeners;
        arrowVisible = true;
        // Added first, so the card, added later, draws over it in this FrameLayout.
        addView((arrow = new Arrow(context)));
        final Resources res = context.getResources();
        colorStart = res.getColor(ColorRes.gradientStart);
        colorEnd = res.getColor(ColorRes.gradientEnd);
        paint = new Paint();
        // Starting arrow colour; onGlobalLayout replaces it once the arrow's x is known.
        paint.setColor(colorStart);

        card = new GradientEdgeView(context);
        card.setColors(colorStart, colorEnd);
        card.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        card.setOrientation(LinearLayout.VERTICAL);

        // The card's four padding values come from dimension resources and are truncated to int
        // pixels.
        int paddingV = (int) getResources().getDimension(OverlayDimens.cardPaddingTop);
        int paddingD = (int) getResources().getDimension(OverlayDimens.cardPaddingBottom);
        int paddingR = (int) getResources().getDimension(OverlayDimens.cardPaddingRight);
        int paddingL = (int) getResources().getDimension(OverlayDimens.cardPaddingLeft);

        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        card.setEdgeWidth((int) getResources().getDimension(OverlayDimens.cardEdgeWidth));
        // The gradient runs from colorStart on the left to colorEnd on the right.
        // computeArrowColor reproduces this by the arrow's x position.
        card.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{colorStart, colorEnd}));
        card.setPadding(paddingL, paddingV, paddingR, paddingD);
        addView(card);
        card.addView(contentLayout);

        // Title
        titleText = new TextView(context);
        titleText.setTextSize(22);
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setTextColor(context.getResources().getColor(ColorRes.titleText));
        contentLayout.addView(titleText);
        // An empty title sets the view to GONE, so it takes no space in the card.
        if (title.length() > 0) {
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }
        computeMargin();

        // Content
        setVisibility(View.GONE);

        bodyText = new TextView(context);
        bodyText.setTextSize(14);
        bodyText.setText(text);
        bodyText.setTextColor(context.getResources().getColor(ColorRes.bodyText));
        bodyText.setTypeface(mediumTypeface);
        bodyText.setLineSpacing(0.0f, 1.2f);
        contentLayout.addView(bodyText);

        // The footer starts GONE; onGlobalLayout shows it when hintShown is true.
        footer = new ActionFooter(context);
        footer.setVisibility(GONE);
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bringToFront();

        // Consumes the touch and dismisses only when cancelable is true. Otherwise it returns
        // false so the event passes on.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (cancelable) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });
        // Gives the card and the tooltip their shadow outlines.
        applyOutlineProvider();
    }

    /**
     * A single provider serves two views: the card gets a rectangle and the tooltip itself gets
     * the arrow triangle, so elevation casts a shadow for both.
     */
    private class ArrowOutline extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            if (view == card) {
                // Spans the card's full measured width and its top-to-bottom extent within the
                // parent.
                outline.setRect(new Rect(0, card.getTop(), card.getMeasuredWidth(), card.getBottom()));
            } else if (view == Tooltip.this) {
                // Base the shadow on the arrow; only a convex path can be used as the outline.
                Path arrowPath = buildArrowPath();
                // setConvexPath accepts only convex paths, so any other path leaves the outline
                // unset.
                if (arrowPath.isConvex()) {
                    outline.setConvexPath(arrowPath);
                }
            }
        }

        /**
         * Traces the arrow's triangle in tooltip coordinates from the arrow's current position.
         * Returns an empty path when the arrow is hidden.
         */
        private Path buildArrowPath() {
            Path path = new Path();
            if (arrowVisible) {
                float aHeight = arrow.getArrowHeight();
                // Half the width is the horizontal step of each leg of the triangle.
                float aWidth = arrow.getArrowWidth() / 2;
                PointF startPoint;
                // For a downward arrow the triangle is shrunk so its shadow stays inside the drawn
                // shape. For example, with density 2: height = 0.6 * 8 = 4.8 and width = (20/30) *
                // (30 - 4.8) = 16.8. The path then starts at (x + 3.2, y + 4.8) and goes down 25.2
                // to the tip.
                if (arrow.isPointingDown()) {
                    // Inset the triangle by a fraction of the maximum elevation.
                    float elevationFactor = 0.6f;
                    float height = elevationFactor * dpToPx(maxElevation);
                    float widthToHeightRatio = aWidth / aHeight;
                    float width = widthToHeightRatio * (aHeight - height);
                    aHeight = -(aHeight - height);
                    startPoint = new PointF(arrow.getX() + (aWidth - width), arrow.getY() + height);
                    aWidth = width;
                } else {
                    // An upward arrow starts at its bottom-left corner, rises to the apex and
                    // comes back down to the base.
                    startPoint = new PointF(arrow.getX(), arrow.getY() + aHeight);
                }
                path.moveTo(startPoint.x, startPoint.y);
                // The first leg goes to the apex or tip, the second returns to the base line, and
                // close joins the base.
                path.rLineTo(aWidth, -aHeight);
                path.rLineTo(aWidth, +aHeight);
                path.close();
            }
            return path;
        }
    }

    /**
     * The same provider instance serves both views; applyTheme later removes it from both.
     */
    private void applyOutlineProvider() {
        ArrowOutline outlineProvider = new ArrowOutline();
        card.setOutlineProvider(outlineProvider);
        setOutlineProvider(outlineProvider);
    }

    /**
     * Staggers the entrance. The card scales in vertically after startDelay, then content and
     * footer fade in at startDelay + 0.8 × duration, and the arrow slides at 0.7 of that offset.
     * Elevation rises once the card's scale has ended. For example, with a 400 ms duration and no
     * delay: fade at 320, arrow at 224, elevation at 400.
     */
    private void playEntranceAnimation() {
        // Clears any running animations so a repeated show starts over.
        clearAnimation();
        card.clearAnimation();
        arrow.clearAnimation();
        footer.clearAnimation();

        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        // Keeps x at full scale and grows y from 0 to 1 about the card's centre, with an overshoot
        // at the end.
        Animation cardScaleAnimIn = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        cardScaleAnimIn.setDuration(duration);
        cardScaleAnimIn.setStartOffset(startDelay);
        cardScaleAnimIn.setInterpolator(new OvershootInterpolator());

        Animation fadeInAnim = new AlphaAnimation(0, 1);
        fadeInAnim.setDuration(duration);
        fadeInAnim.setStartOffset(startDelay + Math.round(duration * 0.8f));

        if (arrowVisible) {
            Animation slideAnim;
            if (arrow.isPointingDown()) {
                // A downward arrow starts shifted up by its height, and an upward one starts
                // shifted down, before sliding into place.
                slideAnim = new TranslateAnimation(0, 0, -arrow.getArrowHeight(), 0);
            } else {
                slideAnim = new TranslateAnimation(0, 0, arrow.getArrowHeight(), 0);
            }
            slideAnim.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
            slideAnim.setStartOffset(Math.round(fadeInAnim.getStartOffset() * 0.7f));

            Animation arrowFadeInAnim = new AlphaAnimation(0, 1);
            // The 1 ms fade keeps the arrow at alpha 0 until its slide begins, because an
            // animation holds its start state before its offset. It then shows the arrow at once.
            arrowFadeInAnim.setDuration(1);
            arrowFadeInAnim.setStartOffset(slideAnim.getStartOffset());

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(arrowFadeInAnim);
            animationSet.addAnimation(slideAnim);

            arrow.startAnimation(animationSet);
        }

        // The footer fades in only when hintShown is set.
        if (hintShown){
            footer.startAnimation(fadeInAnim);
        }
        // Raises the elevation of the tooltip, card and arrow together from 0 to maxElevation in
        // pixels, so the shadows appear after the card has settled.
        ValueAnimator elevationAnimator = ValueAnimator.ofFloat(0, dpToPx(maxElevation));
        elevationAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        elevationAnimator.setStartDelay(cardScaleAnimIn.getStartOffset() + cardScaleAnimIn.getDuration());
        elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                setElevation((float) valueAnimator.getAnimatedValue());
                card.setElevation((float) valueAnimator.getAnimatedValue());
                arrow.setElevation((float) valueAnimator.getAnimatedValue());
            }
        });
        card.startAnimation(cardScaleAnimIn);
        contentLayout.startAnimation(fadeInAnim);
        elevationAnimator.start();
    }

    /**
     * Reads the density of the default display on every call. For example, density 2.0 turns 10 dp
     * into 20 px.
     */
    private float dpToPx(float dp) {
        DisplayMetrics display = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(display);
        return display.density * dp;
    }

    /**
     * Uses ValueAnimator only as an ARGB interpolator, at the fraction arrow x / card width. For
     * example, an arrow at x 150 on a 600-wide card gives 0.25: a quarter of the way from
     * colorStart to colorEnd, matching the gradient behind it.
     */
    private int computeArrowColor() {
        ValueAnimator animator = ValueAnimator.ofInt(colorStart, colorEnd);
        animator.setEvaluator(new ArgbEvaluator());
        animator.setCurrentFraction(arrow.getX() / card.getWidth());
        return (Integer) animator.getAnimatedValue();
    }

    /**
     * Set the coordinates of the anchorView of the {@link Tooltip}.
     *
     * @param x The x coordinate of the anchorView.
     * @param y The y coordinate of the anchorView.
     */
    public void setAnchorPosition(int x, int y) {
        // Clearing the view makes the layout code use these coordinates. A zero margin places the
        // callout directly against the point.
        anchorView = null;
        setAnchorMargin(0);
        anchorX = x;
        anchorY = y;
    }

    void setActionLabel(String text) {
        footer.setActionLabel(text);
    }

    void setActionTint(int color) {
        footer.setActionTint(color);
    }

    /**
     * @param shown Whether the footer should be displayed.
     */
    void setHintShown(boolean shown) {
        // Read on the next layout pass and by the entrance animation.
        this.hintShown = shown;
    }

    /**
     * @param cancelable Whether or not a touch dismisses the callout.
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Set the text of the {@link Tooltip}.
     *
     * @param text The text to set.
     */
    public void setBodyText(CharSequence text) {
        // Allowed only while not VISIBLE, that is, before show or after dismiss's fade has set the
        // view to GONE.
        if (getVisibility() == VISIBLE) {
            throw new IllegalStateException("Cannot set text on an already visible HintLayout.");
        } else {
            bodyText.setText(text);
        }
    }

    /**
     * Set the title of the hint layout.
     *
     * @param title A title for the HintLayout.
     */
    public void setTitle(CharSequence title) {
        if (getVisibility() == VISIBLE) {
            throw new IllegalStateException("Cannot set title on an already visible HintLayout.");
        }
        // A null or empty title hides the title view; any other title shows it.
        if (title != null && title.length() > 0) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        titleText.setText(title);
    }

    void show() {
        showWithDelay(0);
    }

    void showWithDelay(int delay) {
        setVisibility(View.VISIBLE);
        // The animation is deferred to onGlobalLayout, because the children must be positioned
        // before it can run.
        needsEntranceAnimation = true;
        startDelay = delay;
        sendAccessibilityAnnouncement();
    }

    /**
     * Sent only when accessibility is enabled. The announcement joins the platform alert-title
     * string, the title and the body with no separators.
     */
    private void sendAccessibilityAnnouncement() {
        AccessibilityManager manager =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.getText().add(getContext().getString(android.R.string.dialog_alert_title)
                    + titleText.getText() + bodyText.getText());
            event.setSource(this);
            event.setClassName(getClass().getName());
            event.setPackageName(getContext().getPackageName());
            manager.sendAccessibilityEvent(event);
        }
    }

    /**
     * Add a {@link CalloutDismissListener} to be notified of dismissal events.
     *
     * @param listener The listener to notify.
     */
    public void addDismissListener(CalloutDismissListener listener) {
        // With a null list the listener is dropped without notice.
        if (this.dismissListeners != null) {
            this.dismissListeners.add(listener);
        }
    }

    /**
     * Dismiss the {@link Tooltip}.
     */
    public void dismiss() {
        // Stops layout callbacks first, so the position is not recomputed during the fade. The
        // fade starts from the current alpha and ends by setting the view to GONE. Listeners are
        // told at once, not after the fade.
        setOnClickListener(null);
        ViewTreeObserver observer = getRootView().getViewTreeObserver();
        observer.removeOnGlobalLayoutListener(this);
        clearAnimation();
        AlphaAnimation deflateAnim = new AlphaAnimation(getAlpha(), 0);
        deflateAnim.setDuration(getResources()
                .getInteger(android.R.integer.config_mediumAnimTime));
        deflateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        card.startAnimation(deflateAnim);

        if (dismissListeners == null) {
            return;
        }
        // Notify listeners
        ArrayList<CalloutDismissListener> listenerCopy =
                new ArrayList<CalloutDismissListener>(dismissListeners);
        for (CalloutDismissListener listener : listenerCopy) {
            listener.onDismiss();
        }
    }

    /**
     * Determines whether this {@link Tooltip} view would be overflowing
     * if it is anchored at the given y coordinate.
     *
     * @param decorView The decorView upon which there's a possibility of
     *                  this {@link Tooltip} overflowing.
     * @param y         The y coordinate to check.
     * @return True, if this {@link Tooltip} view would be overflowing
     * at this coordinate, False otherwise.
     */
    boolean wouldOverflow(View decorView, int y) {
        // True when margin plus own height exceeds the decor height, or when y is negative. For
        // example, margin 12, height 300 and decor 280 give 312 > 280, so it is true whatever y
        // is.
        int decorHeight = decorView.getMeasuredHeight();
        return ((anchorMargin + getHeight()) > (decorHeight) || y < 0);
    }

    /**
     * If the user passed in a {@link View} to be anchored to,
     * then we obtain coordinates of this anchorView. Otherwise we assume
     * that the user has passed in the actual (x, y) coordinates
     * of the anchorView of the {@link Tooltip}.
     */
    public void updatePosition() {
        // This local shadows the anchorY field; the field changes only in the overflow fallbacks.
        int anchorY;
        if (anchorView != null) {
            int[] viewCoords = new int[2];
            anchorView.getLocationOnScreen(viewCoords);
            anchorY = viewCoords[1] - anchorOffset;
        } else {
            anchorY = this.anchorY;
        }
        // The top the callout would have if placed above the anchor.
        int calloutY = anchorY - this.getHeight();
        View decorView = (View) getParent();
        // Too little room above, margin included, so the callout goes below. For example, anchor y
        // 100, height 150 and margin 12 give 100 - 150 - 12 < 0, so y becomes 112 plus the anchor
        // view's height.
        if (calloutY - anchorMargin < 0) {
            anchorY += (this.anchorMargin);
            if (anchorView != null) {
                // Moves below the anchor view's bottom edge.
                anchorY += anchorView.getMeasuredHeight();
                if (wouldOverflow(decorView, anchorY)) {
                    // Fallback: the anchor fields are set to half the decor height minus own
                    // height and to the decor's horizontal centre. Later layout passes in
                    // onGlobalLayout read these fields.
                    this.anchorY = decorView.getMeasuredHeight() / 2 - this.getHeight();
                    this.anchorX = decorView.getMeasuredWidth() / 2;
                    anchorY = this.anchorY;
                }
            }
            // For a fixed point the below placement is applied without an overflow check.
            setY(anchorY);
        } else {
            // Above the anchor: top = anchor y - (height + margin). For example, 500 - (150 + 12)
            // = 338.
            anchorY = (anchorY - (this.getHeight() + this.anchorMargin));
            if (wouldOverflow(decorView, anchorY)) {
                this.anchorY = decorView.getMeasuredHeight() / 2 - this.getHeight();
                this.anchorX = decorView.getMeasuredWidth() / 2;
                setY(this.anchorY);
            } else {
                setY(anchorY);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers on the root view's observer so each layout pass repositions the tooltip.
        // Detaching and dismiss both unregister it.
        getRootView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Here we update the position of the {@link Tooltip} as
     * and when the activity's View hierarchy is updated.
     */
    @Override
    public void onGlobalLayout() {
        // Positioning comes first, because the branch below compares the anchor's y against this
        // view's new getY.
        updatePosition();
        // Arrange children
        if (arrowVisible) {
            arrow.setVisibility(View.VISIBLE);
        } else {
            arrow.setVisibility(View.GONE);
        }
        footer.setVisibility(hintShown ? VISIBLE : GONE);
        View decorView = (View) getParent();
        int x = 0;
        int y = 0;
        int anchorW = 0;
        // Uses the anchor view unless the tooltip overflows at its current y. In that case the
        // anchor fields are used, which updatePosition may have moved to the centre.
        if (anchorView != null && !wouldOverflow(decorView, (int) getY())) {
            final int[] viewCoords = new int[2];
            anchorView.getLocationOnScreen(viewCoords);
            x = viewCoords[0];
            y = viewCoords[1] - anchorOffset;
            anchorW = anchorView.getMeasuredWidth();
        } else {
            x = anchorX;
            y = anchorY;
        }
        // The anchor lies at or above the tooltip's top, so the tooltip sits below it. The arrow
        // goes at the top pointing up, with the card under it and the footer under the card.
        if (y <= getY()) {
            // The card is pushed down one arrow height. Arrow.setY subtracts that height, so the
            // arrow ends up directly above the card.
            card.setY(arrow.getMeasuredHeight());
            arrow.setY(card.getY());
            if (arrow.isPointingDown()) {
                // Flipping rotates the arrow 180 degrees so it points up toward the anchor.
                arrow.flip();
            }
            footer.setY(card.getY() + card.getMeasuredHeight());
        } else {
            // The tooltip sits above the anchor: footer on top, then the card, then the arrow
            // pointing down. After Arrow.setY subtracts its height, the arrow's top lines up with
            // the card's bottom.
            card.setY(footer.getMeasuredHeight() + arrow.getMeasuredHeight());
            arrow.setY(card.getY() + card.getMeasuredHeight() + arrow.getHeight());
            if (!arrow.isPointingDown()) {
                arrow.flip();
            }
            footer.setY(card.getY() - footer.getMeasuredHeight());
        }
        // Arrow.setX subtracts half its width, so the tip is centred on the anchor's middle.
        // anchorW stays 0 for a fixed point.
        arrow.setX(x + (anchorW / 2));
        // Runs after the arrow's x is set, so the colour matches the gradient at its new spot.
        paint.setColor(computeArrowColor());
        // Makes ArrowOutline rebuild the shadow triangle at the arrow's new position.
        invalidateOutline();

        if (needsEntranceAnimation) {
            needsEntranceAnimation = false;
            playEntranceAnimation();
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Replaces the node's text with the platform alert-title string.
        info.setText(getContext().getText(android.R.string.dialog_alert_title));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reserves two arrow heights so the arrow fits above or below the card. For example, card
        // 200, arrow 30 and footer 50 give 310. The width is taken whole from the spec.
        int height = card.getMeasuredHeight() + arrow.getMeasuredHeight() * 2 + footer.getMeasuredHeight();
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // The body text is added to the event only when it is not empty.
        CharSequence text = bodyText.getText();
        if (!TextUtils.isEmpty(text)) {
            event.getText().add(text);
        }
    }

    /**
     * Remove a {@link CalloutDismissListener} from the list of listeners to be
     * notified of dismissal.
     *
     * @param listener The {@link CalloutDismissListener} to remove.
     */
    public void removeDismissListener(CalloutDismissListener listener) {
        if (this.dismissListeners != null) {
            this.dismissListeners.remove(listener);
        }
    }

    /**
     * Set a base margin of 6 scaled pixels. Compute the margin for the {@link Tooltip},
     * based on the screen density. This margin will act as the minimum distance of separation
     * between the callout and the anchorView of the {@link Tooltip}.
     */
    public void computeMargin() {
        // The margin is rounded to the nearest pixel by adding 0.5 before truncating.
        Resources r = getResources();
        float px =
                (MARGIN_ANCHOR * r.getDisplayMetrics().scaledDensity) + 0.5f;
        this.anchorMargin = (int) px;
    }

    /**
     * Triangle view of fixed pixel size filled with the shared paint. Its setX and setY overrides
     * take the tip point rather than the top-left corner.
     */
    private class Arrow extends FrameLayout {
        /**
         * The sizes are raw pixels, not dp.
         */
        private final int arrowWidth = 40;
        private final int arrowHeight = 30;
        private boolean pointingDown = true;

        public int getArrowHeight() {
            return arrowHeight;
        }

        public int getArrowWidth() {
            return arrowWidth;
        }

        private Arrow(Context context) {
            super(context);
            // FrameLayout skips onDraw by default; this turns drawing on.
            setWillNotDraw(false);
        }

        /**
         * The direction flag is toggled and the rotation follows it.
         */
        public void flip() {
            pointingDown = !pointingDown;
            // Rotation 0 points down and 180 points up; the rotation turns about the view's pivot.
            setRotation(pointingDown ? 0 : 180);
        }

        public boolean isPointingDown() {
            return pointingDown;
        }

        /**
         * Drawn pointing down: the base runs along the top edge and the tip sits at (20, 30).
         */
        private Path buildTrianglePath() {
            Path triangle = new Path();
            triangle.lineTo(arrowWidth, 0);
            triangle.lineTo(arrowWidth / 2, arrowHeight);
            triangle.lineTo(0, 0);
            triangle.close();
            return triangle;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Path path = buildTrianglePath();
            canvas.drawPath(path, paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            // Always measures 40 by 30, whatever the spec asks.
            setMeasuredDimension(arrowWidth, arrowHeight);
        }

        @Override
        public void setX(float x) {
            // x is taken as the tip, so the left edge is x - 20.
            super.setX(x - (arrowWidth / 2));
        }

        @Override
        public void setY(float y) {
            // The view's top is placed 30 px above the y given.
            super.setY(y - (arrowHeight));
        }
    }

    /**
     * A row with the label at the right, a divider to its left, and a close button left of the
     * divider.
     */
    private class ActionFooter extends RelativeLayout {
        private ImageButton actionButton;
        private TextView actionText;
        private View divider;
        private Drawable closeIcon;

        public ActionFooter(Context context) {
            this(context, null);
        }

        public void setOnActionClickListener(OnClickListener listener) {
            // A null listener is ignored and the previous one stays.
            if (listener != null) {
                actionButton.setOnClickListener(listener);
            }
        }

        public void setDividerVisible(boolean visible) {
            // INVISIBLE keeps the space reserved, so the label does not shift when these appear.
            int newVisibility = visible ? VISIBLE : INVISIBLE;
            divider.setVisibility(newVisibility);
            actionButton.setVisibility(newVisibility);
        }

        public void setActionLabel(String label) {
            // An empty or null label leaves the current text.
            if (!TextUtils.isEmpty(label)) {
                actionText.setText(label);
            }
        }

        public void setActionTint(int color) {
            actionText.setTextColor(color);
            // SRC_ATOP recolours the icon's pixels while keeping its shape. The icon is set again
            // to show the new filter.
            closeIcon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            actionButton.setImageDrawable(closeIcon);
        }

        public ActionFooter(Context context, AttributeSet attrs) {
            super(context, attrs);
            // 20 dp also sets the divider's height and the button's padding.
            int padding = (int) dpToPx(20);
            setPadding(padding, 0, padding, 0);
            closeIcon = getResources().getDrawable(OverlayIds.textResId);
            closeIcon.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            actionText = new TextView(context);
            int actionTextId = View.generateViewId();
            actionText.setId(actionTextId);
            actionText.setTextSize(14);
            actionText.setTextColor(getResources().getColor(android.R.color.white));
            actionText.setTypeface(mediumTypeface);
            LayoutParams actionTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            actionTextParams.addRule(ALIGN_PARENT_RIGHT);
            actionTextParams.addRule(CENTER_VERTICAL);
            actionTextParams.setMargins(padding, 0, 0, 0);
            addView(actionText, actionTextParams);

            divider = new View(context);
            divider.setId(View.generateViewId());
            divider.setVisibility(View.INVISIBLE);
            divider.setBackgroundColor(getResources().getColor(ColorRes.divider));
            // The divider is 1 dp wide and one padding tall, centred vertically.
            LayoutParams dividerParams = new LayoutParams((int) dpToPx(1), padding);
            dividerParams.addRule(LEFT_OF, actionText.getId());
            dividerParams.addRule(CENTER_VERTICAL);
            addView(divider, dividerParams);

            actionButton = new ImageButton(context);
            actionButton.setId(View.generateViewId());
            actionButton.setImageDrawable(closeIcon);
            actionButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setPadding(padding, padding / 2, padding, padding / 2);
            LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            closeParams.addRule(LEFT_OF, divider.getId());
            closeParams.addRule(CENTER_VERTICAL);
            addView(actionButton, closeParams);

        }
    }

    /**
     * Removes both outline providers, so no shadows are cast, and replaces the gradient with a
     * solid colour. Title and body turn white. The arrow paint is still recomputed from the
     * gradient colours on each layout.
     */
    void applyTheme(int color) {
        card.setOutlineProvider(null);
        setOutlineProvider(null);
        card.setBackgroundColor(getResources().getColor(color));
        int textColor = getResources().getColor(android.R.color.white);
        titleText.setTextColor(textColor);
        bodyText.setTextColor(textColor);
    }

    void setLightTheme() {
        applyTheme(ColorRes.lightBackground);
    }

    void setTransparentTheme() {
        applyTheme(android.R.color.transparent);
    }

    void setArrowOffset(int offset) {
        // Subtracted from the anchor view's on-screen y when placing the tooltip.
        anchorOffset = offset;
    }

    public void setAnchorMargin(int anchorMargin) {
        // Replaces the margin computeMargin set; updatePosition and wouldOverflow read it.
        this.anchorMargin = anchorMargin;
    }

    void setArrowVisible(boolean visible) {
        // Takes effect on the next layout pass and in the outline path.
        this.arrowVisible = visible;
    }

    void setActionClickListener(OnClickListener listener) {
        footer.setOnActionClickListener(listener);
    }

    void setActionVisible(boolean visible) {
        // Shows or hides the divider and the close button together.
        footer.setDividerVisible(visible);
    }

}
