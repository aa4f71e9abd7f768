package com.garrobex.widget.alertview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

/**
 * A predefined alert: an alert that displays a fixed set of information pieces (colors, icon, text and buttons)
 * and can be sent between components as a Parcelable.
 * <p>
 *      To create a usable predefined alert, you can make use of its Builder or fill the fields directly.
 * </p>
 */
public final class PredefinedAlert extends TextAlert {

    /**
     * Travels through the parcel by ordinal, so the constants must keep their order.
     */
    public enum ButtonTheme {
        NONE,
        DARK,
        BRIGHT
    }

    /**
     * A builder class that minimizes the amount of effort that is needed to create a basic predefined alert.
     * <p>
     *     The builder also supports creating an alert with a single timed button, see {@link TimedBuilder}.
     * </p>
     */
    public static class Builder {
        /**
         * build() returns this same instance, so later calls on the builder still change the built
         * alert.
         */
        final PredefinedAlert alert;

        /**
         * Creates a builder for a new predefined alert.
         */
        public Builder() {
            alert = new PredefinedAlert();
        }

        /**
         * Returns the configured alert that will be used to represent the data passed to the object.
         * @return  the configured alert
         */
        public PredefinedAlert build() {
            return alert;
        }

        /**
         * Sets the alert's color scheme. See {@link PredefinedAlert#setColorScheme} for more details.
         *
         * @param snackBarStyle Value indicating how the alert should be colored
         * @return the Builder object itself, so that multiple setters can be called in the same line of code
         */
        public Builder setColorScheme(final AlertStyle snackBarStyle) {

            alert.setColorScheme(snackBarStyle);
            return this;
        }

        /**
         * Sets an icon to be set for the alert view.
         * @param iconResId an Android resource id in integer form referencing a drawable resource
         * @return the Builder object itself, so that multiple setters can be called in the same line of code
         */
        public Builder setIcon(final int iconResId) {
            alert.setIconResId(iconResId);
            return this;
        }

        /**
         * Sets the main text message to be set for the alert view and makes the alert dismissable.
         * @param text a CharSequence containing the text value to be set
         * @return the Builder object itself, so that multiple setters can be called in the same line of code
         */
        public Builder setText(final CharSequence text) {
            alert.setMessage(text);
            // Setting text also makes the alert dismissable.
            alert.setDismissable(true);
            return this;
        }

        /**
         * Adds a listener to the alert.
         * @param listener the listener to be added
         * @return the Builder object itself, so that multiple setters can be called in the same line of code
         */
        public Builder addListener(final AlertListener listener) {
            alert.addListener(listener);
            return this;
        }

        /**
         * Returns a builder for the alert's single button (the alert is switched to a single button if it does not
         * have one yet).
         *
         * @return a builder configured to work on the single button
         */
        public TimedBuilder toTimed() {
            // getSingleButton replaces dual buttons with a fresh single button of type NONE. An
            // existing single button is kept as is.
            return (new TimedBuilder(alert));
        }

        /**
         * Sets the alert to have a single dismiss button with no timeout.
         * See {@link PredefinedAlert.ButtonSpec#setDismissTimeout(long)} for more details.
         * @return a Builder object configured to work as a button builder (allowing its configuration).
         */
        public TimedBuilder dismissible() {
            // Each call switches to a single button first. The returned TimedBuilder works on that
            // button.
            final TimedBuilder builder = toTimed();
            return builder.dismissible();
        }

        /**
         * Sets the alert to have a single dismiss button with the given timeout.
         * See {@link PredefinedAlert.ButtonSpec#setDismissTimeout(long)} for more details.
         * @param timeout a non-negative long representing the button's timeout
         * @return a Builder object configured to work as a button builder (allowing its configuration).
         */
        public TimedBuilder setDuration(final long timeout) {
            final TimedBuilder builder = toTimed();
            return builder.setDuration(timeout);
        }

        /**
         * Lets TimedBuilder share the same alert instead of creating a new one.
         */
        Builder(final PredefinedAlert alert) {
            this.alert = alert;
        }
    }

