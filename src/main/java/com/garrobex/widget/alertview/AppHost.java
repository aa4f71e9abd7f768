package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The root layout for a singular Alert View.
 * This is responsible for handling the lifecycle so it may be dismissed when necessary.
 */
@SuppressLint("ViewConstructor")
final class AppHost extends RelativeLayout implements AlertTransitionListener {
    /**
     * Style checks only run in debuggable apps. In release builds missing attributes fall back to
     * the defaults in readStyleColors instead of throwing.
     */
    private final boolean debuggable;
    private final AlertRouter listener;
    /**
     * lastLineCount starts at 0, so the first measure with text always sets a minimum height.
     * backgroundColor keeps the style colour, and onTransition rewrites its alpha.
     */
    private int lastLineCount = 0, backgroundColor;
    private final RelativeLayout messageContainer;
    private final TextView messageView;
    private final long durationMillis;
    /**
     * Stays null unless the alert has a second button. onMeasure relies on that null to skip
     * balancing the button widths.
     */
    private ButtonPair buttons;
    /**
     * Non-null only while a dismissal is posted to the handler.
     */
    private Runnable dismissRunnable;

    /**
     * @param context    a valid context for this view
     * @param alert      the object defining this alert
     * @param router     the router used in passing actions
     * @param styleArray an array of style resources for this host to parse
     */
    AppHost(Context context, CustomAlert alert, AlertRouter router, int[] styleArray) {
        super(context);

        // See if this view is debuggable, used for asserting style attributes
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        listener = router;

        // Parse the styles available in this alert
        final int[] styles = new int[3];
        // The three slots are addressed by StyleIndex. They must be filled before either layout
        // method reads the font colours.
        readStyleColors(styleArray, styles);
        backgroundColor = styles[StyleIndex.BACKGROUND_COLOR];
        setBackgroundColor(backgroundColor);

        // The router receives this container before any button is registered with it.
        router.setContainer(this);

        messageView = new TextView(context);
        // Generated ids let the RelativeLayout rules BELOW and START_OF refer to these views.
        messageView.setId(View.generateViewId());
        messageContainer = new RelativeLayout(context);
        messageContainer.setId(View.generateViewId());

        if (alert.hasSecondButton()) {
            layoutWithButtons(context, alert, router, styles);
        } else {
            layoutSimple(context, alert, router, styles);
        }

        // Time after which this view dismisses itself
        durationMillis = alert.getDuration();
    }

