package app.hubitem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.account.Account2;
import app.filter.AcceptAllFilter;
import app.util.Predicate;
import app.query.QueryClauses;
import data.query.ContentQueryBuilder;

/**
 * Mutable id list that becomes an "in list" clause on the named column. It also holds an account
 * predicate in factory.
 */
public class LongIdList {
    /**
     * Filter for accounts supplied at construction.
     */
    public Predicate<Account2> factory;
    /**
     * Column name to be applied to queries
     */
	private String name;
    /**
     * Current list of ids
     */
	private List<Long> ids;

    /**
     * Constructor which allows subsequent calls to be made to addIds to
     * setup the list of ids.
     * @param name of the column to filter
     */
	public LongIdList(String name,
                      Collection<Long> ids) {
        // With no predicate given, every account is accepted.
        this(name, ids, new AcceptAllFilter());
	}

    /**
     * Constructor which initially sets up the list of id values
     * @param name of the column to filter
     * @param ids to be filtered
     */
	public LongIdList(String name,
                      Collection<Long> ids,
                      Predicate<Account2> factory) {
		this.name = name;
		// Copied, so later addIds or clear calls leave the caller's collection untouched.
		this.ids = new ArrayList<>(ids);
        this.factory = factory;
	}

    /**
     * Add more ids to the list
     * @param ids to be added to the list
     */
	public void addIds(Collection<? extends Long> ids) {
		this.ids.addAll(ids);
	}

    /**
     * Adds the constraint to the builder
     * @param builder to be constrained
     */
	public void applyTo(ContentQueryBuilder builder) {
		builder.where(QueryClauses.inList(name, ids));
	}

    /**
     * Clears the current list of ids
     */
	public void clear() {
		ids.clear();
	}

    /**
     * Whether the id is within the set
     * @param id to be tested
     * @return true if present in the list
     */
	public boolean containsId(long id) {
		return ids.contains(id);
	}

    /**
     * Current set of ids
     * @return ids stored
     */
	public List<Long> getIds() {
		// Returns the internal list itself. Changes made through it change the clause built by
		// applyTo.
		return ids;
	}

    /**
     * Comma separated String of ids
     * @return all ids stored
     */
	public String toString() {
		// An empty list gives "". For example, [3, 7, 12] gives "3,7,12" with no trailing comma.
		String str = "";
		if (!ids.isEmpty()) {
			for (int i = 0; i < ids.size(); i++) {
				str = str.concat(ids.get(i).toString());
				if (i < ids.size() - 1)
					str = str.concat(",");
			}
		}
		
		return str;
	}

}
