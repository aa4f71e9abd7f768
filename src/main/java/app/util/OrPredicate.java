/*
 * Combines two predicates; test short-circuits, so the second one runs only when the first returns
 * false.
 */
package app.util;

public class OrPredicate<T> extends AbstractPredicate<T> {
	private Predicate<T> predicateOne;
	private Predicate<T> predicateTwo;

	public OrPredicate(final Predicate<T> predicateOne, final Predicate<T> predicateTwo) {

		this.predicateOne = predicateOne;
		this.predicateTwo = predicateTwo;
	}

	@Override
	public boolean test(T t) {
		return predicateOne.test(t) || predicateTwo.test(t);
	}
}
