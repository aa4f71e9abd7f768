/*
 * Holds one action-drawer button: its title and icon resource ids, an optional Drawable and label,
 * index and order values, child buttons, and a ButtonDataUIState with its display flags. The
 * shorter constructors all funnel into the two eight-argument constructors, and a ButtonType
 * becomes an int order, or 0 when the type is null. An instance can cross a Parcel, so
 * writeToParcel and the Parcel constructor must handle the same fields in the same order, with the
 * children and the UI state parceled in turn.
 */
package com.garrobex.widget.actiondrawer;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrobex.widget.actiondrawer.ActionButtonAdapter.ButtonType;

import java.util.ArrayList;
import java.util.List;

public class ButtonData implements Parcelable{

    private int titleResId;
    private int iconResId;
    private Drawable icon;
    private int index;
    private String label;
    private List<ButtonData> children;
    private ActionButtonAdapter group;
    private int order;
    private boolean selected;
    private ButtonDataUIState uiState;

    public ButtonData() {
    }

    /**
     * Starts with an empty list, so the button has no children yet.
     */
    public ButtonData(int titleResId, int iconResId, int index, ButtonType buttonType) {
        this(titleResId, iconResId, index, new ArrayList<ButtonData>(), buttonType);
    }

    /**
     * Takes its children from the given group. A null buttonType gives order 0; otherwise the
     * type's value becomes the order.
     */
    @Deprecated
    public ButtonData(int titleResId, int iconResId, int index, ActionButtonAdapter group, ButtonType buttonType) {
        this(titleResId, iconResId, index, group, buttonType == null ? 0 :buttonType.getValue());
    }

    public ButtonData(int titleResId, int iconResId, int index, List<ButtonData> children, ButtonType buttonType) {
        this(titleResId, iconResId, index, children, buttonType == null ? 0 :buttonType.getValue());
    }

    @Deprecated
    public ButtonData(int titleResId, int iconResId, int index, ActionButtonAdapter group, int order) {
        // The icon Drawable and label start as null, and the button starts unselected.
        this(titleResId, iconResId, null, index, null, group, order, false);
    }

    public ButtonData(int titleResId, int iconResId, int index, List<ButtonData> children, int order) {
        this(titleResId, iconResId, null, index, null, children, order, false);
    }


    /**
     * The icon resource id and index are set to 0, so for these buttons hasIcon depends only on
     * the Drawable.
     */
    public ButtonData(int titleResId, Drawable icon, String label, List<ButtonData> children, ButtonType buttonType) {
        this(titleResId, 0, icon, 0, label, children, buttonType == null ? 0 :buttonType.getValue(), false);
    }

    public ButtonData(int titleResId, Drawable icon, String label, List<ButtonData> children, ButtonType buttonType, boolean selected) {
        this(titleResId, 0, icon, 0, label, children, buttonType == null ? 0 :buttonType.getValue(), selected);
    }

    @Deprecated
    public ButtonData(int titleResId, int iconResId, Drawable icon, int index, String label, ActionButtonAdapter group, int order, boolean selected) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.icon = icon;
        this.index = index;
        this.label = label;
        this.group = group;
        this.order = order;
        this.selected = selected;
        // Children are taken from the group's button list only when a group is given; with a null
        // group, children stays null.
        if (group!=null) {
            this.children = group.getButtons();
        }
        // Each instance gets its own UI state. A selected button starts visible; an unselected one
        // keeps the state's default of false.
        uiState = new ButtonDataUIState();
        if(this.selected){
            uiState.setVisible(true);
        }
    }

    /**
     * Keeps a reference to the caller's children list, so later changes to that list show up here;
     * group stays null.
     */
    public ButtonData(int titleResId, int iconResId, Drawable icon, int index, String label, List<ButtonData> children, int order, boolean selected) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.icon = icon;
        this.index = index;
        this.label = label;
        this.children = children;
        this.order = order;
        this.selected = selected;
        uiState = new ButtonDataUIState();
        if(this.selected){
            uiState.setVisible(true);
        }
    }

    public ButtonDataUIState getUiState() {
        return uiState;
    }

    public ActionButtonAdapter getGroup() {
        return group;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public List<ButtonData> getChildren() {
        return children;
    }

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public int getOrder() {
        return order;
    }

    /**
     * For example, a null icon with iconResId 0 gives false, while a nonzero resource id alone
     * gives true.
     */
    public boolean hasIcon() {
        return getIcon() != null || getIconResId() != 0;
    }

    public void setGroup(ActionButtonAdapter group) {
        this.group = group;
    }

    protected void setIcon(Drawable icon) {
        this.icon = icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These eight values are written in this order, and the Parcel constructor must read them
        // back in the same order. The icon Drawable and the group are not written, so a restored
        // button has a null icon and a null group.
        dest.writeInt(this.titleResId);
        dest.writeInt(this.iconResId);
        dest.writeInt(this.index);
        dest.writeString(this.label);
        // writeList writes each child in turn; here the children are ButtonData Parcelables.
        dest.writeList(this.children);
        dest.writeInt(this.order);
        dest.writeByte(this.selected ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.uiState, flags);
    }

    public static final Creator<ButtonData> CREATOR = new Creator<ButtonData>() {
        @Override
        public ButtonData createFromParcel(Parcel in) {
            return new ButtonData(in);
        }

        @Override
        public ButtonData[] newArray(int size) {
            return new ButtonData[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any change to one side must be
     * made to the other.
     */
    protected ButtonData(Parcel in) {
        this.titleResId = in.readInt();
        this.iconResId = in.readInt();
        this.index = in.readInt();
        this.label = in.readString();
        // readList adds items to an existing list, so a new list has to be created first.
        this.children = new ArrayList<>();
        // The class's own loader lets the Parcel recreate the nested ButtonData children.
        in.readList(children, getClass().getClassLoader());
        this.order = in.readInt();
        this.selected = in.readByte() != 0;
        this.uiState = in.readParcelable(getClass().getClassLoader());
    }
}
