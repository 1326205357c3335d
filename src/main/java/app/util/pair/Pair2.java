package app.util.pair;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

import java.io.Serializable;
import java.util.Map;

/**
 * A pair consisting of two elements.
 * <p>
 * This class is an abstract implementation defining the basic API. It refers to
 * the elements as 'left' and 'right'. It also implements the {@code Map.Entry}
 * interface where the key is 'left' and the value is 'right'.
 * </p>
 * <p>
 * Subclass implementations may be mutable or immutable. However, there is no
 * restriction on the type of the stored objects that may be stored. If mutable
 * objects are stored in the pair, then the pair itself effectively becomes
 * mutable.
 * </p>
 *
 */
public abstract class Pair2<L, R> implements Serializable, Comparable, Map.Entry<L, R> {

    /**
     * Compares the left elements first, then the right elements.
     */
    public int compareTo(Object o) {
        // A non-Pair2 argument throws ClassCastException, and a null argument throws
        // NullPointerException at other.getLeft().
        Pair2 other = (Pair2)o;
        return new CompareToBuilder().append(getLeft(), other.getLeft(), null).append(getRight(), other.getRight(), null).toComparison();
    }
    // -----------------------------------------------------------------------
    /**
     * <p>
     * Obtains an immutable pair of from two objects inferring the generic types.
     * </p>
     * 
     * @param <L>
     *            the left element type
     * @param <R>
     *            the right element type
     * @param left
     *            the left element, may be null
     * @param right
     *            the right element, may be null
     */
    public static <L, R> Pair2<L, R> of(L left, R right) {
        // The result is always an ImmutablePair, so calling setValue on it throws.
        return new ImmutablePair<L, R>(left, right);
    }

    // -----------------------------------------------------------------------
    /**
     * <p>
     * Gets the key from this pair.
     * </p>
     * <p>
     * This method implements the {@code Map.Entry} interface returning the left
     * element as the key.
     * </p>
     * 
     * @return the left element, may be null
     */
    public final L getKey() {
        return getLeft();
    }

    /**
     * <p>
     * Gets the value from this pair.
     * </p>
     * <p>
     * This method implements the {@code Map.Entry} interface returning the
     * right element as the value.
     * </p>
     * 
     * @return the right element, may be null
     */
    public R getValue() {
        return getRight();
    }

    /**
     * Subclasses supply the storage. getKey, getValue, equals, hashCode and toString all read
     * through these two accessors.
     */
    public abstract L getLeft();

    public abstract R getRight();

    // -----------------------------------------------------------------------
    /**
     * <p>
     * Compares this pair to another based on the two elements.
     * </p>
     * 
     * @param obj
     *            the object to compare to, null returns false
     * @return true if the elements of the pair are equal
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any Map.Entry with an equal key and value counts as equal, not only another Pair2, so a
        // pair can match an entry taken from a java.util Map.
        if (obj instanceof Map.Entry<?, ?>) {
            final Map.Entry<?, ?> other = (Map.Entry<?, ?>) obj;
            return ObjectUtils.equals(this.getKey(), other.getKey())
                    && ObjectUtils.equals(this.getValue(), other.getValue());
        }
        return false;
    }

    /**
     * <p>
     * Returns a suitable hash code. The hash code follows the definition in
     * {@code Map.Entry}.
     * </p>
     * 
     * @return the hash code
     */
    public int hashCode() {
        // see Map.Entry API specification
        return (getKey() == null ? 0 : getKey().hashCode()) ^ (getValue() == null ? 0 : getValue().hashCode());
    }

    /**
     * <p>
     * Returns a String representation of this pair using the format
     * {@code ($left,$right)}.
     * </p>
     * 
     * @return a string describing this object, not null
     */
    @Override
    public String toString() {
        // Null elements print as "null", e.g. of(null, 3) gives "(null,3)".
        return "(" + getLeft() + "," + getRight() + ")";
    }

}
