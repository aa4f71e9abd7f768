/*
 * Describes an alert with a primary text button, an optional secondary one and a duration, filled
 * in through setters or the Builder. Each setter calls ensureCreated before changing any state.
 * create validates the inherited params, marks the alert realized and returns an AppHost built
 * from it; createView yields nothing. Equality covers only the buttons and the duration.
 */
package com.garrobex.widget.alertview;

import android.content.Context;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

public final class CustomAlert extends TextAlert {
    /**
     * Null until setSecondaryText runs; hasSecondButton and equals both test for that.
     */
    private ButtonConfig secondButton;
    /**
     * Always present. Its type stays NONE until setPrimaryText gives it text.
     */
    private final ButtonConfig firstButton = new ButtonConfig();
    private long duration = 0L;

    private void prepare() {
        params.validate();
    }

    boolean hasSecondButton() {
        return secondButton != null;
    }

    public void setPrimaryText(CharSequence text) {
        ensureCreated();
        firstButton.setText(text);
    }

    @SuppressWarnings("WeakerAccess")
    public void setDuration(long duration) {
        ensureCreated();
        // Zero is accepted and is also the default.
        if (duration < 0) {
            throw new IllegalArgumentException("Duration cannot be negative");
        }
        this.duration = duration;
    }

    @SuppressWarnings("WeakerAccess")
    public void setSecondaryText(CharSequence text) {
        ensureCreated();
        // Created on first use. Later calls overwrite the text of the same config.
        if (secondButton == null) {
            secondButton = new ButtonConfig();
        }
        secondButton.setText(text);
    }

    @Override
    View create(Context context, ViewGroup container, AlertRouter callbacks, int[] layouts) {
        // If validation throws, markRealized is not reached and no view is built. The container
        // argument is not passed on to AppHost.
        prepare();
        markRealized();
        return new AppHost(context, this, callbacks, layouts);
    }

    @Override
    protected View createView(Context context, ViewGroup container) {
        // The view is built in create()
        return null;
    }

    /**
     * Message, listeners and other inherited state are not compared. Two alerts with equal buttons
     * and the same duration are therefore equal even when their titles differ.
     */
    @Override
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }
        if (!(that instanceof CustomAlert)) {
            return false;
        }
        CustomAlert other = (CustomAlert)that;
        return firstButton.equals(other.firstButton) &&
            (secondButton == null ? other.secondButton == null : secondButton.equals(other.secondButton)) &&
            duration == other.duration;
    }

    ButtonConfig getPrimaryButton() {
        return firstButton;
    }

    long getDuration() {
        return duration;
    }

    ButtonConfig getSecondaryButton() {
        return secondButton;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    //endregion Parcelable

    public static class Builder {
        /**
         * build returns this same instance every time without copying. Calls made on the builder
         * after build still change the built alert.
         */
        private final CustomAlert alert = new CustomAlert();

        public CustomAlert build() {
            return alert;
        }

        public Builder primaryText(CharSequence text) {
            alert.setPrimaryText(text);
            return this;
        }

        public Builder duration(long duration) {
            alert.setDuration(duration);
            return this;
        }

        public Builder listener(AlertListener listener) {
            alert.addListener(listener);
            return this;
        }

        /**
         * Sets the alert's message text.
         */
        public Builder title(CharSequence message) {
            alert.setMessage(message);
            return this;
        }

        public Builder secondaryText(CharSequence text) {
            alert.setSecondaryText(text);
            return this;
        }
    }

    static final class ButtonConfig {
        enum ButtonType {
            NONE,
            TEXT
        }

        CharSequence text;
        int resId;
        CharSequence contentDescription;
        ButtonType type = ButtonType.NONE;

        /**
         * Resets resId to 0, so the literal text is what identifies the button.
         */
        public void setText(CharSequence text) {
            TextAlert.requireText(text);
            if (null == text || text.length() == 0)
                throw new IllegalArgumentException("Cannot set an empty text for the button");

            this.type = ButtonType.TEXT;
            this.text = text;
            resId = 0;
        }

        /**
         * Text and contentDescription are compared only when they are set on this side. Type and
         * resId are always compared.
         */
        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }
            if (that == this) {
                return true;
            }
            if (!(that instanceof ButtonConfig)) {
                return false;
            }
            ButtonConfig other = (ButtonConfig)that;
            boolean res = true;
            if (text != null) {
                res = text.equals(other.text);
            }

            if (contentDescription != null) {
                res = res && contentDescription.equals(other.contentDescription);
            }
            return res && type == other.type && resId == other.resId;
        }
    }
}
