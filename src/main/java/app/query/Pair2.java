/*
 * Immutable pair of two values, usable only through subclasses, compared by value.
 */
package app.query;

public abstract class Pair2<R, D> {

    private final R first;
    private final D second;

    public Pair2(R newFirst, D newSecond) {
        first = newFirst;
        second = newSecond;
    }

    public D getSecond() {
        return second;
    }

    public R getFirst() {
        return first;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }
        // Requiring the exact same class means two different subclasses holding equal values are
        // not equal.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Pair2<R, D> newP = (Pair2<R, D>) obj;
        return java.util.Objects.equals(first, newP.first) && java.util.Objects.equals(second, newP.second);
    }

    @Override
    public int hashCode() {
        // For example, member hashes 2 and 5 give 2 * 31 + 5 = 67; a null member counts as 0, in
        // line with the null handling in equals.
        return ((first == null ? 0 : first.hashCode()) * 31) +
                (second == null ? 0 : second.hashCode());
    }
}
