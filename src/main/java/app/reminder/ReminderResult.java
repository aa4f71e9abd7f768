package app.reminder;

/**
 *
 * For use in obtaining reminder result. ReminderValue contains the
 * details of what is being reminded and how. ReminderContext contains
 * details about the reminder.
 *
 */
public class ReminderResult {
    private ReminderValue reminderValue;
    private ReminderContext reminderContext;

    /**
     * Either argument may be null; decodeReminderItem passes null for any part it could not parse.
     */
    public ReminderResult(ReminderValue reminderValue, ReminderContext reminderContext) {
        this.reminderValue = reminderValue;
        this.reminderContext = reminderContext;
    }

    public ReminderContext getReminderContext() {
        return reminderContext;
    }

    public ReminderValue getReminderValue() {
        return reminderValue;
    }
}
