/*
 * Tracks the display flags for one button, whether it is visible and whether it is highlighted,
 * and holds a link back to a ButtonData, all of which can be carried across a Parcel. Both flags
 * default to false. writeToParcel stores visible, then the button, then highlighted, and the
 * Parcel constructor reads them back in that same order.
 */
package com.garrobex.widget.actiondrawer;

import android.os.Parcel;
import android.os.Parcelable;

public class ButtonDataUIState implements Parcelable{
    private boolean visible;
    private ButtonData button;
    private boolean highlighted;

    public ButtonDataUIState() {
    }

    public ButtonData getButton() {
        return button;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setButton(ButtonData button) {
        this.button = button;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go in as single bytes, 1 for true and 0 for false; on reading, any nonzero byte
        // counts as true.
        dest.writeByte(this.visible ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.button, flags);
        dest.writeByte(this.highlighted ? (byte) 1 : (byte) 0);
    }

    protected ButtonDataUIState(Parcel in) {
        this.visible = in.readByte() != 0;
        // This class's loader is passed so that the Parcel can recreate the stored ButtonData.
        this.button = in.readParcelable(getClass().getClassLoader());
        this.highlighted = in.readByte() != 0;
    }

    public static final Creator<ButtonDataUIState> CREATOR = new Creator<ButtonDataUIState>() {
        @Override
        public ButtonDataUIState createFromParcel(Parcel in) {
            return new ButtonDataUIState(in);
        }

        @Override
        public ButtonDataUIState[] newArray(int size) {
            return new ButtonDataUIState[size];
        }
    };
}
