/*
 * Maps the integer placeType codes found in reminder Uris to named constants. fromValue checks
 * every constant in turn and returns ERROR (0) when no code matches, e.g. 12.
 */
package app.reminder;

public enum ReminderType {
    ERROR(0),
    THIRTY_MINUTES(1),
    THREE_HOURS(2),
    SIX_HOURS(3),
    TOMORROW(4),
    USER_SET(5),
    HOME_ADDRESS(6),
    WORK_ADDRESS(7),
    ANY_CONNECTION(8),
    SPECIFIC_CONNECTION(9);

    private final int value;

    ReminderType(int value) {
        this.value = value;
    }

    public static ReminderType fromValue(int value) {
        for (ReminderType reminderType : values()) {
            if (reminderType.getValue() == value) {
                return reminderType;
            }
        }
        return ERROR;
    }

    public int getValue() {
        return value;
    }
}
