package app.account;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Represents a (potentially unfiltered) subset of all the accounts that the system knows about.
 * 
 */
public interface AccountView {

    /**
     * @return all identifiers associated with this collection.
     */
    public ImmutableList<Long> getIds();

    /**
     * @return all sendable mime types associated with this collection.
     */
    public List<String> getSendableMimeTypes();

	/**
	 * @return the distinct viewable mime types associated with this collection.
	 */
    public List<String> getDistinctViewableMimeTypes();
}
