package app.reminder;

import com.garrobex.hub.R;

/**
 * The label strings of the reminder (snooze) choices: the plain label, and the one used when
 * one item or several are snoozed.
 */
final class PermissionManager {
    static final int thirtyMinutesLabel = R.string.reminder_thirty_minutes;
    static final int thirtyMinutesMultiLabel = R.string.reminder_thirty_minutes_multi;
    static final int thirtyMinutesSingleLabel = R.string.reminder_thirty_minutes_single;
    static final int threeHoursLabel = R.string.reminder_three_hours;
    static final int threeHoursMultiLabel = R.string.reminder_three_hours_multi;
    static final int threeHoursSingleLabel = R.string.reminder_three_hours_single;
    static final int sixHoursLabel = R.string.reminder_six_hours;
    static final int sixHoursMultiLabel = R.string.reminder_six_hours_multi;
    static final int sixHoursSingleLabel = R.string.reminder_six_hours_single;
    static final int tomorrowLabel = R.string.reminder_tomorrow;
    static final int tomorrowMultiLabel = R.string.reminder_tomorrow_multi;
    static final int tomorrowSingleLabel = R.string.reminder_tomorrow_single;
    static final int userSetLabel = R.string.reminder_user_set;
    static final int userSetMultiLabel = R.string.reminder_user_set_multi;
    static final int userSetSingleLabel = R.string.reminder_user_set_single;
    static final int homeAddressLabel = R.string.reminder_home_address;
    static final int homeAddressMultiLabel = R.string.reminder_home_address_multi;
    static final int homeAddressSingleLabel = R.string.reminder_home_address_single;
    static final int workAddressLabel = R.string.reminder_work_address;
    static final int workAddressMultiLabel = R.string.reminder_work_address_multi;
    static final int workAddressSingleLabel = R.string.reminder_work_address_single;
    static final int anyConnectionLabel = R.string.reminder_any_connection;
    static final int anyConnectionMultiLabel = R.string.reminder_any_connection_multi;
    static final int anyConnectionSingleLabel = R.string.reminder_any_connection_single;
    static final int specificConnectionLabel = R.string.reminder_specific_connection;
    static final int specificConnectionMultiLabel = R.string.reminder_specific_connection_multi;
    static final int specificConnectionSingleLabel = R.string.reminder_specific_connection_single;

    private PermissionManager() {
    }
}
