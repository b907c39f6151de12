package com.cmcm.gl.engine.util.pool;

/**
 * Keeps up to size released objects for reuse.
 */
public class ObjectPool<T> {

    private final Object[] mItems;
    private int mCount;

    public ObjectPool(int size) {
        mItems = new Object[size];
    }

    /**
     * Returns a released object, or null when there is none.
     */
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (mCount == 0) {
            return null;
        }
        T item = (T) mItems[--mCount];
        mItems[mCount] = null;
        return item;
    }

    /**
     * Keeps item unless the pool is full.
     */
    public void release(T item) {
        if (mCount < mItems.length) {
            mItems[mCount++] = item;
        }
    }
}
