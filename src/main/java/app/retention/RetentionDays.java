package app.retention;

public class RetentionDays {

    // Maps a selected retention period to its number of days; unknown selections mean 14 days.
    public static int toDays(int selected) {
        switch (selected) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 7;
            case 5:
                return 30;
            case 6:
                return 90;
            case 7:
                return 180;
            case 8:
                return 3650;
            // Selection 4 has no case, so it also yields 14 days, the same as 0 or any other
            // unlisted value.
            default:
                return 14;
        }
    }

}
