package app.account;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

import app.util.Predicate;

/**
 * 
 * Objects that implement this interface are assumed to be repositories of
 * Account data
 * 
 */
public interface AccountRepository {

    /**
     * @return all identifiers associated with this collection.
     */
    public ImmutableList<Long> getIds();

    /**
     * Return all the accounts that match the given predicate.
     *
     * @param accountValidator
     *            The predicate to verify.
     * @return the accounts matching that predicate.
     */
    public Collection<Account2> getMatching(Predicate<Account2> accountValidator);

    /**
     * Return an account
     *
     * @param accountId
     * @return the account with that id, or {@code null} if there is none.
     */
    public Account2 getAccount(long accountId);

    /**
     * @return Whether the cache is empty.
     */
    public boolean isEmpty();

}
