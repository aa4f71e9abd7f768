/*
 * Holds the settings for one ReminderPicker dialog. A context is made only through Builder, whose
 * build hands the builder to the private constructor; the constructor copies a field only when it
 * passes a check, and otherwise keeps its own default. ReminderPicker.showReminderDialog reads
 * these getters to fill the launch intent, and decodeReminderItem rebuilds a context from a
 * returned intent through the same Builder.
 */
package app.reminder;

import com.garrobex.common.lbsinvocation.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * This class shall hold all the elements that required in constructing the
 * ReminderPicker dialog.
 *
 */
public class ReminderContext {
    /**
     * Stays -1 unless a positive code was set; showReminderDialog puts the code in the intent only
     * when it is above 0.
     */
    private int requestCode = -1;
    private ReminderValue reminderValue;
    private CharSequence subtitle = null;
    private String title = null;
    private ArrayList<Entity> entities = new ArrayList<Entity>();
    private String cancelLabel;
    private boolean cancelOption = false;
    /**
     * showReminderDialog throws a RuntimeException for any type other than 101, 102, 103 or 104;
     * decodeReminderItem takes it from the Uri's reminderType.
     */
    private int type;
    /**
     * Stays -1 unless the builder held a status of 0 or more.
     */
    private int status = -1;

    public static class Builder {
        private int requestCode = -1;
        private ReminderValue reminderValue;
        private CharSequence subtitle = null;
        private String title = null;
        private ArrayList<Entity> entities = new ArrayList<Entity>();
        private String cancelLabel = null;
        private boolean cancelOption = false;
        private int type = 101;
        private int status = -1;

        /**
         *
         * @param type type of ReminderPicker that need to be launched.
         */
        public Builder(int type) {
            this.type = type;
        }

        public ReminderContext build() {
            return new ReminderContext(this);
        }

        public Builder setCancelLabel(String cancelLabel) {
            this.cancelLabel = cancelLabel;
            return this;
        }

        public Builder setReminderValue(ReminderValue reminderValue) {
            this.reminderValue = reminderValue;
            return this;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setCancelOption(boolean cancelOption) {
            this.cancelOption = cancelOption;
            return this;
        }

        /**
         * Clears the list and copies the given one into it, so later changes to the caller's list
         * do not reach the builder; null leaves the list empty.
         */
        public Builder setEntities(List<Entity> entities) {
            this.entities.clear();
            if (entities != null){ this.entities.addAll(entities); }
            return this;
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }
    }

    /**
     * Every field except type and cancelOption passes a check, so an unset or rejected value keeps
     * the default declared on the field.
     */
    private ReminderContext(Builder builder) {
        this.type = builder.type;
        // Example: setRequestCode(0) or setRequestCode(-5) both give getRequestCode() of -1.
        if (builder.requestCode > 0) {
            this.requestCode = builder.requestCode;
        }
        if (builder.title != null) {
            this.title = builder.title;
        }
        if (builder.subtitle != null) {
            this.subtitle = builder.subtitle;
        }
        if (builder.cancelLabel != null) {
            this.cancelLabel = builder.cancelLabel;
        }
        // A non-empty list is shared by reference, not copied, so calling setEntities on the same
        // builder after build clears and refills this context's list too.
        if (builder.entities != null && builder.entities.size() > 0) {
            this.entities = builder.entities;
        }
        this.cancelOption = builder.cancelOption;
        if(builder.status > -1) {
            this.status = builder.status;
        }
        if (builder.reminderValue != null) {
            this.reminderValue = builder.reminderValue;
        }
    }

    /**
     * 
     * @return title of the cancel button.
     */
    public String getCancelLabel() {
        return cancelLabel;
    }

    /**
     *
     * @return default reminder value, or null if none was set.
     */
    public ReminderValue getReminderValue() {
        return reminderValue;
    }

    /**
     *
     * @return subtitle to the ReminderPicker.
     */
    public CharSequence getSubtitle() {
        return this.subtitle;
    }

    /**
     *
     * @return title to the ReminderPicker.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     *
     * @return false if the dialog should not have a cancel button. True otherwise.
     */
    public boolean isCancelOption() {
        return cancelOption;
    }

    /**
     *
     * @return the ArrayList of {@link Entity} passed in.
     */
    public ArrayList<Entity> getEntities() {
        // Returns the held list itself, so changes made by the caller show up in this context.
        return this.entities;
    }

    /**
     *
     * @return ReminderType {@link ReminderPicker}
     */
    public int getType() {
        return type;
    }

    /**
     *
     * @return reminderPicker requestCode.
     */
    public int getRequestCode() {
        return requestCode;
    }

    public int getStatus() {
        return status;
    }
}
