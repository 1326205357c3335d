package app.util.pair;

/**
 * An immutable pair consisting of two elements.
 * <p>
 * The elements are referred to as 'left' and 'right'. The {@code Map.Entry}
 * key is 'left' and the value is 'right'.
 * </p>
 */
public final class ImmutablePair<L, R> extends Pair2<L, R> {
    /**
     * Set only in the constructor and no setter is exposed, so both references stay fixed for the
     * life of the pair.
     */
    private L left;
    private R right;

    /**
     * Create a new pair instance.
     * 
     * @param left
     *            the left value, may be null
     * @param right
     *            the right value, may be null
     */
    public ImmutablePair(L left, R right) {
        super();
        this.left = left;
        this.right = right;
    }

    // -----------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public final L getLeft() {
        return left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final R getRight() {
        return right;
    }

    /**
     * Throws {@code UnsupportedOperationException}.
     * <p>
     * This pair is immutable, so this operation is not supported.
     * </p>
     * 
     * @param value
     *            the value to set
     * @return never
     * @throws UnsupportedOperationException
     *             as this operation is not supported
     */
    @Override
    public final R setValue(R value) {
        // Rejecting writes keeps the Map.Entry view immutable, so code iterating entries must not
        // rely on setValue.
        throw new UnsupportedOperationException();
    }
}
