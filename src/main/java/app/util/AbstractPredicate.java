/*
 * Base for predicates: or() pairs this and the other in an OrPredicate, and isAlwaysFalse reports
 * false.
 */
package app.util;

public abstract class AbstractPredicate<T> implements Predicate<T> {
	@Override
	public abstract boolean test(T t);

	@Override
	public Predicate<T> or(final Predicate<T> otherPredicate) {
		return new OrPredicate<>(this, otherPredicate);
	}

	@Override
	public boolean isAlwaysFalse() {
		return false;
	}
}