    /**
     * Extension of the base Builder class that configures the alert's single button as a
     * {@link com.garrobex.widget.alertview.PredefinedAlert.ButtonSpec.ButtonType#DISMISS} button.
     */
    public static class TimedBuilder extends Builder {
        private final ButtonSpec button;

        TimedBuilder(final PredefinedAlert alert) {
            super(alert);
            // Captured once; every later call on this builder changes this same ButtonSpec.
            button = alert.getSingleButton().getButton();
        }

        /**
         * Sets the button to a dismiss button with a timeout of 0.
         *
         * @return A button builder (allows to continue the configuration)
         */
        @Override
        public TimedBuilder dismissible() {
            // Zero is a valid timeout. It still makes the button a DISMISS button with hasTimeout
            // set.
            button.setDismissTimeout(0);
            return this;
        }

        /**
         * Sets the button to a dismiss button with the given timeout.
         * @param timeout the button's timeout
         * @return a button builder (allows to continue the configuration)
         */
        @Override
        public TimedBuilder setDuration(final long timeout) {
            button.setDismissTimeout(timeout);
            return this;
        }

        /**
         * Sets the button's label.
         * @param label the label
         * @return a button builder (allows to continue the configuration)
         */
        public TimedBuilder setLabel(final String label) {
            button.setLabel(label);
            return this;
        }
    }

    /**
     * The icon of a predefined alert, given as a drawable or as a resource id.
     */
    static class Icon {
        /**
         * A drawable representing the alert's icon if present
         */
        Drawable drawable;

        /**
         * Integer representing the drawable's resID (if any was provided).
         */
        int resId = 0;

        /**
         * writeToParcel calls isEmpty() on this, so it must not be null when parcelling.
         */
        String contentDescription = "";

        /**
         * Fields that are null on this side are not compared; resId always is.
         */
        @Override
        public boolean equals(final Object other) {

            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof Icon)) {
                return false;
            }

            final Icon other1 = (Icon) other;