    /**
     * Sends an accessibility event out for this alert view.
     */
    private void announce() {
        final AccessibilityManager am =
                (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Returns without sending anything when there is no accessibility service or it is
        // disabled.
        if (am == null || !am.isEnabled()) {
            return;
        }

        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // The spoken text is the platform alert title followed directly by the message text, with
        // no separator.
        final CharSequence text = getContext().getString(android.R.string.dialog_alert_title) + messageView.getText();
        event.getText().add(text);
        event.setSource(this);
        event.setClassName(AppHost.class.getName());
        event.setPackageName(getContext().getPackageName());
        am.sendAccessibilityEvent(event);
    }

    /**
     * Reads the array containing the style resources to resolve font and background colors.
     *
     * @param inputStyles the array of provided style resources
     * @param styleOut    an array to populate the resolved colors
     */
    private void readStyleColors(int[] inputStyles, int[] styleOut) {
        // Only the SNACKBAR slot is read, so inputStyles must be longer than that ordinal.
        int textAppearanceId = inputStyles[AlertStyle.SNACKBAR.ordinal()];
        final Theme theme = getContext().getTheme();
        // The lookup has two levels. This style gives the background colour and a reference to a
        // text style, and the second style gives the font colours.
        TypedArray themeArray = theme.obtainStyledAttributes(textAppearanceId, Styleables.attrsTheme);

        if (debuggable) {
            if (themeArray.getIndexCount() == 0) {
                themeArray.recycle();
                throw new IllegalArgumentException("Assigned style " + textAppearanceId + " cannot be loaded");
            }
            if (!themeArray.hasValue(Styleables.indexColor)) {
                themeArray.recycle();
                throw new IllegalArgumentException("Assigned style " + textAppearanceId +
                        " does not have a background color. Please make sure the style matches R.styleable.AlertAppearance");
            }
            if (!themeArray.hasValue(Styleables.indexTextStyle)) {
                themeArray.recycle();
                throw new IllegalArgumentException("Assigned style " + textAppearanceId +
                        " does not have a style for the font colors. Please make sure the style matches R.styleable.AlertAppearance");
            }
        }

        // Falls back to white when the style has no background colour.
        styleOut[StyleIndex.BACKGROUND_COLOR] = themeArray.getColor(Styleables.indexColor, Color.WHITE);
        textAppearanceId = themeArray.getResourceId(Styleables.indexTextStyle, -1);
        // Recycle the array before the variable is reused for the second lookup.
        themeArray.recycle();

        themeArray = theme.obtainStyledAttributes(textAppearanceId, Styleables.attrsTextColors);
        if (debuggable) {
            if (!themeArray.hasValue(Styleables.indexTextColorPrimary)) {
                throw new IllegalArgumentException("Cannot find the primary font color in style " + textAppearanceId);
            }
            if (!themeArray.hasValue(Styleables.indexTextColorSecondary)) {
                throw new IllegalArgumentException("Cannot find the secondary font color in style " + textAppearanceId);
            }
        }
        // A missing colour falls back to -1, which is opaque white.
        styleOut[StyleIndex.FONT_COLOR_PRIMARY] = themeArray.getColor(Styleables.indexTextColorPrimary, Color.WHITE);
        styleOut[StyleIndex.FONT_COLOR_SECONDARY] = themeArray.getColor(Styleables.indexTextColorSecondary, Color.WHITE);
        themeArray.recycle();
    }

    /**
     * Resizes the widths of the provided buttons so both can exist in view.
     *
     * @param expectedWidth the width given to the first button
     * @param buttonA       the button receiving the given width
     * @param buttonB       the button receiving the remaining width
     */
    private void resizeButtons(int expectedWidth, Button buttonA, Button buttonB) {
        // buttonA gets expectedWidth and buttonB gets the rest of this view's measured width. With
        // a width of 1000 and expectedWidth 300, buttonB gets 700.
        final ViewGroup.LayoutParams paramsA = buttonA.getLayoutParams();
        paramsA.width = expectedWidth;
        buttonA.setLayoutParams(paramsA);

        final int allocatedWidth = paramsA.width;
        final ViewGroup.LayoutParams paramsB = buttonB.getLayoutParams();
        paramsB.width = getMeasuredWidth() - allocatedWidth;
        buttonB.setLayoutParams(paramsB);
    }

    /**
     * Lays out the message and an optional single button beside it.
     *
     * @param context input context
     * @param alert   the object defining this alert
     * @param router  the router used in passing actions
     * @param styles  the colors to use in font
     */
    private void layoutSimple(Context context, CustomAlert alert, AlertRouter router, int[] styles) {
        LayoutHelper helper = new LayoutHelper(context);

        final TextAlert.TextParams params = alert.getParams();

        final CharSequence message;
        final Resources res = getResources();
        final int offset = res.getDimensionPixelSize(DimenIds.paddingHorizontal);
        messageView.setTextColor(styles[StyleIndex.FONT_COLOR_PRIMARY]);
        message = helper.resolveText(params.message, params.messageResId);
        messageView.setText(message);
        messageView.setPadding(offset, 0, offset, 0);
        messageContainer.addView(messageView);

        // The message starts at the start edge and is centred vertically. When a text button
        // exists, START_OF later stops the message at the button's start edge.
        LayoutParams messageParams = ((LayoutParams) generateDefaultLayoutParams());
        messageParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        messageParams.addRule(RelativeLayout.CENTER_VERTICAL);

        CustomAlert.ButtonConfig config = alert.getPrimaryButton();
        if (config.type == CustomAlert.ButtonConfig.ButtonType.TEXT) {
            final CharSequence text = helper.resolveText(config.text, config.resId);
            Button button = new Button(getContext());
            button.setId(View.generateViewId());
            button.setText(text);
            button.setTextColor(styles[StyleIndex.FONT_COLOR_SECONDARY]);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(0, 0, offset, 0);
            router.setNeutralButton(button, false);

            if (!TextUtils.isEmpty(config.contentDescription)) {
                button.setContentDescription(config.contentDescription);
            }

            LayoutParams buttonParams = (LayoutParams) generateDefaultLayoutParams();
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            addView(button, buttonParams);
            messageParams.addRule(RelativeLayout.START_OF, button.getId());
        }

        addView(messageContainer, messageParams);
    }

    /**
     * Lays out the message with a primary and a secondary button below it.
     *
     * @param context input context
     * @param alert   the object defining this alert
     * @param router  the router used in passing actions
     * @param styles  the colors to use in font
     */
    private void layoutWithButtons(final Context context, final CustomAlert alert, final AlertRouter router,
                                   final int[] styles) {
        buttons = new ButtonPair();
        final LayoutHelper helper = new LayoutHelper(context);
        final TextAlert.TextParams params = alert.getParams();

        final CharSequence message;
        final Resources res = getResources();
        final int offset = res.getDimensionPixelSize(DimenIds.paddingHorizontal);
        final int topOffset = res.getDimensionPixelSize(DimenIds.paddingTop);
        messageView.setTextColor(styles[StyleIndex.FONT_COLOR_PRIMARY]);
        message = helper.resolveText(params.message, params.messageResId);
        messageView.setText(message);
        messageView.setPadding(offset, topOffset, offset, 0);
        messageContainer.addView(messageView);

        // The message sits at the top, and both buttons are placed BELOW its container.
        LayoutParams messageParams = ((LayoutParams) generateDefaultLayoutParams());
        messageParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        messageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(messageContainer, messageParams);

        CustomAlert.ButtonConfig config = alert.getPrimaryButton();
        if (config.type == CustomAlert.ButtonConfig.ButtonType.TEXT) {
            final CharSequence text = helper.resolveText(config.text, config.resId);
            Button button = new Button(getContext());
            button.setId(View.generateViewId());
            button.setText(text);
            button.setTextColor(styles[StyleIndex.FONT_COLOR_SECONDARY]);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(offset, 0, offset, 0);
            // The positive button sits at the end edge with its text aligned to the end.
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            router.setPositiveButton(button);

            if (!TextUtils.isEmpty(config.contentDescription)) {
                button.setContentDescription(config.contentDescription);
            }

            LayoutParams buttonParams = (LayoutParams) generateDefaultLayoutParams();
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            buttonParams.addRule(RelativeLayout.BELOW, messageContainer.getId());
            addView(button, buttonParams);
            buttons.first = button;
        }

        config = alert.getSecondaryButton();
        if (config.type == CustomAlert.ButtonConfig.ButtonType.TEXT) {
            final CharSequence text = helper.resolveText(config.text, config.resId);
            Button button = new Button(getContext());
            button.setId(View.generateViewId());
            button.setText(text);
            button.setTextColor(styles[StyleIndex.FONT_COLOR_SECONDARY]);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setPadding(offset, 0, offset, 0);
            // The negative button sits at the start edge with its text aligned to the start.
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            router.setNegativeButton(button);

            if (!TextUtils.isEmpty(config.contentDescription)) {
                button.setContentDescription(config.contentDescription);
            }

            LayoutParams buttonParams = (LayoutParams) generateDefaultLayoutParams();
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            buttonParams.addRule(RelativeLayout.BELOW, messageContainer.getId());
            addView(button, buttonParams);
            buttons.second = button;
        }
    }

    /**
     * Creates a {@link Runnable} which will dismiss the alert when its timer expires.
     */
    private void scheduleDismiss() {
        // A non-positive duration keeps the alert until something else dismisses it.
        if (durationMillis <= 0) {
            return;
        }
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                listener.dismissAlert();
            }
        };

