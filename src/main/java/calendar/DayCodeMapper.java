/*
 * Maps a calendar day of month to a DayIds constant, either for a given day or for today's local
 * date, and exposes a flag fixed during class loading.
 */
package calendar;

import android.os.Build;

import java.util.Calendar;

/**
 * Turns a day of month into a DayIds constant. useFallbackAssets is fixed by the static block below.
 */
public final class DayCodeMapper {
    /**
     * Final and assigned once when the class loads, so every reader sees the same value for the
     * life of the process.
     */
    public static final boolean useFallbackAssets;

    static {
        // The brand check's result is not used; the flag is always false.
        Build.BRAND.equalsIgnoreCase("LGE");
        useFallbackAssets = false;
    }

    public static int getTodayId() {
        // Calendar.getInstance uses the default time zone and locale, so the id follows the
        // device's local date.
        return getDayId(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Days 1 to 30 map one to one onto DAY_1 to DAY_30. Day 31 and any out-of-range value such as
     * 0 or -5 return DAY_DEFAULT. Example: getDayId(15) gives DAY_15, while getDayId(31) gives
     * DAY_DEFAULT.
     */
    public static int getDayId(int day) {
        switch (day) {
            case 1:
                return DayIds.DAY_1;
            case 2:
                return DayIds.DAY_2;
            case 3:
                return DayIds.DAY_3;
            case 4:
                return DayIds.DAY_4;
            case 5:
                return DayIds.DAY_5;
            case 6:
                return DayIds.DAY_6;
            case 7:
                return DayIds.DAY_7;
            case 8:
                return DayIds.DAY_8;
            case 9:
                return DayIds.DAY_9;
            case 10:
                return DayIds.DAY_10;
            case 11:
                return DayIds.DAY_11;
            case 12:
                return DayIds.DAY_12;
            case 13:
                return DayIds.DAY_13;
            case 14:
                return DayIds.DAY_14;
            case 15:
                return DayIds.DAY_15;
            case 16:
                return DayIds.DAY_16;
            case 17:
                return DayIds.DAY_17;
            case 18:
                return DayIds.DAY_18;
            case 19:
                return DayIds.DAY_19;
            case 20:
                return DayIds.DAY_20;
            case 21:
                return DayIds.DAY_21;
            case 22:
                return DayIds.DAY_22;
            case 23:
                return DayIds.DAY_23;
            case 24:
                return DayIds.DAY_24;
            case 25:
                return DayIds.DAY_25;
            case 26:
                return DayIds.DAY_26;
            case 27:
                return DayIds.DAY_27;
            case 28:
                return DayIds.DAY_28;
            case 29:
                return DayIds.DAY_29;
            case 30:
                return DayIds.DAY_30;
            // Also reached on the 31st of long months when called through getTodayId.
            default:
                return DayIds.DAY_DEFAULT;
        }
    }

}
