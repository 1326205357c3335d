package app.util.pair;

import java.util.Comparator;

/**
 * Builds a compareTo result from pairs of fields, compared in order; the first unequal pair decides.
 */
class CompareToBuilder {

    /** The result so far: negative, zero or positive. */
    public int comparison;

    /**
     * Compares two objects unless an earlier pair already decided. A null sorts before a non-null;
     * with no comparator the left object must be Comparable.
     */
    @SuppressWarnings("unchecked")
    public CompareToBuilder append(Object lhs, Object rhs, Comparator comparator) {
        if (comparison != 0 || lhs == rhs) {
            return this;
        }
        if (lhs == null) {
            comparison = -1;
        } else if (rhs == null) {
            comparison = 1;
        } else if (comparator == null) {
            comparison = ((Comparable) lhs).compareTo(rhs);
        } else {
            comparison = comparator.compare(lhs, rhs);
        }
        return this;
    }
}