            boolean result = true;
            if (drawable != null) {
                result = result && drawable.equals(other1.drawable);
            }
            if (contentDescription != null) {
                result = result && contentDescription.equals(other1.contentDescription);
            }
            result = result && (resId == other1.resId);
            return result;
        }
    }

    /**
     * Class that represents all configured colors for a predefined alert: the color scheme, its attribute id,
     * the button theme and two ARGB color values.
     */
    static class Colors {
        /**
         * The AlertStyle value set for the alert.
         */
        AlertStyle scheme = AlertStyle.DEFAULT;

        /**
         * The attribute id that belongs to {@link #scheme}.
         */
        int attrId = 0;

        /**
         * ButtonTheme value set for the alert
         */
        ButtonTheme theme = ButtonTheme.NONE;

        /**
         * An android ARGB integer value representing the primary color.
         */
        int colorPrimary;

        /**
         * An android ARGB integer value representing the secondary color.
         */
        int colorSecondary;

        /**
         * All five fields must match, attrId included.
         */
        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof Colors)) {
                return false;
            }

            final Colors other1 = (Colors) other;
            return scheme == other1.scheme &&
                attrId == other1.attrId &&
                theme == other1.theme &&
                colorPrimary == other1.colorPrimary &&
                colorSecondary == other1.colorSecondary;
        }
    }

    public static abstract class ButtonsBase {
        ButtonsBase() {
        }
    }

    public static final class SingleButton extends ButtonsBase {
        final ButtonSpec button = new ButtonSpec();

        public ButtonSpec getButton() {
            return button;
        }

        /**
         * A fresh SingleButton has type NONE, so a type setter must run before create() or this
         * throws.
         */
        void validateType() {
            if (button.type == ButtonSpec.ButtonType.NONE) {
                throw new UnsupportedOperationException(
                    "Button spec type NONE is not supported in the single button case");
            }
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof SingleButton)) {
                return false;
            }

            final SingleButton other1 = (SingleButton) other;
            return button.equals(other1.button);
        }
    }

    public static final class DualButtons extends ButtonsBase {
        final ButtonSpec secondButton = new ButtonSpec();
        final ButtonSpec firstButton = new ButtonSpec();

        public ButtonSpec getFirstButton() {
            return firstButton;
        }

        public ButtonSpec getSecondButton() {
            return secondButton;
        }

        /**
         * Both buttons must share one type, and that type cannot be NONE. Mixed types fail even
         * when neither is NONE.
         */
        void validateType() {
            if (firstButton.type != secondButton.type) {
                throw new UnsupportedOperationException("Buttons must have the same type");
            }
            if (firstButton.type == ButtonSpec.ButtonType.NONE) {
                throw new UnsupportedOperationException("Buttons can't have type NONE");
            }
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof DualButtons)) {
                return false;
            }

            final DualButtons other1 = (DualButtons) other;
            return firstButton.equals(other1.firstButton) &&
                secondButton.equals(other1.secondButton);
        }
    }

    public static final class ButtonSpec {
        String label = "";

        CharSequence text;
        Drawable drawable;
        int textResId;

        ButtonType type = ButtonType.NONE;

        // Dismiss button timeout (only used when type is dismiss)
        long timeout;

        /**
         * Set together with timeout, so a timeout of 0 can be told apart from one never set.
         */
        boolean hasTimeout;

        ButtonSpec() {
        }

        enum ButtonType {
            NONE,
            TEXT,
            DRAWABLE,
            DISMISS
        }

        public void setLabel(final String label) {
            this.label = label;
        }

        void setDismissTimeout(final long timeout) {
            // Zero is allowed; dismissible relies on it.
            if (timeout < 0) {
                throw new IllegalArgumentException("Timeout cannot be negative");
            }
            // Calling this on a TEXT or DRAWABLE button turns it into a DISMISS button.
            type = ButtonType.DISMISS;
            this.timeout = timeout;
            this.hasTimeout = true;
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof ButtonSpec)) {
                return false;
            }

            boolean result = true;
            final ButtonSpec other1 = (ButtonSpec) other;

            // Verify text matches
            if (text != null) {
                // Assigns rather than ANDs because result is still true here.
                result = text.equals(other1.text);
            }

            if (label != null) {
                result = result && label.equals(other1.label);
            }

            if (drawable != null) {
                result = result && drawable.equals(other1.drawable);
            }

            result = result && type == other1.type &&
                textResId == other1.textResId &&
                timeout == other1.timeout &&
                hasTimeout == other1.hasTimeout;

            return result;
        }
    }

    /**
     * Creates an empty predefined alert. The Builder class offers a simpler way to configure one.
     */
    public PredefinedAlert() {
    }

    //##########################################################################################
    // Parcelable implementation
    //##########################################################################################

    public static final Parcelable.Creator<PredefinedAlert> CREATOR = new Parcelable.ClassLoaderCreator<PredefinedAlert>() {

        @Override
        public PredefinedAlert createFromParcel(final Parcel in) {
            return new PredefinedAlert(in);
        }

        @Override
        public PredefinedAlert createFromParcel(final Parcel in, final ClassLoader loader) {
            return createFromParcel(in);
        }

        @Override
        public PredefinedAlert[] newArray(final int size) {
            return new PredefinedAlert[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. A change on one side must be
     * mirrored on the other, or every later field is misread.
     */
    private PredefinedAlert(final Parcel in) {
        this();
        // Enums travel as ordinals. An ordinal outside the current enum throws
        // ArrayIndexOutOfBoundsException, and reordering constants maps old values onto different
        // ones.
        colors.scheme = AlertStyle.values()[in.readInt()];
        colors.attrId = in.readInt();

        colors.theme = ButtonTheme.values()[in.readInt()];
        colors.colorPrimary = in.readInt();
        colors.colorSecondary = in.readInt();

        // The icon's image is transferred as a bitmap, if such was set
        if (in.readInt() == 1) {
            // Uses this class's loader, not the one passed to the creator.
            final Bitmap iconBitmap = in.readParcelable(PredefinedAlert.class.getClassLoader());
            icon.drawable = new BitmapDrawable(iconBitmap);
        }
        icon.resId = in.readInt();
        // A 0 flag leaves the default contentDescription in place.
        if (in.readInt() == 1) {
            icon.contentDescription = in.readString();
        }

        // Read the rest of parameters
        if (in.readInt() == 1) {
            // Empty text is written as absent, so it comes back as null.
            params.message = in.readString();
        }
        params.messageResId = in.readInt();
        // Written as one byte, not an int; the read must use the same width.
        params.dismissable = in.readByte() != 0;

        // Read the buttons section
        buttons.mode = Buttons.ButtonMode.values()[in.readInt()];
        // In NONE mode nothing follows, and the single and dual holders stay null.
        if (buttons.mode == Buttons.ButtonMode.SINGLE) {
            buttons.single = new SingleButton();
            readButton(in, buttons.single.button);
        } else if (buttons.mode == Buttons.ButtonMode.DUAL) {
            buttons.dual = new DualButtons();
            readButton(in, buttons.dual.firstButton);
            readButton(in, buttons.dual.secondButton);
        }
    }

    /**
     * Mirror of writeButton. Field order and the 1/0 flag words must stay in step with it.
     */
    private void readButton(final Parcel in, final ButtonSpec spec) {
        spec.type = ButtonSpec.ButtonType.values()[in.readInt()];
        if (in.readInt() == 1) {
            // Without the flag the label keeps its default instead of becoming null.
            spec.label = in.readString();
        }
        // The button's image is transferred as a bitmap, if such was set
        if (in.readInt() == 1) {
            final Bitmap buttonBitmap = in.readParcelable(PredefinedAlert.class.getClassLoader());
            spec.drawable = new BitmapDrawable(buttonBitmap);
        }
        if (in.readInt() == 1) {
            spec.text = in.readString();
        }
        spec.textResId = in.readInt();
        spec.timeout = in.readLong();
        spec.hasTimeout = in.readInt() == 1;
    }

    /**
     * Checks params, then the button types; either throws on an invalid setup.
     */
    private void validateButtons() {
        params.validate();
        buttons.validate();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written in order: colors, icon, params, buttons
        dest.writeInt(colors.scheme.ordinal());
        dest.writeInt(colors.attrId);

        dest.writeInt(colors.theme.ordinal());
        dest.writeInt(colors.colorPrimary);
        dest.writeInt(colors.colorSecondary);

        // The icon's image is transferred as a bitmap, if such was set
        if (icon.drawable != null) {
            dest.writeInt(1);
            // Only a BitmapDrawable icon can be parcelled. Any other Drawable fails this cast with
            // ClassCastException.
            dest.writeParcelable(((BitmapDrawable) icon.drawable).getBitmap(), flags);
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(icon.resId);
        // An empty description is sent as absent, and the reader then keeps its default.
        if (!icon.contentDescription.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(icon.contentDescription);
        } else {
            dest.writeInt(0);
        }

        // Write the rest of parameters
        if (params.message != null && !params.message.toString().isEmpty()) {
            dest.writeInt(1);
            // Only the plain text is sent; any spans are lost through toString().
            dest.writeString(params.message.toString());
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(params.messageResId);
        // One byte, matched by readByte in the parcel constructor.
        dest.writeByte((byte) (params.dismissable ? 1 : 0));

        // Write the buttons section
        dest.writeInt(buttons.mode.ordinal());

        // The mode ordinal written above tells the reader how many button records follow: none,
        // one or two.
        if (buttons.mode == Buttons.ButtonMode.SINGLE) {
            writeButton(dest, flags, buttons.single.button);
        } else if (buttons.mode == Buttons.ButtonMode.DUAL) {
            writeButton(dest, flags, buttons.dual.firstButton);
            writeButton(dest, flags, buttons.dual.secondButton);
        }
    }

    private void writeButton(final Parcel dest, final int flags, final ButtonSpec spec) {
        dest.writeInt(spec.type.ordinal());
        if (!spec.label.isEmpty()) {
            dest.writeInt(1);
            dest.writeString(spec.label);
        } else {
            dest.writeInt(0);
        }
        if (spec.drawable != null) {
            dest.writeInt(1);
            // Same BitmapDrawable requirement as for the icon.
            dest.writeParcelable(((BitmapDrawable) spec.drawable).getBitmap(), flags);
        } else {
            dest.writeInt(0);
        }
        if (spec.text != null && !spec.text.toString().isEmpty()) {
            dest.writeInt(1);
            // Spans are lost here as well.
            dest.writeString(spec.text.toString());
        } else {
            dest.writeInt(0);
        }
        dest.writeInt(spec.textResId);
        dest.writeLong(spec.timeout);
        dest.writeInt(spec.hasTimeout ? 1 : 0);
    }

    /*
     * Methods overriden by this class to support base functionality
     */

    @Override
    protected View createView(final Context context, final ViewGroup root) {
        // This alert builds its view in create(); this path is not supported.
        throw new UnsupportedOperationException("This method should never have been called");
    }

    @Override
    protected View create(final Context context, final ViewGroup root, final AlertRouter alertRouter, final int[]
        attrs) {
        // Throws before markRealized, so an invalid alert is never marked realized.
        validateButtons();

        markRealized();

        final boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (debuggable) {
            validateButtons();
        }

        // Kept so getTransition can return the same layout.
        currentView = new AlertLayout(context, this, alertRouter, attrs);
        return currentView;
    }

    @Override
    protected AlertTransitionListener getTransition() {
        // Null until create() has run.
        return currentView;
    }

    /**
     * The view created for this alert in {@link #create}.
     */
    private AlertLayout currentView;

    //##########################################################################################
    // Equality tests
    //##########################################################################################

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof PredefinedAlert)) {
            return false;
        }

        boolean result = true;
        final PredefinedAlert other1 = (PredefinedAlert) other;

        // Only these four parts take part in equality.
        result = result && buttons.equals(other1.buttons) &&
            params.equals(other1.params) &&
            icon.equals(other1.icon) &&
            colors.equals(other1.colors);

        return result;
    }

    static class Buttons {
        enum ButtonMode {
            NONE,
            SINGLE,
            DUAL
        }

        ButtonMode mode = ButtonMode.NONE;
        SingleButton single;
        DualButtons dual;

        void validate() {
            if (mode == ButtonMode.SINGLE) {
                single.validateType();
            } else if (mode == ButtonMode.DUAL) {
                dual.validateType();
            }
        }

        @Override
        public boolean equals(final Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }
            if (!(other instanceof Buttons)) {
                return false;
            }

            boolean result = true;
            final Buttons obj = (Buttons) other;
            // single and dual are compared only when set on this side; mode is always compared.
            if (single != null) {
                result = single.equals(obj.single);
            }
            if (dual != null) {
                result = result && dual.equals(obj.dual);
            }
            return result && mode == obj.mode;
        }
    }

    public SingleButton getSingleButton() {
        ensureCreated();
        // Switching to single drops any dual buttons. An existing single button is returned
        // unchanged.
        if (buttons.mode != Buttons.ButtonMode.SINGLE) {
            buttons.single = new SingleButton();
            buttons.dual = null;
            buttons.mode = Buttons.ButtonMode.SINGLE;
        }
        return buttons.single;
    }

    Buttons getButtonSpecs() {
        return buttons;
    }

    Icon getIcon() {
        return icon;
    }

    Colors getColors() {
        return colors;
    }

    final Colors colors = new Colors();
    final Icon icon = new Icon();

    final Buttons buttons = new Buttons();

    /**
     * Sets the color scheme of the alert. CUSTOM is not accepted here.
     *
     * @param colorSchemeEnum the color scheme of the alert
     */
    public void setColorScheme(final AlertStyle colorSchemeEnum) {
        ensureCreated();
        // CUSTOM has its own setter; this one takes only the predefined schemes.
        if (colorSchemeEnum == AlertStyle.CUSTOM) {
            throw new IllegalArgumentException("For custom colors, use the setColors method");
        }
        colors.scheme = colorSchemeEnum;
        // attrId is kept in step with scheme, since both are parcelled and compared.
        colors.attrId = colorSchemeEnum.getAttrId();
    }

    /**
     * Sets the resource id representing a drawable that should be used as the icon for the alert being configured.
     * Any previously configured icon drawable is removed.
     * @param iconResId  integer representing an android resource id to be shown to the user as the alert's icon
     */
    public void setIconResId(final int iconResId) {
        ensureCreated();
        requireResId(iconResId);
        // Clearing the drawable lets the resource id take effect. writeToParcel then sends no
        // bitmap.
        icon.drawable = null;
        icon.resId = iconResId;
    }
}
