package app.util;

/**
 * Condition on values of type T that can be combined with or and can report that it never matches.
 */
public interface Predicate<T> {
	/**
	 * Test if the predicate evaluates to true or false.
	 * @param t The tested object.
	 * @return True if it matches the predicate, false otherwise.
	 */
	public boolean test(T t);

	/**
	 * Form a new Predicate which combines this Predicate with the given predicate parameter.
	 *
	 * The returned predicate will evaluate to true if *either* this or the given predicate evaluate to true.
	 *
	 * Note that the order of the two Predicates in the returned predicate is immaterial.
	 *
	 * @param anotherPredicate The given predicate to OR with this Predicate
	 * @return A new Predicate that evaluates true if either this or the given predicate evaluate to true
	 */
	public Predicate<T> or(Predicate<T> anotherPredicate);

	/**
	 * Indicates that the derived class is always false.
	 *
	 * @return True if this predicate is always false, false otherwise.
	 */
	public boolean isAlwaysFalse();
}
