/*
 * Combines the checked positions 1 to 4 of a SparseBooleanArray into one long bit mask by OR-ing a
 * fixed bit for each checked position.
 */
package app.bootstrap;

import android.util.SparseBooleanArray;

/**
 * Maps the checked filter items to content provider flags.
 */
public final class FlagsMapper {
    /**
     * Gives 0 for null input or when none of the four positions is checked; for example, only 1
     * and 4 checked gives 0x80 | 0x800 = 0x880.
     */
    public static long toFlags(SparseBooleanArray checkedItems) {
        long flags = 0L;

        if (checkedItems != null) {
            if (checkedItems.get(3, false)) {
                flags |= 65536L;
            }
            if (checkedItems.get(2, false)) {
                flags |= 0x4000L;
            }
            if (checkedItems.get(1, false)) {
                flags |= 0x80L;
            }
            if (checkedItems.get(4, false)) {
                flags |= 0x800L;
            }
        }

        return flags;
    }
}
