package app.filter;

import app.util.AbstractPredicate;

/**
 * Predicate that picks all items passed and returns true.
 *
 * @param <T> type of objects to test
 */
public class AcceptAllFilter<T> extends AbstractPredicate<T> {
    /**
     * Returns true always.
     *
     * @param item instance to test
     * @return true
     */
    @Override
    public boolean test(T item) {
        // ExcludeFolderFilter falls back to this after its own exclusion.
        return true;
    }
}
