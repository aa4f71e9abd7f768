package calendar;

import com.garrobex.hub.R;

/**
 * Drawable ids of the calendar icon for each day of the month; DayCodeMapper picks one.
 */
final class DayIds {
    static final int DAY_1 = R.drawable.calendar_day_1;
    static final int DAY_2 = R.drawable.calendar_day_2;
    static final int DAY_3 = R.drawable.calendar_day_3;
    static final int DAY_4 = R.drawable.calendar_day_4;
    static final int DAY_5 = R.drawable.calendar_day_5;
    static final int DAY_6 = R.drawable.calendar_day_6;
    static final int DAY_7 = R.drawable.calendar_day_7;
    static final int DAY_8 = R.drawable.calendar_day_8;
    static final int DAY_9 = R.drawable.calendar_day_9;
    static final int DAY_10 = R.drawable.calendar_day_10;
    static final int DAY_11 = R.drawable.calendar_day_11;
    static final int DAY_12 = R.drawable.calendar_day_12;
    static final int DAY_13 = R.drawable.calendar_day_13;
    static final int DAY_14 = R.drawable.calendar_day_14;
    static final int DAY_15 = R.drawable.calendar_day_15;
    static final int DAY_16 = R.drawable.calendar_day_16;
    static final int DAY_17 = R.drawable.calendar_day_17;
    static final int DAY_18 = R.drawable.calendar_day_18;
    static final int DAY_19 = R.drawable.calendar_day_19;
    static final int DAY_20 = R.drawable.calendar_day_20;
    static final int DAY_21 = R.drawable.calendar_day_21;
    static final int DAY_22 = R.drawable.calendar_day_22;
    static final int DAY_23 = R.drawable.calendar_day_23;
    static final int DAY_24 = R.drawable.calendar_day_24;
    static final int DAY_25 = R.drawable.calendar_day_25;
    static final int DAY_26 = R.drawable.calendar_day_26;
    static final int DAY_27 = R.drawable.calendar_day_27;
    static final int DAY_28 = R.drawable.calendar_day_28;
    static final int DAY_29 = R.drawable.calendar_day_29;
    static final int DAY_30 = R.drawable.calendar_day_30;
    static final int DAY_DEFAULT = R.drawable.calendar_day_default;

    private DayIds() {
    }
}
