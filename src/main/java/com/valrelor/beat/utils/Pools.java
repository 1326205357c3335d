package com.valrelor.beat.utils;

/**
 * Helper class for creating pools of objects.
 */
public final class Pools {

    /**
     * Simple (non-synchronized) pool of objects.
     *
     * @param <T> The pooled type.
     */
    public static final class SimplePool<T> {
        /**
         * Stack of pooled objects: slots below mPoolSize are filled, the rest are null.
         */
        private final Object[] mPool;

        private int mPoolSize;

        /**
         * Creates a new instance with a fixed capacity of ten objects.
         *
         * @param maxPoolSize Ignored.
         */
        public SimplePool(int maxPoolSize) {
            // Capacity is always ten; maxPoolSize has no effect.
            mPool = new Object[10];
        }

        @SuppressWarnings("unchecked")
        public final T acquire() {
            Object ret = null;
            if (mPoolSize > 0) {
                final int lastPooledIndex = mPoolSize - 1;
                ret = mPool[lastPooledIndex];
                // Clear the slot so the pool keeps no reference to an object it has handed out.
                mPool[lastPooledIndex] = null;
                mPoolSize--;
            }
            return (T) ret;
        }

        /**
         * Release an instance to the pool.
         *
         * @param instance The instance to release.
         * @return Whether the instance was put in the pool.
         * @throws IllegalStateException If the instance is already in the pool.
         */
        public final boolean release(final T instance) {
            // Checks identity, and only among pooled slots, so releasing the same object twice
            // throws.
            if (isInPool(instance)) {
                throw new IllegalStateException("Already in the pool!");
            }
            if (mPoolSize < mPool.length) {
                mPool[mPoolSize] = instance;
                mPoolSize++;
                return true;
            }
            // The pool is full, so the instance is not kept.
            return false;
        }

        private boolean isInPool(T instance) {
            for (int i = 0; i < mPoolSize; i++) {
                if (mPool[i] == instance) {
                    return true;
                }
            }
            return false;
        }
    }
}