        // getHandler is only valid while attached, which is why this runs from onAttachedToWindow.
        getHandler().postDelayed(dismissRunnable, durationMillis);
    }

    /**
     * Removes the pending dismissal, if any.
     */
    private void cancelDismiss() {
        if (dismissRunnable == null) {
            return;
        }
        // Detaching cancels the timer so the router is not asked to dismiss a view that is already
        // gone.
        getHandler().removeCallbacks(dismissRunnable);
        dismissRunnable = null;
    }

    @Override
    public void onTransition(AlertTransitionListener.TransitionProgress progress) {
        // The first phase (0 to 1) scales to alpha 0 to 255; for example, 0.5 gives 127. The alpha
        // is replaced rather than multiplied, so repeated calls don't compound, and RGB is kept.
        backgroundColor = Color.argb((int)(progress.getFirstPhase() * 255), Color.red(backgroundColor),
                Color.green(backgroundColor), Color.blue(backgroundColor));
        setBackgroundColor(backgroundColor);

        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            // The second phase fades the children independently of the background.
            child.setAlpha(progress.getSecondPhase());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        announce();
        scheduleDismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelDismiss();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The node text is only the alert title. The message reaches accessibility through
        // onPopulateAccessibilityEvent.
        info.setText(getContext().getString(android.R.string.dialog_alert_title));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Measure once in order to get the line count.
        // If this is the first measure or the text changed, select the appropriate line count.
        final int lineCount = messageView.getLineCount();
        // A second measure happens only when the line count changes. lastLineCount is updated
        // after that re-measure.
        if (lineCount != lastLineCount) {
            final int expectedLineCount = 1;
            // More than one line selects the multi-line minimum height.
            final int resId = messageView.getLineCount() > expectedLineCount
                    ? DimenIds.minHeightMultiLine : DimenIds.minHeightSingleLine;
            final int minimumHeight = getResources().getDimensionPixelSize(resId);
            setMinimumHeight(minimumHeight);

            // Re-measure with the new height
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            lastLineCount = lineCount;
        }

        if (buttons == null) {
            return;
        }

        // Check the buttons to ensure we can display both with our current width
        final int widthA = buttons.first.getMeasuredWidth();
        final int widthB = buttons.second.getMeasuredWidth();
        final boolean aIsSingleWord = LayoutHelper.isSingleWord(buttons.first.getText());
        final boolean bIsSingleWord = LayoutHelper.isSingleWord(buttons.second.getText());

        // Nothing is done if the view has no width yet or both buttons already fit.
        if (getMeasuredWidth() <= 0 || (widthA + widthB) <= getMeasuredWidth()) {
            return;
        }

        final float fillPercentA = (float)widthA / getMeasuredWidth();
        final float fillPercentB = (float)widthB / getMeasuredWidth();
        float targetWeightA = 0.5f;
        // Unless both buttons need more than half the width, split it in proportion to their widths
        if (!(fillPercentA > targetWeightA && fillPercentB > targetWeightA)) {
            targetWeightA = (float)widthA / (widthA + widthB);
        }

        // Bound the weight to a reasonable range
        if (targetWeightA < 0.2f) {
            targetWeightA = 0.2f;
        } else if (targetWeightA > 0.8f) {
            targetWeightA = 0.8f;
        }

        // When exactly one button is a single word, that button keeps its measured width and the
        // other gets the remainder.
        if (aIsSingleWord ^ bIsSingleWord) {
            // one and only one of the buttons has a single word
            if (aIsSingleWord) {
                // keep the first button's width, the second gets the rest
                resizeButtons(widthA, buttons.first, buttons.second);
            } else {
                // keep the second button's width, the first gets the rest
                resizeButtons(widthB, buttons.second, buttons.first);
            }
        } else {
            // either both buttons have only a single word, or neither has
            // split the width by the target weight
            final ViewGroup.LayoutParams paramsA = buttons.first.getLayoutParams();
            // The casts truncate, so the two widths can total less than the view. With a width of
            // 1001 and a weight of 0.25, the widths are 250 and 750.
            paramsA.width = (int)(getMeasuredWidth() * targetWeightA);
            buttons.first.setLayoutParams(paramsA);
            final ViewGroup.LayoutParams paramsB = buttons.second.getLayoutParams();
            paramsB.width = (int)(getMeasuredWidth() * (1 - targetWeightA));
            buttons.second.setLayoutParams(paramsB);
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(final AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        final CharSequence text = messageView.getText();
        // An empty message adds nothing to the event.
        if (!TextUtils.isEmpty(text)) {
            event.getText().add(text);
        }
    }

    /**
     * Indices used to access colors from a style.
     */
    private static class StyleIndex {
        /**
         * These index the int[3] built in the constructor, so any new index needs a larger array.
         */
        static final int
                BACKGROUND_COLOR = 0,
                FONT_COLOR_PRIMARY = 1,
                FONT_COLOR_SECONDARY = 2;

        private StyleIndex() {
            // no instantiation
        }
    }

    /**
     * Container class used to handle limited layout options.
     */
    private static class ButtonPair {
        /**
         * Each field stays null until layoutWithButtons assigns it.
         */
        public Button first, second;
    }
}
