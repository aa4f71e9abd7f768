package com.garrobex.widget.tags;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data held by a tag: a status, an optional text and a state listener that the tag showing the data
 * attaches to hear of changes.
 */
public abstract class BaseTagData implements Parcelable {

    /**
     * Receives the changes of the data.
     */
    public interface State {
        void onChanged();
    }

    private State state;
    private int status;

    protected BaseTagData() {
    }

    protected BaseTagData(Parcel source) {
        status = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status);
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    // The recipient fields set a tag's status (RecipientsFragment: restricted/external)
    protected void setStatus(int status) {
        this.status = status;
        notifyChanged();
    }

    /**
     * The text a tag shows for this data; null lets the tag use its own label.
     */
    public CharSequence getText(Context context) {
        return getLabel(context);
    }

    public CharSequence getLabel(Context context) {
        return null;
    }

    public boolean hasIcon() {
        return false;
    }

    public boolean hasData() {
        return true;
    }

    protected void notifyChanged() {
        if (state != null) {
            state.onChanged();
        }
    }

    protected void notifyDataChanged() {
        notifyChanged();
    }

    protected void invalidateLabel() {
        notifyChanged();
    }

    protected void notifySearchStarted() {
        notifyChanged();
    }
}
