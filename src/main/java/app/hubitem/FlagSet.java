package app.hubitem;

import android.util.SparseBooleanArray;

import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

import java.util.List;

/**
 * List of flag states of a perspective
 */
public class FlagSet {
    /** Callback used to notify of a flag state change */
    public interface FlagCallback {
        /**
         * Called when read state change is required
         * @param isActive whether the state should be active
         */
        void onRead(boolean isActive);

        /**
         * Called when flagged state change is required
         * @param isActive whether the state should be active
         */
        void onFlagged(boolean isActive);

        /**
         * Called when archive state change is required
         * @param isActive whether the state should be active
         */
        void onArchived(boolean isActive);

        /**
         * Called when snooze state change is required
         * @param isActive whether the state should be active
         */
        void onSnoozed(boolean isActive);
    }

    /**
     * Name of the column to filter for
     */
	private String name;
    private boolean changed = false;
    /**
     * List of flag values and if they are set
     */
    private SparseBooleanArray flags;

    /**
     * Constructs the set and adds the name for the structure to be used in
     * calling building
     * @param name of the column that will be queried for flag values
     */
	public FlagSet(String name) {
		this.name = name;
		flags = new SparseBooleanArray();
	}

    /**
     * Used to setup the flags by adding an entire set
     * @param values to be added to the list
     */
	public void addFlags(List<Integer> values) {
		for (Integer integer : values) {
			// append overwrites an existing key, so duplicate values leave a single true entry.
			flags.append(integer, true);
		}
	}

    /**
     * Passes every flag state to the callback, allowing the callback
     * implementer to process the state without having to query the state
     * itself.
     * @param callback to be passed all states
     */
    public void dispatchTo(FlagCallback callback) {
        // Key mapping: 3 is read, 2 flagged, 4 snoozed, 1 archived. It must match the mapping in
        // addQueryFilter. Missing keys are reported as false.
        callback.onRead(isSet(3));
        callback.onFlagged(isSet(2));
        callback.onSnoozed(isSet(4));
        callback.onArchived(isSet(1));
    }

    /**
     * Adds all active flags to the query
     * @param query to which we are to append the filter
     */
	public void addQueryFilter(ContentQueryBuilder query) {

        // Each set flag ORs in its mask, and the query then requires all of them. For example,
        // keys 3 and 2 give 65536 | 16384 = 81920.
        long flags = 0;
		if (isSet(3)) {
            flags = orBits(flags,
                           65536L);
		}

        if (isSet(2)) {
            flags = orBits(flags,
                           16384L);
        }
        if (isSet(1)) {
            flags = orBits(flags,
                           128L);
        }
        if (isSet(4)) {
            flags = orBits(flags,
                           2048L);
        }

        // With no flag set, no clause is added at all, rather than a clause with mask 0.
        if(flags!=0) {
            query.where(QueryClauses.hasAllBits(name, flags));
        }
	}

    /**
     * Whether the flag is set
     * @param flagName of the flag
     * @return true if set
     */
	public boolean isSet(int flagName) {
		// Unknown keys and keys cleared by unset both read as false.
		return flags.get(flagName, false);
	}

    /**
     * Resets the flags to no values set.
     */
	public void clear() {
		flags.clear();
	}

    /**
     * Unsets the flags provided
     * @param flagNames to unset
     */
	public void unset(int... flagNames) {
		if (flagNames != null) {
			for (int i = 0; i < flagNames.length; i++) {
				// The key is kept with the value false rather than removed, so getFlags still
				// lists it.
				flags.append(flagNames[i], false);
			}
		}
	}

    /**
     * Current set of flags active/inactive
     * @return current flags
     */
	public SparseBooleanArray getFlags() {
		// Returns the live array; changes made through it affect isSet and the query.
		return flags;
	}

    /**
     * Adds the flag names as active flags
     * @param flagNames to be added
     */
	public void set(int... flagNames) {
		if(flagNames != null) {
			for (int i = 0; i < flagNames.length; i++) {
				flags.append(flagNames[i], true);
			}
		}
	}

    /**
     * Combines the two bit masks
     * @param bitA first mask
     * @param bitB second mask
     * @return both masks ORed together
     */
	private long orBits(long bitA,
                       long bitB) {
        return bitA | bitB;
    }

}
