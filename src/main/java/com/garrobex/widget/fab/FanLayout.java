package com.garrobex.widget.fab;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link ViewGroup} that holds between 2 and 5 {@link FloatingActionButton FloatingActionButtons}.
 * <p/>
 * The {@link FloatingActionButton} to control the layout is the <b>root button</b>. By default this is a {@link
 * FloatingActionButton} created in <tt>java</tt>, but it may be:
 * <ul>
 *     <li>a child of the Fan Layout</li>
 *     <li>inflated from a resource layout file</li>
 * </ul>
 * Child widgets are {@link com.garrobex.widget.fab.FanLayout#addView added} using the {@code addView()} method.</p>
 * <p/>
 * <p>
 * <b>FanLayout Widget Attributes</b>
 * <table border="1">
 * <tr><td><b>Attribute</b></td><td><b>Description</b></td><td><b>Allowed Values</b></td><td><b>Default value
 * </b></td></tr>
 * <tr><td>{@code fabBackgroundColor}</td><td>The color of the background overlay</td><td>color
 * [{@code #AARRGGBB}]</td><td><b><tt>#FFFFFFFF</tt></b></td></tr> <tr><td>{@code fabBackgroundEnabled}</td><td>If
 * {@code true} the overlay is drawn in {@link #setBackgroundColor
 * fabBackgroundColor}</td><td><tt>{@code true | false}</tt></td><td><b><tt>{@code true}</tt></b></td></tr>
 * <tr><td>{@code fanPosition}</td><td>Specifies how the fan is spread out relative to the root button</td><td>one of
 * the {@link FanPosition} values</td><td><b><tt>bottom</tt></b></td></tr> <tr><td>{@code fabRootButtonViewId}</td><td>The
 * resource ID of the root button as a view in the FanLayout parent</td><td><i>ID value</i></td><td><i>none</i></td></tr>
 * <tr><td>{@code fabRootButtonLayoutId}</td><td>The resource ID of the layout of a root button not in the FanLayout</td><td><i>ID
 * value</i></td><td><i>none</i></td></tr> <tr><td colspan="4"></td></tr> </table> <b>Declaring the FanLayout</b><br/>
 * The general structure of a {@code FanLayout} in a {@code .xml} Layout file is:
 * <pre>
 * &lt;com.garrobex.widget.fab.FanLayout
 *              android:layout_width="wrap_content" android:layout_height="wrap_content"
 *              android:layout_gravity="{gravity}"
 *              android:layout_marginEnd="{fixed | @dimen id}"
 *              android:layout_marginBottom="{fixed | @dimen id}"
 *              fab:fabBackgroundEnabled="{true|false}"
 *              fab:fabBackgroundColor="{#AARRGGBB}"
 *              fab:fanPosition="{position}"  &lt;!-- bottom is default --&gt;
 *              fab:fabRootButtonViewId="{@ id of button}" &gt; &lt;!-- no default --&gt;
 *     &lt;com.garrobex.widget.fab.FloatingActionButton
 *                    ... /&gt;
 *     ... other FABs ...
 * &lt;/com.garrobex.widget.fab.FanLayout&gt;
 * </pre>
 * </p>
 */
public class FanLayout extends ViewGroup implements FloatingActionButton.ClickHandler, FloatingActionButton.KeyHandler {

    private static final String TAG = FanLayout.class.getSimpleName();

    static final int MIN_FABS = 2;
    static final int MAX_FABS = 5;

    private boolean backgroundEnabled;
    private FanPosition fanPosition;
    private FloatingActionButton rootButton;
    private boolean touchStartedOnRoot;
    private final Rect rootBounds;
    private OpenStateListener openStateListener;
    private int rootButtonViewId;
    private int rootButtonLayoutId;

    private FanGeometry layoutHelper;
    private FanAnimator animState;
    private final GradientDrawable backgroundGradient;
    private float buttonRadius;

    private ChildSlot[] fanItems;
    private final ButtonStyle buttonStyle;

    /**
     * Creates a new FanLayout instance.  The root button is a {@link FloatingActionButton} created in the {@code java}
     * code. Properties of the button may be set using the {@code setOpenCloseButton...} methods.
     *
     * @param context    The context of the FanLayout
     * @see #createDefaultRootButton()
     */
    public FanLayout(Context context) {
        this(context, null, 0, 0);
    }

    /**
     * Creates a new FanLayout instance de-serialized from a {@code .xml} layout file.
     * <p/>
     * <p>If a {@code <tt>fabRootButtonViewId</tt>&gt} is specified, the button identified by the resource ID must be added as
     * a child of this {@code FanLayout} after it appears in the layout, or is inflated.</p>
     * <p/>
     * <p>If a {@code <tt>fabRootButtonLayoutId</tt>&gt} is specified, the button is inflated from this layout.</p>
     * <p/>
     * <p>If a {@code <tt>fabRootButtonViewId</tt>&gt} or {@code <tt>fabRootButtonLayoutId</tt>&gt} are absent, a default root
     * button is created.  Properties of this button may be set by {@link #setOpenCloseButtonColor
     * setOpenCloseButtonColor}, {@link #setOpenCloseButtonHighlightColor  setOpenCloseButtonHighlightColor}, {@link
     * #setOpenCloseButtonIconColor  setOpenCloseButtonIconColor}, {@link #setOpenCloseButtonIcon
     * setOpenCloseButtonIcon}, and {@link #setOpenCloseButtonIconResource  setOpenCloseButtonIconResource}</p>
     *
     * @param context    The context to use when inflating the FanLayout
     * @param attrs      the set of layout attributes.
     * @see #createDefaultRootButton()
     */
    public FanLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FanLayout(Context context, AttributeSet attrs, int attrRes) {
        this(context, attrs, attrRes, 0);
    }

    public FanLayout(Context context, AttributeSet attrs, int attrRes, int defStyle) {
        super(context, attrs, attrRes, defStyle);

        rootBounds = new Rect();
        backgroundEnabled = true;

        TypedArray a = null;
        // A layout created in code keeps the defaults: a white overlay, enabled, and the first
        // FanPosition.
        if (attrs != null) {
            a = context.obtainStyledAttributes(attrs, R.styleable.FanLayout, attrRes, defStyle);
        }

        int position = 0;
        int backgroundColor = Color.WHITE;
        if (a != null) {
            backgroundColor = a.getColor(R.styleable.FanLayout_fabBackgroundColor, Color.WHITE);
            backgroundEnabled = a.getBoolean(R.styleable.FanLayout_fabBackgroundEnabled, backgroundEnabled);

            position = a.getInt(R.styleable.FanLayout_fanPosition, 0);

            // In the layout editor the root button IDs and the angle steps are not read.
            if (!isInEditMode()) {
                rootButtonViewId = a.getResourceId(R.styleable.FanLayout_fabRootButtonViewId, 0);
                rootButtonLayoutId = a.getResourceId(R.styleable.FanLayout_fabRootButtonLayoutId, 0);
            }

            a.recycle();
        }
        // The attribute is used as an index into FanPosition in declaration order. Values outside
        // the range are not applied.
        if (position >= 0 && position < FanPosition.values().length) {
            fanPosition = FanPosition.values()[position];
        }

        // ViewGroups skip onDraw by default, and the overlay is drawn there.
        setWillNotDraw(false);

        int[] colors = new int[2];
        colors[0] = backgroundColor;
        colors[1] = backgroundColor;
        // Must be created before the setBackgroundColor call below, because the override writes
        // into it.
        backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        setBackgroundColor(backgroundColor);

        int[] angleSteps;
        if (!this.isInEditMode()) {
            angleSteps = getResources().getIntArray(R.array.fan_ang_steps);
        } else {
            angleSteps = null;
        }

        layoutHelper = new FanGeometry(getResources().getDimensionPixelSize(R.dimen.fan_radius),
                getResources().getDimensionPixelSize(R.dimen.fan_offset), angleSteps,
                getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter),
                getResources().getDimensionPixelSize(R.dimen.fan_root_bottom_offset),
                getResources().getConfiguration().getLayoutDirection() ==
                        View.LAYOUT_DIRECTION_RTL);

        animState = new FanAnimator();

        // The touch hit tests use this radius.
        buttonRadius = getResources().getDimensionPixelSize(R.dimen.fab_large_button_diameter) * 0.5f;

        // create a default style for the FAB
        TypedArray fabStyleAttributes = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
        buttonStyle = new ButtonStyle(getResources(), fabStyleAttributes);
        fabStyleAttributes.recycle();
        // Must run after buttonStyle is set, because it reads it. From here on rootButton is never
        // null, since setRootButtonToView rejects null.
        createDefaultRootButton();
    }

    /**
     * Sets the {@link FloatingActionButton Root Button} control.  This method accepts an instance of {@link
     * FloatingActionButton}, which may have been programmatically created, or inflated from a {@code .xml} layout
     * resource.
     * <p/>
     * <p>Set a button programmatically :
     * <pre>
     * FloatingActionButton fab = new FloatingActionButton(getContext());
     * ...
     * // Set custom colors, icons, etc.
     * ...
     * setRootButtonToView(fab);
     * </pre>
     * Inflate a button from a layout file :
     * <pre>
     * View fab = inflater.inflate(R.layout.custom_fab_layout, null);
     * if (fab instanceof FloatingActionButton)
     *     setRootButtonToView((FloatingActionButton) fab);
     * </pre>
     * </p>
     * <p/>
     * <p>Note that the view must be an instance of <tt>FloatingActionButton</tt>.</p>
     *
     * @param button the new <tt>FloatingActionButton</tt> for the root button of the Fan Layout.
     */
    @SuppressWarnings("ConstantConditions")
    public void setRootButtonToView( FloatingActionButton button ) {
        if (button == null) {
            throw new IllegalArgumentException( "button cannot be null. To restore default button, use setRootButtonToDefault()" );
        }

        // if we have an existing button, remove it
        if (rootButton != null) {
            // The old root loses its handlers so it no longer routes taps here after removal.
            rootButton.setInternalClickHandler( null );
            rootButton.setInternalKey( null );
            // removeViewInLayout removes the view without requesting another layout pass from this
            // call.
            this.removeViewInLayout( rootButton );
        }

        rootButton = button;
        // The root uses the key handler (onFabKey), never the click handler. Adding through
        // super.addView skips checkChildAllowed, so the root never counts towards MAX_FABS, and
        // index 0 keeps it first among the children.
        rootButton.setInternalKey( this );

        // Make our parent call so we don't lose viewable children.
        super.addView( rootButton, 0, new ViewGroup.LayoutParams(  ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                    ViewGroup.LayoutParams.WRAP_CONTENT ) );
    }

    /**
     * Creates a default <tt>FloatingActionButton</tt> for the root button of this FanLayout.  Its initial properties
     * are those specified in the <tt>FanLayout</tt> declaration.
     * <p/>
     * <p>Use the <tt>set...</tt> methods of <tt>FanLayout</tt> to change these properties after the
     * <tt>FanLayout</tt> is created.</p>
     *
     * @see #setOpenCloseButtonColor setOpenCloseButtonColor
     * @see #setOpenCloseButtonHighlightColor setOpenCloseButtonHighlightColor
     * @see #setOpenCloseButtonIconColor setOpenCloseButtonIconColor
     * @see #setOpenCloseButtonIcon setOpenCloseButtonIcon
     * @see #setOpenCloseButtonIconResource setOpenCloseButtonIconResource
     */
    public void createDefaultRootButton() {
        // set up the button
        FloatingActionButton button = new FloatingActionButton(getContext());

        button.setColor(buttonStyle.color);
        button.setIcon(buttonStyle.iconResource);
        button.setHighlightColor(buttonStyle.highlightColor);
        button.setIconColor(buttonStyle.iconColor);
        button.setSize(buttonStyle.buttonSize);

        setRootButtonToView( button );
    }

    /**
     * Inflates the root button from a layout file.
     *
     * @param resourceId the resource of the layout defining the root button.  This must be an implementation of the
     *                   {@link FloatingActionButton} class.
     */
    public void setRootButtonToInflatedResource( int resourceId ) {
        Log.i(TAG, "setRootButton:: Inflating " + resourceNameOf(resourceId));
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against this layout to get its layout params, but not attached here.
        // setRootButtonToView adds it.
        View view = inflater.inflate( resourceId, this, false );
        if( view == null ) {
            throw new IllegalStateException("Attempted to inflate the root button from " + resourceNameOf(resourceId) + " but failed to do so. Please verify the resource id");
        }
        if( !( view instanceof FloatingActionButton ) ) {
            throw new IllegalStateException("Attempted to inflate the root button from " + resourceNameOf(resourceId) + " but the content is not an instance of the FloatingActionButton class");
        }

        setRootButtonToView( (FloatingActionButton) view );
    }

    /**
     * Sets an existing child view to be the root button of the Fan Layout.
     *
     * @param resourceId the resource of the view that will operate as the root button.  This must be an existing child of
     *                   the Fan Layout and an implementation of the {@link FloatingActionButton} class.
     */
    public void setRootButtonToChild( int resourceId ) {
        View button = this.findViewById( resourceId );

        if( button == null ) {
            throw new IllegalStateException("The root button has been specified as " + resourceNameOf(resourceId) + " but no view with this ID could be found in the FanLayout. Please make sure it is added as a child.");
        }

        if( !( button instanceof FloatingActionButton ) ) {
            throw new IllegalStateException("The root button has been set as " + resourceNameOf(resourceId) + " but this is not an instance of the FloatingActionButton class");
        }

        // Removed first, which also clears its click handler, so it can be re-added at index 0 as
        // the root.
        this.removeView( button );
        setRootButtonToView( (FloatingActionButton) button );


        Log.d(TAG, resourceNameOf(resourceId) + " set as root button");
    }

    /**
     * Get the <tt>FloatingActionButton</tt> that serves as the root button of this Fan Layout.
     *
     * @return the root button of this FAB.
     */
    public FloatingActionButton getRootButton() {
        return rootButton;
    }

    private String resourceNameOf( int resourceId ) {
        String resourceName;
        try {
            resourceName = this.getResources().getResourceName( resourceId );
        } catch (Resources.NotFoundException nfe) {
            // Falls back to the numeric ID so that building an error message cannot itself throw.
            resourceName = Integer.toString( resourceId );
        }

        return resourceName;
    }



    /**
     * Returns how the Fan Layout is displayed with relation to the root button.
     *
     * @return one of the {@link FanPosition} values.
     *
     * @see #setFanPosition(FanPosition)
     */
    public FanPosition getFanPosition() {
        return fanPosition;
    }

    /**
     * Defines how the Fan Layout is displayed with relation to the root button.
     *
     * @param position one of the {@link FanPosition} values.
     *
     * @see #getFanPosition()
     */
    public void setFanPosition( FanPosition position ) {
        if( fanPosition != position ) {
            fanPosition = position;
            requestLayout();
        }
    }

    /**
     * Restores the Root Button from the layout resource or child view ID given in the layout attributes.
     *
     * @see #setRootButtonToInflatedResource
     * @see #setRootButtonToChild
     */
    private void restoreRootButton() {
        if( rootButtonLayoutId > 0 ) {
            setRootButtonToInflatedResource( rootButtonLayoutId );
        } else if ( rootButtonViewId > 0 && ( rootButton == null || rootButton.getId() != rootButtonViewId ) ) {
            setRootButtonToChild( rootButtonViewId );
        }
    }

    /**
     * Sets the listener for the opening and closing of the fan.
     *
     * @param l The OpenStateListener to set.
     */
    public void setOnOpenStateChangeListener(OpenStateListener l) {
        openStateListener = l;
    }

    @Override
    public void requestLayout() {
        // This is null while the base-class constructor runs, because fields of this class are
        // assigned only after super() returns.
        if (layoutHelper != null)
            layoutHelper.invalidate();

        super.requestLayout();
    }


    @Override
    public void setBackgroundColor(int color) {
        int[] colors = new int[2];
        // The bottom of the overlay is the colour at 70% alpha (179 of 255), fading to fully
        // transparent at the top. Only the stored colour and the overlay change, not the view's
        // own background.
        int alpha = Math.round(255 * 0.7f);
        colors[0] =
                Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        colors[1] =
                Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));

        backgroundGradient.setColors(colors);
        // Kept as passed in, before the alpha change, so getBackgroundColor returns the caller's
        // value.
        mBackgroundColor = color;
        invalidate();
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    private int mBackgroundColor;

    public void setBackgroundEnabled(boolean enabled) {
        backgroundEnabled = enabled;
        invalidate();
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    /**
     * rootButton is never null after construction, so these delegates need no check.
     */
    public void setOpenCloseButtonColor( int colour ) {
        rootButton.setColor( colour );
    }

    public int getOpenCloseButtonColor() {
        return rootButton.getColor();
    }

    public void setOpenCloseButtonHighlightColor( int highlightColor ) {
        rootButton.setHighlightColor( highlightColor );
    }

    public int getOpenCloseButtonHighlightColor() {
        return rootButton.getHighlightColor();
    }

    public void setOpenCloseButtonIconColor(int iconColor) {
        rootButton.setIconColor( iconColor );
    }

    public int getOpenCloseButtonIconColor() {
        return rootButton.getIconColor();
    }

    /**
     * 0 restores the default add icon.
     */
    public void setOpenCloseButtonIcon( int iconResourceId ) {
        if( iconResourceId != 0 ) {
            rootButton.setIcon( iconResourceId );
        } else {
            rootButton.setIcon( R.drawable.ic_add_grey600_24dp );
        }
    }

    public void setOpenCloseButtonIconResource( Resources resources, int iconDrawableId ) {
        if( iconDrawableId != 0 ) {
            rootButton.loadIcon( resources, iconDrawableId );
        } else {
            rootButton.setIcon( R.drawable.ic_add_grey600_24dp );
        }
    }

    public int getOpenCloseButtonIcon() {
        return rootButton.getIcon();
    }

    /**
     * Callback from a click on the root button.
     */
    @Override
    public void onFabKey(View sender) {
        // Only the root toggles the fan. Taps during an animation are ignored because then neither
        // isOpen nor isClosed holds.
        if (sender == rootButton) {
            if (animState.isOpen()) {
                animState.close();
            } else if (animState.isClosed()) {
                animState.open();
            }
        }
    }

    /**
     * Adds a {@link FloatingActionButton} to the layout.
     *
     * @param child      The view to add to the layout
     * @param index      The index of where this view should be placed.
     * @param attributes The layout parameters for this view.
     */
    @Override
    public void addView( @NonNull View child, int index, ViewGroup.LayoutParams attributes ) {
        checkChildAllowed( child );

        super.addView( child, index, attributes );
        layoutHelper.invalidate();
    }

    @Override
    public void addView( @NonNull View child ) {
        checkChildAllowed( child );

        super.addView( child );
        layoutHelper.invalidate();
    }

    private void addViewFirst( @NonNull View child, int index, ViewGroup.LayoutParams attributes ) {
        super.addView( child, 0, attributes );
    }

    private void checkChildAllowed( View child ) {
        if( !( child instanceof FloatingActionButton ) ) {
            throw new IllegalArgumentException( "Only instances of FloatingActionButton can be added to the FanLayout" );
        }

        // Counted before adding, excluding the root and the child named as the future root, so a
        // sixth fanned button throws.
        if( getNumberOfChildFABs() >= MAX_FABS ) {
            throw new IllegalArgumentException( "The FanLayout supports a maximum of " + MAX_FABS + " FloatingActionButtons" );
        }

        FloatingActionButton fab = (FloatingActionButton) child;

        // only add the click handler if we are NOT the root button
        if( !fab.equals( rootButton ) ) {
            // Fanned buttons route their clicks to onFabClicked.
            fab.setInternalClickHandler( this );
        }
    }

    int getNumberOfChildFABs() {
        int children = 0;
        int n = getChildCount();
        for( int i = 0; i < n; i++ ) {
            View view = getChildAt( i );
            if( view != rootButton && view.getId() != rootButtonViewId && view instanceof FloatingActionButton ) {
                ++children;
            }
        }

        return children;
    }

    /**
     * Removes a view from the layout and detaches its click handler.
     *
     * @param child The Floating Action Button to remove from the layout.
     */
    @Override
    public void removeView( @NonNull View child ) {
        super.removeView( child );

        if( child instanceof FloatingActionButton ) {
            ( (FloatingActionButton) child ).setInternalClickHandler( null );
        }
        layoutHelper.invalidate();
    }

    /**
     * Removes all Floating Action Buttons from the layout.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();

        // The root button is removed along with the other views, so it is added back
        // to keep it in the layout.
        if( rootButton != null ) {
            // Goes through addView, so the re-added root passes checkChildAllowed but gets no
            // click handler.
            addView( rootButton, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT ) );
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // depending on the way the root button was set we need to restore or add the view to the parent
        if( rootButtonLayoutId > 0 ) {
            // The layout ID takes precedence over the view ID. Every attach inflates a new button,
            // which replaces the current root.
            setRootButtonToInflatedResource( rootButtonLayoutId );
        } else if ( rootButtonViewId > 0 && ( rootButton == null || rootButton.getId() != rootButtonViewId ) ) {
            // Skipped when the root already has that ID, so reattaching does not move it again.
            setRootButtonToChild( rootButtonViewId );
        }

        // Slots are rebuilt after the root is settled, so the root is excluded from them.
        rebuildFanItems();
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundEnabled) {
            // Overlay opacity follows progress (see getBackgroundAlpha). The bounds are reset to
            // the current clip on every draw.
            backgroundGradient.setAlpha((int) (animState.getBackgroundAlpha() * 255));
            backgroundGradient.setBounds(canvas.getClipBounds());
            backgroundGradient.draw(canvas);
        }
    }

    // populate and assign sub-views as references.
    // Every child except the root button gets a slot; there must be between
    // MIN_FABS and MAX_FABS of them, otherwise there are no slots.
    // We do this by rebuilding the complete list.
    private void rebuildFanItems() {
        int children = getChildCount() - 1;

        if( children < MIN_FABS || children > MAX_FABS ) {
            fanItems = null;
            return;
        }

        // The array is reused when its size matches, but every slot is new, so order and position
        // start from their defaults.
        if( fanItems == null || fanItems.length != children ) {
            fanItems = new ChildSlot[children];
        }

        int ix = 0;
        for( int i = 0; i < getChildCount(); i++ ) {
            View child = getChildAt( i );
            // Slots follow the child order, skipping the root.
            if( child.equals( rootButton ) ) {
                continue;
            } else {
                fanItems[ix] = new ChildSlot();
                fanItems[ix].mView = child;
                ++ix;
            }
        }

        layoutHelper.invalidate();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // The layout always takes the full size offered, whatever the spec mode, and each child
        // may use at most that size.
        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        for( int i = 0; i < getChildCount(); i++ ) {
            View child = getChildAt( i );
            child.measure(
                    MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( widthMeasureSpec ), MeasureSpec.AT_MOST ),
                    MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( heightMeasureSpec ), MeasureSpec.AT_MOST ) );
        }

        setMeasuredDimension( widthSize, heightSize );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // A press on the root while closed starts opening at once and records that the gesture
        // began there.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (layoutHelper.isPointInRoot(e.getX(), e.getY())
                    && animState.isClosed()) {
                animState.open();
                touchStartedOnRoot = true;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            View tapped = null;
            if (touchStartedOnRoot) {
                // Only a gesture that began on the root can select a child by lifting over it,
                // which gives press, drag and release selection.
                tapped = layoutHelper.findChildAt(e.getX(), e.getY());
            }

            if (tapped != null) {
                tapped.setPressed(true);
                tapped.performClick();
            } else if (animState.isOpen() && layoutHelper.isPointInRoot(e.getX(), e.getY())) {
                animState.close();
            }

            touchStartedOnRoot = false;
        }
        // Always returns false, so children still receive every event.
        return false;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean consumeTouch;
        boolean result = super.onTouchEvent(event);

        // A press that neither a child nor the base class handled closes a fully open fan, and the
        // press is consumed.
        if (!result && animState.isOpen() && event.getAction() == MotionEvent.ACTION_DOWN) {
            animState.close();
            consumeTouch = true;
        } else {
            consumeTouch = false;
        }

        return consumeTouch;
    }

    @Override
    public void onFabClicked(View sender) {
        if (sender.equals(rootButton)) {
            // never handle root button, handled by onFabKey
        } else {
            sender.setPressed(false);
            int index = -1;
            if (fanItems != null) {
                for (int i = 0; i < fanItems.length; i++) {
                    // A null fanItems, or a sender not found among the slots, leads to the
                    // exception below.
                    if (fanItems[i].mView.equals(sender)) {
                        index = i;
                        break;
                    }
                }
            }

            if (index < 0)
                throw new IllegalStateException("FanLayout: Child view not present.");

            animState.closeFromItem(index);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Relayout runs only when the bounds changed, or the geometry was invalidated, resized or
        // has a different child count. Order matters: layoutFan rebuilds fanItems, and resetOrder
        // and layoutChildrenAndRoot then use it.
        if (changed || !layoutHelper.isLayoutUnchanged(r - l, b - t)) {
            layoutHelper.layoutFan(r - l, b - t);
            // Forced so that newly added children get the visibility matching the current
            // progress.
            animState.updateVisibility(true);
            animState.resetOrder();
            layoutHelper.layoutChildrenAndRoot();
        }
    }

    /**
     * Returns every FloatingActionButton child except the root, in child order.
     */
    final List<FloatingActionButton> getFannedButtons() {
        List<FloatingActionButton> resultButtons = new ArrayList<>(getChildCount());
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != rootButton) {
                if (child instanceof FloatingActionButton) {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    FloatingActionButton button = (FloatingActionButton) child;
                    resultButtons.add(button);
                }
            }
        }
        return resultButtons;
    }

    /**
     * x and y are the child's center in layout pixels. order selects the animation group, and -1
     * marks the tapped child.
     */
    private static class ChildSlot {
        double x;
        double y;
        int order;
        View mView;
    }

    final Drawable getBackgroundGradient() {
        return backgroundGradient;
    }

    /**
     * Drives opening and closing through a single progress value, 0 closed and 1 open, and maps it
     * to per-child alpha, scale and elevation.
     */
    private class FanAnimator implements ValueAnimator.AnimatorUpdateListener {
        float progress = 0.0f;

        /**
         * -1 matches neither VISIBLE nor INVISIBLE, so the first update always applies.
         */
        int lastVisibility = -1;
        int activeCount;

        ValueAnimator currentAnimator = null;
        LinearInterpolator mLinearInterpolator = new LinearInterpolator();
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2f);

        float elevationDelta = getResources().getDimensionPixelSize(R.dimen.fab_pressed_elevation) - getResources().getDimensionPixelSize(R.dimen.fab_default_elevation);

        FanAnimator() {
        }

        /**
         * Children are hidden while progress is 0 and shown otherwise. The work is skipped unless
         * the visibility changed or force is set.
         */
        void updateVisibility(boolean force) {
            int visibility = progress <= 0 ? View.INVISIBLE : View.VISIBLE;
            if (force || visibility != lastVisibility) {
                // Hide if there are fewer than two child views.
                if ((FanLayout.this.getChildCount() - 1) < 2) {
                    visibility = View.INVISIBLE;
                }
                int numChildren = 0;
                for (int i = 0; i < FanLayout.this.getChildCount(); i++) {
                    if (!FanLayout.this.getChildAt(i).equals(rootButton)) {
                        // Children beyond MAX_FABS always stay hidden.
                        if (numChildren < MAX_FABS) {
                            FanLayout.this.getChildAt(i).setVisibility(visibility);
                        } else {
                            FanLayout.this.getChildAt(i).setVisibility(View.INVISIBLE);
                        }

                        ++numChildren;
                    }
                }
                lastVisibility = visibility;
            }
        }

        /**
         * While an animation runs, progress is strictly between 0 and 1, so neither isClosed nor
         * isOpen holds.
         */
        boolean isClosed() {
            return progress <= 0;
        }

        boolean isOpen() {
            return progress >= 1;
        }

        void open() {
            Log.d("FAN", "Starting show");
            animateToState(true, -1);
        }

        void close() {
            Log.d("FAN", "Starting hide");
            animateToState(false, -1);
        }

        void closeFromItem(int index) {
            animateToState(false, index);
        }

        private void markSelectedItem(int item) {
            if (fanItems != null) {
                for (int i = 0; i < fanItems.length; i++) {
                    fanItems[i].order = 0;
                    if (i == item) {
                        fanItems[i].order = -1;
                    }
                }
                activeCount = 1;
            }
        }

        private void spreadFromIndex(int pivotIndex) {
            if (fanItems != null) {
                int numItems = fanItems.length;

                int spreadCount = Math.max(pivotIndex + 1, numItems - pivotIndex);

                for (int i = 0; i < spreadCount; i++) {
                    int rightIx = pivotIndex + i;
                    int leftIx = pivotIndex - i;

                    ChildSlot rightChild = null;
                    ChildSlot leftChild = null;
                    if (rightIx < numItems)
                        rightChild = fanItems[rightIx];
                    if (leftIx >= 0)
                        leftChild = fanItems[leftIx];

                    if (rightChild != null)
                        rightChild.order = i;
                    if (leftChild != null)
                        leftChild.order = i;
                }
                activeCount = spreadCount;
            }
        }

        /**
         * Each slot becomes its own group in array order, so activeCount equals the number of
         * slots.
         */
        private void resetItemOrder() {
            if (fanItems != null) {
                for (int i = 0; i < fanItems.length; i++) {
                    fanItems[i].order = i;
                }
                activeCount = fanItems.length;
            }
        }

        void resetOrder() {
            resetItemOrder();
        }

        private void animateToState(boolean opening, int selected) {
            float targetProgress;
            int duration;
            if (opening) {
                targetProgress = 1.0f;
                // Duration is proportional to the distance still to travel. Opening from progress
                // 0.25 takes 0.75 of the long animation time, and reversing halfway takes half of
                // it.
                duration = Math.round((1.0f - progress) * getResources().getInteger(android.R.integer.config_longAnimTime));
            } else {
                targetProgress = 0.0f;
                duration = Math.round(progress * getResources().getInteger(android.R.integer.config_longAnimTime));
            }

            // Reached only when progress is already beyond the target, in which case nothing is
            // animated.
            if (duration < 0)
                return;

            // Without a valid set of slots there is nothing to animate, so the call is ignored and
            // progress does not change.
            if (fanItems == null || fanItems.length < MIN_FABS || fanItems.length > MAX_FABS)
                return;

            // If we're clicking on a sub-button, reorder everything to
            // pop from the clicked button
            if (!opening && selected >= 0) {
                // The tapped slot gets order -1 and every other slot gets order 0, so all the
                // others fade out together as a single group.
                markSelectedItem(selected);
                final FloatingActionButton fab = (FloatingActionButton) fanItems[selected].mView;

                // The child's own click is delivered after 40% of the close duration, so the close
                // animation has already started.
                int preClickDelay = Math.round(duration * 0.4f);
                ChildClickRunnable runnable = new ChildClickRunnable(fab);
                fab.postDelayed(runnable, preClickDelay);
            } else {
                // Opening, or a close not started from a child, animates the slots one by one in
                // array order.
                resetItemOrder();
            }

            // Starting from the current progress lets an interrupted animation continue from where
            // it is instead of jumping.
            ValueAnimator animation = ValueAnimator.ofFloat(progress, targetProgress).setDuration(duration);
            animation.addUpdateListener(this);
            animation.setInterpolator(mLinearInterpolator);
            // The previous animator is cancelled so that two animators never write progress at the
            // same time.
            if (currentAnimator != null) {
                currentAnimator.cancel();
            }
            currentAnimator = animation;
            currentAnimator.start();
        }

        float getBackgroundAlpha() {
            // The overlay reaches full alpha at half progress. At progress 0.25 it returns 0.5,
            // which onDraw turns into alpha 127.
            return Math.min(progress / 0.5f, 1.0f);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Updates are ignored until the geometry has been laid out, because slot positions
            // mean nothing before that.
            if (fanItems != null && layoutHelper.isValid()) {
                // Margin in time starting child animation, fraction of progress.
                float childStartMargin = 0.4f;
                // Fraction of progress where all animations are complete.
                float childFinishProgress = 1.0f - childStartMargin;
                // Fraction of child span where we start to exponentially accelerate.
                float exponentialTransition = 0.5f;
                // Top must start animating almost immediately.  Use fixed duration.
                float topSpanFraction = 0.5f;
                float timeCompressionFactor = 0.3f;

                // The animator is linear between the current progress and 0 or 1, so progress
                // stays within [0, 1].
                progress = (float) animation.getAnimatedValue();
                updateVisibility(false);

                // Each animation group gets an equal slice of the normalised time t, and
                // neighbouring slices overlap by half. With 3 active groups the slice is 1 / (2 *
                // 0.5 + 1) = 0.5.
                float childProgressSpan = 1.0f / ((activeCount - 1) * (1.0f - exponentialTransition) + 1.0f);
                // Children stay hidden for the first 40% of progress, and t then runs from 0 to 1
                // over the remaining 60%. At progress 0.7, t = 0.3 / 0.6 = 0.5.
                float t = Math.min(Math.max(0, progress - childStartMargin) / childFinishProgress, 1.0f);
                for (int i = 0; i < activeCount; i++) {
                    float childInput;
                    // Group i starts i half-slices late. With 3 groups at t = 0.5, group 0 gets
                    // childT 1, group 1 gets 0.5 and group 2 gets 0. The last group takes its
                    // delay from topSpanFraction, so it can be tuned separately.
                    if (i < (activeCount - 1))
                        childInput = Math.max(0, t - (i * childProgressSpan * exponentialTransition));
                    else
                        childInput = Math.max(0, t - (i * childProgressSpan * topSpanFraction));
                    // childT is clamped to 1, so a finished group stays fully opaque while later
                    // groups are still moving.
                    float childT = Math.min(1.0f, childInput / childProgressSpan);
                    float interpolatedT = overshootInterpolator.getInterpolation(childT);
                    // Scale runs from 0.7 when hidden to 1.0 when in place. The overshoot
                    // interpolator can push it briefly above 1.0.
                    float scale = 0.7f + 0.3f * interpolatedT;
                    // A child starts raised by the pressed-minus-default elevation difference, and
                    // the offset shrinks to zero as it settles.
                    float elevation = elevationDelta * (1.0f - interpolatedT);
                    for (ChildSlot fanItem : fanItems) {
                        // Every slot whose order equals i is driven by group i, so slots that
                        // share an order value move together.
                        if (fanItem.order == i) {
                            fanItem.mView.setAlpha(childT);
                            fanItem.mView.setScaleX(scale);
                            fanItem.mView.setScaleY(scale);
                            fanItem.mView.setElevation(elevation);
                        } else if (fanItem.order < 0) {
                            float sizeFactor = Math.min((1.0f - progress) / timeCompressionFactor, 1.0f);
                            float selectedScale = 1.0f + 0.05f * sizeFactor;
                            fanItem.mView.setScaleX(selectedScale);
                            fanItem.mView.setScaleY(selectedScale);
                        }
                    }
                }

                // The root button completes its close-state change at 70% of progress, ahead of
                // the children.
                float rootProgress = Math.min(progress / 0.7f, 1.0f);
                rootButton.setCloseState(rootProgress);

                invalidate();

                if (openStateListener != null) {
                    openStateListener.onFanProgress(progress);
                    if (isOpen()) {
                        openStateListener.onFanOpened();
                    } else if (isClosed()) {
                        openStateListener.onFanClosed();
                    }
                }
            }
        }
    }

    /**
     * Holds the fan center and computes slot positions. invalidate() clears valid whenever the
     * children or the layout change.
     */
    private class FanGeometry {
        float centerX;
        float centerY;
        float layoutWidth;
        float layoutHeight;
        int childCount;

        boolean valid;

        final float radius;
        final float verticalOffset;
        final int[] angleSteps;
        final float buttonDiameter;
        final float mOffset;
        boolean rightToLeft;

        FanGeometry(float radius, float verticalOffset, int[] steps, float buttonDiameter, float offset, boolean rightToLeft) {
            this.radius = radius;
            this.verticalOffset = verticalOffset;
            angleSteps = steps;
            this.buttonDiameter = buttonDiameter;
            mOffset = offset;
            this.rightToLeft = rightToLeft;
        }

        void invalidate() {
            valid = false;
        }

        /**
         * Compares the rounded stored size and the child count excluding the root. Adding or
         * removing a child therefore forces a fresh layout even when the size is unchanged.
         */
        boolean isLayoutUnchanged(int width, int height) {
            return valid
                    && Math.round(layoutWidth) == width
                    && Math.round(layoutHeight) == height
                    && childCount == FanLayout.this.getChildCount() - 1;
        }

        boolean isValid() {
            return valid;
        }

        /**
         * Computes the root center and every slot center for the current size and fan position.
         * valid is set only when the child count is in range.
         */
        void layoutFan(int width, int height) {
            if (isLayoutUnchanged(width, height))
                return;

            childCount = FanLayout.this.getChildCount() - 1;
            layoutWidth = width;
            layoutHeight = height;
            switch (fanPosition) {
                case BOTTOM:
                    layoutBottom();
                    break;

                case BOTTOM_LEFT:
                    layoutLeft();
                    break;

                case BOTTOM_RIGHT:
                    layoutRight();
                    break;

                case BOTTOM_START:
                    if (!rightToLeft) {
                        layoutLeft();
                    } else {
                        layoutRight();
                    }
                    break;

                case BOTTOM_END:
                    if (!rightToLeft) {
                        layoutRight();
                    } else {
                        layoutLeft();
                    }
                    break;

                default:
                    throw new IllegalStateException("Illegal mFanPosition value: " + FanLayout.this.fanPosition.toString());
            }
        }

        private void layoutLeft() {
            // The root center is mOffset in from the left and bottom edges.
            centerX = mOffset;
            centerY = layoutHeight - mOffset;

            // The arc runs from 90 degrees (up) to 0 (right of the root) in equal steps, so 3
            // buttons get 90, 45 and 0. The step is computed before the count check, but double
            // division by zero does not throw, and placeOnArc returns before using it.
            placeOnArc(Math.PI / 2, -Math.PI / 2 / (childCount - 1), SPACING_SCALE);
        }

        private void layoutRight() {
            centerX = layoutWidth - mOffset;
            centerY = layoutHeight - mOffset;

            // The arc runs from 180 degrees (left of the root) to 90 (up), so 3 buttons get 180,
            // 135 and 90.
            placeOnArc(Math.PI, -Math.PI / 2 / (childCount - 1), SPACING_SCALE);
        }

        private void placeOnArc(double startAngle, double scaledSpacing, double radiusFactor) {
            if (!checkChildCount())
                return;

            // Side arcs grow with the number of buttons: r = childCount * buttonRadius * 1.25, so
            // 3 buttons give a radius of 3.75 button radii.
            double r = childCount * buttonRadius * radiusFactor;
            // Rebuilding here keeps fanItems the same length as childCount, since both are the
            // child count minus the root, and the loop below indexes by childCount.
            FanLayout.this.rebuildFanItems();
            for (int i = 0; i < childCount; ++i) {
                double angle = startAngle + scaledSpacing * i;
                double dx = Math.cos(angle);
                double dy = Math.sin(angle);
                double x = centerX + dx * r;
                double y = centerY - dy * r;
                FanLayout.this.fanItems[i].x = x;
                FanLayout.this.fanItems[i].y = y;
            }
            valid = true;
        }

        private void layoutBottom() {
            centerX = layoutWidth * 0.5f;
            centerY = layoutHeight - mOffset;
            if (!checkChildCount()) {
                return;
            }
            float fanAngle = 0;
            if (angleSteps != null) {
                // The per-step angle is angleSteps[childCount - 2], so the array needs one entry
                // for each count from MIN_FABS to MAX_FABS (indexes 0 to 3). In edit mode
                // angleSteps is null, the fan angle is 0, and every button sits straight above the
                // pivot.
                fanAngle = (float) angleSteps[childCount - 2] * (childCount - 1);
            }
            float step = fanAngle / (childCount - 1);

            PointF point = new PointF(centerX, centerY);
            // The arc's pivot sits verticalOffset below the root center, and the children lie on a
            // circle of the fixed fan radius around it.
            point.offset(0.f, verticalOffset);

            FanLayout.this.rebuildFanItems();

            // The arc is centred on 90 degrees (straight up). With step s and 3 buttons the angles
            // are 90 + s, 90 and 90 - s.
            float startAngle = 90.0f + fanAngle / 2;
            for (int i = 0; i < childCount; ++i) {
                float angle = startAngle - (step * i);
                float x = point.x + radius * (float) Math.cos(Math.toRadians(angle));
                // Screen y grows downward, so the sine is subtracted to put positive angles above
                // the pivot.
                float y = point.y - radius * (float) Math.sin(Math.toRadians(angle));
                FanLayout.this.fanItems[i].x = x;
                FanLayout.this.fanItems[i].y = y;
            }
            valid = true;
        }

        /**
         * Counts outside MIN_FABS..MAX_FABS are logged and leave valid false, so animation updates
         * keep being ignored.
         */
        private boolean checkChildCount() {
            boolean result = true;
            if (childCount < MIN_FABS || childCount > MAX_FABS) {
                Log.e("FanLayout", "doLayout() number of child views should be [" + MIN_FABS + "," + MAX_FABS + "]. Current: " + childCount);
                result = false;
            }
            return result;
        }

        void layoutChildrenAndRoot() {
            for (int i = 0; fanItems != null && i < fanItems.length; i++) {
                View view = fanItems[i].mView;
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                // Each view is centred on its slot point using its measured size.
                int l = Math.round((float) (fanItems[i].x - w * 0.5));
                int t = Math.round((float) (fanItems[i].y - h * 0.5));
                fanItems[i].mView.layout(l, t, l + w, t + h);
            }

            if (rootButton == null) {
                throw new IllegalStateException("No root button");
            }
            int rootWidth = rootButton.getMeasuredWidth();
            int rootHeight = rootButton.getMeasuredHeight();
            // The root is centred on the fan center, which is the same point isPointInRoot tests
            // against.
            rootBounds.left = Math.round(centerX - rootWidth * 0.5f);
            rootBounds.right = rootBounds.left + rootWidth;
            rootBounds.top = Math.round(centerY - rootHeight * 0.5f);
            rootBounds.bottom = rootBounds.top + rootHeight;
            rootButton.layoutInRect(rootBounds);
        }

        private void layoutChildren() {
            for (int i = 0; fanItems != null && i < fanItems.length; i++) {
                View view = fanItems[i].mView;
                int w = view.getMeasuredWidth();
                int h = view.getMeasuredHeight();
                int l = Math.round((float) (fanItems[i].x - w * 0.5));
                int t = Math.round((float) (fanItems[i].y - h * 0.5));
                fanItems[i].mView.layout(l, t, l + w, t + h);
            }
        }

        private void layoutRootButton() {
            if (rootButton == null) {
                throw new IllegalStateException("No root button");
            }
            int rootWidth = rootButton.getMeasuredWidth();
            int rootHeight = rootButton.getMeasuredHeight();
            rootBounds.left = Math.round(centerX - rootWidth * 0.5f);
            rootBounds.right = rootBounds.left + rootWidth;
            rootBounds.top = Math.round(centerY - rootHeight * 0.5f);
            rootBounds.bottom = rootBounds.top + rootHeight;
            rootButton.layoutInRect(rootBounds);
        }

        boolean isPointInRoot(float x, float y) {
            // The hit test is a circle of half the large button diameter around the center,
            // compared on squared distances. The same radius is used whatever the button's actual
            // size.
            return (float)(Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2)) <= Math.pow(buttonRadius, 2);
        }

        View findChildAt(float x, float y) {
            View result = null;
            for (int i = 0; fanItems != null && i < fanItems.length; i++) {
                // Returns the first slot whose circle contains the point, so where circles overlap
                // the lower index wins.
                if ((float)(Math.pow(x - fanItems[i].x, 2) + Math.pow(y - fanItems[i].y, 2)) <= Math.pow(buttonRadius, 2)) {
                    result = fanItems[i].mView;
                    break;
                }
            }
            return result;
        }
    }


    /**
     * Listener for the opening and closing of the Fan Layout.
     *
     * @see #setOnOpenStateChangeListener
     */
    public interface OpenStateListener {
        void onFanOpened();

        void onFanClosed();

        void onFanProgress(float progress);
    }

    /**
     * The different positions for the control buttons, relative to the root button.
     */
    public enum FanPosition {
        /** Fan out below the root button. */
        BOTTOM,
        /**
         * Fan out to the left of the root button.  <i>This ignores the Layout Direction</i> - a right-to-left layout
         * uses the <tt>BOTTOM_START</tt> and <tt>BOTTOM_END</tt> option.
         */
        BOTTOM_LEFT,
        /**
         * Fan out to the right of the root button.  <i>This ignores the Layout Direction</i> - a right-to-left layout
         * uses the <tt>BOTTOM_START</tt> and <tt>BOTTOM_END</tt> option.
         */
        BOTTOM_RIGHT,
        /**
         * Fan out to the left or right, depending on the locale's layout direction.  For left-to-right (i.e. English)
         * layouts, this option fans out left, for right-to-left (i.e. Arabic) layouts this option fans out to the
         * right.
         */
        BOTTOM_START,
        /**
         * Fan out to the right or left, depending on the locale's layout direction.  For left-to-right (i.e. English)
         * layouts, this option fans out right, for right-to-left (i.e. Arabic) layouts this option fans out to the
         * left.
         */
        BOTTOM_END
    }

    /**
     * Multiplier applied to the side-arc radius.
     */
    private static double SPACING_SCALE = 1.25;

    // Default style of the root button, read from the FloatingActionButton attributes.
    private static final class ButtonStyle {
        final int color;
        final int iconResource;
        final int highlightColor;
        final int iconColor;
        final FloatingActionButton.Size buttonSize;

        ButtonStyle( Resources resources, TypedArray styleAttributes ) {
            // Resource defaults, replaced by the FloatingActionButton attributes on the layout
            // when they are present.
            int colour = resources.getColor( R.color.fab_default_color );
            int icon = R.drawable.ic_add_grey600_24dp;
            int highlight = resources.getColor( R.color.fab_default_highlight );
            int iconColor = resources.getColor( R.color.fab_default_icon_color );
            int sizeInteger = 0;
            if( styleAttributes != null )
            {
                colour = styleAttributes.getColor( R.styleable.FloatingActionButton_fabColor, colour );
                icon = styleAttributes.getResourceId( R.styleable.FloatingActionButton_fabIcon, icon );
                highlight = styleAttributes.getColor( R.styleable.FloatingActionButton_fabHighlightColor, highlight );
                iconColor = styleAttributes.getColor( R.styleable.FloatingActionButton_fabIconColor, iconColor );
                sizeInteger = styleAttributes.getInt( R.styleable.FloatingActionButton_fabSize, 0 );
            }

            color = colour;
            iconResource = icon;
            highlightColor = highlight;
            this.iconColor = iconColor;
            // A size value of 1 selects SMALL. 0 and any other value give LARGE.
            switch( sizeInteger )
            {
                case 1:
                    buttonSize = FloatingActionButton.Size.SMALL;
                    break;
                case 0:
                default:
                    buttonSize = FloatingActionButton.Size.LARGE;
                    break;
            }
        }
    }

    /**
     * Delivers the child's own click after the delay, using performClickSuper rather than
     * performClick.
     */
    private class ChildClickRunnable implements Runnable {
        FloatingActionButton button;

        ChildClickRunnable(FloatingActionButton view) {
            button = view;
        }

        @Override
        public void run() {
            if (button != null) {
                button.performClickSuper();
            }
        }
    }
}
