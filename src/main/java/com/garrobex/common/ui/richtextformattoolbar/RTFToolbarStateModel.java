/*
 * Holds the format toolbar's state: option flags packed into one int, the picked and selected
 * colors, and the text size. Defaults are all flags clear, both colors black and Normal size.
 * clone and copyFrom duplicate every field, equals compares all four, and the Parcel write and
 * read use the same field order.
 */
package com.garrobex.common.ui.richtextformattoolbar;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import app.log.Logger;

public class RTFToolbarStateModel implements Cloneable, Parcelable {

    // format option states, one bit per option
    private int flags = 0;

    private int pickedColor = Color.BLACK;
    private int selectedColor = Color.BLACK;

    private FormatToolbar.TextSize textSize = FormatToolbar.TextSize.Normal;

    /**
     * Example: starting at 0, setBold(true) gives 1, setItalic(true) gives 3, and setBold(false)
     * gives 2; other bits stay as they were.
     */
    private void setFlag(boolean setIt, int flagToSet) {

        if (setIt) {
            flags |= flagToSet;
        } else {
            flags &= ~(flagToSet);
        }
    }

    private boolean hasFlag(int testFlag) {
        // Every mask passed here is a single bit at position 7 or below, so a set bit yields a
        // positive result.
        return (flags & (testFlag)) > 0;
    }

    public void setBold(boolean isBold) {
        setFlag(isBold, 1 << 0);
    }

    public void setItalic(boolean isItalic) {
        setFlag(isItalic, 1 << 1);
    }

    public void setUnderline(boolean isUnderline) {
        setFlag(isUnderline, 1 <<2);
    }

    public void setBulleted(boolean isBulleted) {
        setFlag(isBulleted, 1 <<3);
    }

    public void setStrikethrough(boolean isStrikeThrough) {
        setFlag(isStrikeThrough, 1 << 4);
    }

    public void setHighlighted(boolean isHighlighted) {
        // Bits 5 and 6 are not used by any setter here.
        setFlag(isHighlighted, 1 << 7);
    }

    public void setTextSize(FormatToolbar.TextSize size) {
        textSize = size;
    }

    public void setPickedColor(int color) { pickedColor = color; }

    /**
     * Package-private; the drawer's swatch refresh stores the color it tinted. It has no getter
     * but counts in equals and parceling.
     */
    void setSelectedColor(int color) { selectedColor = color; }

    public boolean isBold() {
        return hasFlag(1 << 0);
    }

    public boolean isItalic() {
        return hasFlag(1 << 1);
    }

    public boolean isUnderline() {
        return hasFlag(1 << 2);
    }

    public boolean isBulleted() {
        return hasFlag(1 << 3);
    }

    public boolean isStrikethrough() {
        return hasFlag(1 << 4);
    }

    public boolean isHighlighted() {
        return hasFlag(1 << 7);
    }

    public FormatToolbar.TextSize getTextSize() {
        return textSize;
    }

    public int getPickedColor() { return pickedColor; }

    @Override
    public RTFToolbarStateModel clone() {

        RTFToolbarStateModel copy = null;
        try {
            // The class implements Cloneable, so super.clone succeeds; if it ever failed, the
            // catch would log and return null.
            copy = (RTFToolbarStateModel) super.clone();
        } catch (CloneNotSupportedException e) {
            Logger.error(RTFToolbarStateModel.class.getSimpleName(), "Could not clone the model");
        }
        return copy;
    }

    public void copyFrom(RTFToolbarStateModel sourceModel) {

        // A null source leaves this model unchanged.
        if (sourceModel == null) {
            return;
        }
        this.flags = sourceModel.flags;
        this.textSize = sourceModel.textSize;
        this.pickedColor = sourceModel.pickedColor;
        this.selectedColor = sourceModel.selectedColor;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj instanceof RTFToolbarStateModel == false) {
            return false;
        }
        return (this.flags == ((RTFToolbarStateModel) obj).flags &&
                this.textSize == ((RTFToolbarStateModel) obj).textSize &&
                pickedColor == ((RTFToolbarStateModel) obj).pickedColor &&
                selectedColor == ((RTFToolbarStateModel) obj).selectedColor);
    }

    @Override
    public int hashCode() {
        // & binds tighter than |, so this is (flags << 24) | (pickedColor & 0xffffff), plus the
        // ordinal. Example: flags 1, black, Normal gives 0x01000000 + 1 = 0x01000001. It ignores
        // alpha and selectedColor, which equals also checks, so equal models still hash the same.
        return (flags << 24 | pickedColor & 0xffffff) + textSize.ordinal();
    }

    // interface Parcelable --------------------------------------------------------------------
    @Override
    public int describeContents() {
        // No file descriptors are parceled.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flags parameter shadows the field, hence this.flags. Write order (flags, picked,
        // selected, textSize) must match the Parcel constructor. textSize is written as its ordinal.
        dest.writeInt(this.flags);
        dest.writeInt(this.pickedColor);
        dest.writeInt(this.selectedColor);
        dest.writeInt(this.textSize.ordinal());
    }

    /**
     * Parcelable requires this static field named CREATOR.
     */
    public static final Creator<RTFToolbarStateModel> CREATOR = new Creator<RTFToolbarStateModel>() {
        @Override
        public RTFToolbarStateModel createFromParcel(Parcel source) {
            return new RTFToolbarStateModel(source);
        }

        @Override
        public RTFToolbarStateModel[] newArray(int size) {
            return new RTFToolbarStateModel[size];
        }
    };

    /**
     * Keeps the field defaults.
     */
    public RTFToolbarStateModel() { }

    private RTFToolbarStateModel(Parcel in) {

        // Reads in the order writeToParcel writes; an ordinal outside TextSize's range throws
        // ArrayIndexOutOfBoundsException.
        flags = in.readInt();
        pickedColor = in.readInt();
        selectedColor = in.readInt();
        // Text size is parceled as its ordinal.
        textSize = FormatToolbar.TextSize.values()[in.readInt()];
    }
}
