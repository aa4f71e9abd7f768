/*
 * Builds the on-screen view for one PredefinedAlert. The constructor first resolves colors and an
 * optional layout from a theme style, then inflates that layout into itself and paints a solid or
 * left-to-right gradient background. It then fills in the message and icon, adds zero, one or two
 * buttons to the inflated button row, and sends an accessibility announcement. The four-slot
 * localColors array is filled by applyTheme and read by every later step, so applyTheme must run
 * first. The AlertRouter is handed the container, icon and buttons as they are created. The view
 * also fades with transition progress and exposes a cancellable countdown.
 */
package com.garrobex.widget.alertview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The alert layout
 */
@SuppressLint("ViewConstructor") final class AlertLayout extends RelativeLayout implements
    AlertTransitionListener {
    /**
     * Set only for a DISMISS button whose timeout is positive and whose hasTimeout flag is true.
     * In every other case it stays null, and cancelCountdown then does nothing.
     */
    CountdownButton countdownButton = null;

    /**
     * createMessage reads this field to register the icon, so it must be assigned before
     * createMessage runs.
     */
    private final AlertRouter callbacks;
    /**
     * Read again by onPopulateAccessibilityEvent to add the message to later accessibility events.
     */
    private final TextView messageView;

    /**
     * For each non-custom AlertStyle, layouts holds a theme style resource at that style's
     * ordinal. An ordinal past the end of the array throws inside applyTheme.
     */
    AlertLayout(Context context, PredefinedAlert alert, AlertRouter callbacks, int[] layouts) {
        super(context);

        // Colors: [0] background start, [1] main text, [2] secondary text, [3] background end
        int[] localColors = {0, 0, 0, 0};

        // Despite its name, textStyle holds the layout resource id that applyTheme returns. It is
        // 0 when no theme style is read or the style names no layout.
        int textStyle = applyTheme(alert.getColors(), layouts, localColors);
        // Only a positive id is taken as a theme layout. A value of 0 falls back to the default
        // alert layout.
        int layoutId = textStyle > 0 ? textStyle : LayoutIds.alertLayout;
        // Passing this as the root attaches the inflated children to this view. The later
        // findViewById calls for the message, icon and button row depend on that.
        LayoutInflater.from(context).inflate(layoutId, this);

        this.callbacks = callbacks;
        // Registered before createMessage and addButtons, which hand the icon and buttons to the
        // same router.
        callbacks.setContainer(this);

        // Initialize background
        if (localColors[0] == localColors[3]) {
            setBackgroundColor(localColors[0]);
        } else {
            int[] colors = {localColors[0], localColors[3]};
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            setBackground(drawable);
        }

        // Create icon and text
        LayoutHelper helper = new LayoutHelper(context);
        // Throws IllegalArgumentException when the alert resolves no message text, so construction
        // fails before any button is added.
        messageView = createMessage(helper, alert, localColors);

        // Add the buttons
        addButtons(helper, alert.getButtonSpecs(), localColors, callbacks);

        // Announce the alert for accessibility
        AccessibilityManager accessibilityManager =
            (AccessibilityManager)getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // getSystemService may return null, hence the check. No announcement is sent when
        // accessibility is off.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(
                AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // The spoken text is the framework's alert title string followed directly by the
            // message, with no separator between them.
            event.getText().add(context.getString(android.R.string.dialog_alert_title) +
                (messageView != null ? messageView.getText() : null));
            event.setSource(this);
            event.setClassName(AlertLayout.class.getName());
            event.setPackageName(getContext().getPackageName());
            accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    /**
     * NONE returns before the button row is looked up. SINGLE and DUAL each add their buttons and
     * return. Any other mode reaches the UnsupportedOperationException at the end.
     */
    private void addButtons(LayoutHelper helper, PredefinedAlert.Buttons buttons, int[] colors, AlertRouter callbacks) {
        if (buttons.mode == PredefinedAlert.Buttons.ButtonMode.NONE) {
            return;
        }

        final LinearLayout layout = findViewById(ViewIds.buttonLayout);

        if (buttons.mode == PredefinedAlert.Buttons.ButtonMode.SINGLE) {
            // Create button
            PredefinedAlert.ButtonSpec spec = buttons.single.getButton();
            // The second argument tells the router whether this single button is of the dismiss
            // kind.
            final View button = createButton(helper, spec, colors[1]);
            // Initialize callbacks
            callbacks.setNeutralButton(button, spec.type == PredefinedAlert.ButtonSpec.ButtonType.DISMISS);
            // Add the button to the layout
            layout.addView(button);
            return;
        }

        if (buttons.mode == PredefinedAlert.Buttons.ButtonMode.DUAL) {
            // First button
            PredefinedAlert.ButtonSpec spec = buttons.dual.getFirstButton();
            final View button1 = createButton(helper, spec, colors[1]);
            // createButton returns null for a NONE spec, so either dual slot can stay empty. The
            // first button is dimmed to 80% opacity and registered as negative; the second is
            // registered as positive.
            if (button1 != null) {
                button1.setAlpha(0.8f);
                // Initialize callbacks
                callbacks.setNegativeButton(button1);
                // Add the button to the layout
                layout.addView(button1);
            }

            // Second button
            spec = buttons.dual.getSecondButton();
            final View button2 = createButton(helper, spec, colors[1]);
            if (button2 != null) {
                // Initialize callbacks
                callbacks.setPositiveButton(button2);
                // Add the button to the layout
                layout.addView(button2);
            }
            return;
        }

        throw new UnsupportedOperationException("Unsupported ButtonLayout: " + buttons.mode.name());
    }

    /**
     * Resolves the message from literal text or a resource id through LayoutHelper and colors it
     * with the main text color in slot 1. The icon is set, tinted the same color and passed to the
     * router only when a drawable resolves; otherwise the icon view stays as inflated.
     */
    private TextView createMessage(LayoutHelper helper, PredefinedAlert alert, int[] colors) {
        // Text message
        TextAlert.TextParams params = alert.getParams();
        CharSequence message = helper.resolveText(params.message, params.messageResId);
        if (message == null) {
            throw new IllegalArgumentException("No text in the alert");
        }
        TextView messageView = findViewById(ViewIds.messageTextView);
        messageView.setText(message);
        messageView.setTextColor(colors[1]);

        // Icon
        PredefinedAlert.Icon icon = alert.getIcon();
        Drawable drawable = helper.resolveDrawable(icon.drawable, icon.resId);
        if (drawable != null) {
            ImageView imageView = findViewById(ViewIds.iconView);
            imageView.setImageDrawable(drawable);
            imageView.setImageTintList(ColorStateList.valueOf(colors[1]));
            callbacks.setIcon(imageView);
        }

        return messageView;
    }

    /**
     * Builds one button view from a spec and returns null for NONE. The text color becomes the
     * text color for TEXT buttons and a color filter on the close icon for DISMISS buttons;
     * DRAWABLE buttons are styled by LayoutHelper instead.
     */
    private View createButton(LayoutHelper helper, PredefinedAlert.ButtonSpec spec, int textColor) {
        View button;
        switch (spec.type) {
            case NONE:
                button = null;
                break;
            case TEXT: {
                CharSequence text = helper.resolveText(spec.text, spec.textResId);
                button = new Button(getContext());
                Button realButton = (Button)button;
                realButton.setText(text);
                // Style button
                realButton.setTextColor(textColor);
                // Color 0 is fully transparent, so only the text shows against the alert
                // background. For the description, an explicit label wins; otherwise non-empty
                // text is used, and an empty text leaves none.
                realButton.setBackgroundColor(0);
                // Set content description
                if (spec.label != null && !spec.label.isEmpty()) {
                    // Use explicit description
                    button.setContentDescription(spec.label);
                } else if (text != null && text.length() > 0) {
                    // Use the button text as a description
                    button.setContentDescription(text);
                }
            }
            break;
            case DRAWABLE: {
                // The resource id passed here is spec.textResId, the same field the TEXT case uses
                // for its text.
                Drawable drawable = helper.resolveDrawable(spec.drawable, spec.textResId);
                button = new ImageButton(getContext());
                ((ImageButton)button).setImageDrawable(drawable);
                helper.styleIconButton((ImageButton)button);
                // Without a label, this button gets no content description.
                if (spec.label != null && !spec.label.isEmpty()) {
                    // Use explicit description
                    button.setContentDescription(spec.label);
                }
            }
            break;
            case DISMISS: {
                Drawable drawable = getContext().getResources().getDrawable(DrawableIds.dismissIcon);
                // A positive timeout selects a CountdownButton. Only when hasTimeout is also set
                // is it kept in the field, so that cancelCountdown can stop it.
                if (spec.timeout > 0) {
                    // Add countdown button
                    CountdownButton countdownButton = new CountdownButton(getContext(), textColor, spec.timeout, spec.hasTimeout);
                    button = countdownButton;
                    if (spec.hasTimeout) {
                        this.countdownButton = countdownButton;
                    }
                    // setPadding takes raw pixels, so this padding does not scale with screen
                    // density.
                    button.setPadding(12, 12, 12, 12);
                } else {
                    // Add simple button
                    button = new ImageButton(getContext());
                }
                ImageButton imageButton = (ImageButton)button;
                imageButton.setImageDrawable(drawable);
                // Background color 0 is transparent, and the color filter below tints the close
                // icon with the text color.
                button.setBackgroundColor(0);
                imageButton.setColorFilter(textColor);
                if (spec.label != null && !spec.label.isEmpty()) {
                    // Use explicit description
                    button.setContentDescription(spec.label);
                } else {
                    // Without a label, the description falls back to the framework's OK string.
                    button.setContentDescription(getContext().getString(android.R.string.ok));
                }
            }
            break;
            default:
                throw new UnsupportedOperationException("Unsupported button type: " + spec.type.name());
        }

        return button;
    }

    /**
     * Returns the layout id from the chosen theme style, or 0, and writes colors into localColors.
     * Example: CUSTOM with attrId 0, colorPrimary P, colorSecondary S and BRIGHT gives slot 0 = P
     * and slot 3 = S. The text colors are then read from brightTheme, and the method returns 0, so
     * the default layout is inflated.
     */
    private int applyTheme(PredefinedAlert.Colors colors, int[] layouts, int[] localColors) {
        int layout = 0;
        int theme;
        int textTheme = 0;
        if (colors.scheme == AlertStyle.CUSTOM) {
            theme = colors.attrId;
            // With attrId 0 the colors come straight from the alert. A nonzero attrId is read
            // below as a theme style, the same way as the predefined schemes.
            if (theme == 0) {
                localColors[0] = colors.colorPrimary;
                localColors[3] = colors.colorSecondary;
                if (colors.theme == PredefinedAlert.ButtonTheme.BRIGHT) {
                    textTheme = AlertStyles.brightTheme;
                } else if (colors.theme == PredefinedAlert.ButtonTheme.DARK) {
                    textTheme = AlertStyles.darkTheme;
                } else {
                    throw new UnsupportedOperationException("Only dark or bright font colors allowed");
                }
            }
        } else {
            // Non-custom schemes pick their style from layouts by enum ordinal, so that array's
            // order must match AlertStyle's declaration order.
            theme = layouts[colors.scheme.ordinal()];
        }
        if (theme != 0) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(theme, Styleables.attrsTheme);
            int defaultColor = Color.WHITE;
            // The background start defaults to white. The end defaults to the start, which gives a
            // solid fill when only one color is set.
            localColors[0] = a.getColor(Styleables.indexColor, defaultColor);
            localColors[3] = a.getColor(Styleables.indexBackgroundColor, localColors[0]);
            // When the style omits them, the text style defaults to -1 and the layout to 0.
            textTheme = a.getResourceId(Styleables.indexTextStyle, -1);
            layout = a.getResourceId(Styleables.indexLayout, 0);
            a.recycle();
        }
        if (textTheme != 0) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(textTheme, Styleables.attrsTextColors);
            // The text style overrides slots 1 and 2, each defaulting to white.
            localColors[1] = a.getColor(Styleables.indexTextColorPrimary, Color.WHITE);
            localColors[2] = a.getColor(Styleables.indexTextColorSecondary, Color.WHITE);
            a.recycle();
        }
        return layout;
    }

    @Override public void onTransition(AlertTransitionListener.TransitionProgress progress) {
        // Opacity follows the first phase of the transition progress.
        setAlpha(progress.getFirstPhase());
    }

    /**
     * Does nothing when no timed countdown button was created.
     */
    public void cancelCountdown() {
        if (countdownButton != null) {
            countdownButton.cancel();
        }
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo nodeInfo) {
        super.onInitializeAccessibilityNodeInfo(nodeInfo);
        // The node text is only the generic alert title. The message reaches accessibility through
        // onPopulateAccessibilityEvent.
        nodeInfo.setText(getContext().getString(android.R.string.dialog_alert_title));
    }

    @Override public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);

        CharSequence dialogText = messageView.getText();
        // A null or empty message adds nothing to the event.
        if (!TextUtils.isEmpty(dialogText)) {
            event.getText().add(dialogText);
        }
    }
}
