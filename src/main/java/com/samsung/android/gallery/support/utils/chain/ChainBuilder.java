/*
 * Builds a singly linked chain: each non-null node appended becomes the old tail's next, nulls are
 * skipped, and build returns the head, or null if nothing was appended.
 */
package com.samsung.android.gallery.support.utils.chain;

public class ChainBuilder<T extends Chain<T>> {
    private T mHead = null;
    private T mTail = null;

    public ChainBuilder<T> append(T chain) {
        if (chain != null) {
            if (mHead == null) {
                mHead = mTail = chain;
            } else {
                mTail.setNext(chain);
                mTail = chain;
            }
        }
        return this;
    }

    public T build() {
        return mHead;
    }
}
