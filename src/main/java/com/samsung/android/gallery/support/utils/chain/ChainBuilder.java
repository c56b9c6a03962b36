package com.samsung.android.gallery.support.utils.chain;

public class ChainBuilder<T extends Chain<T>> {
    private T mRet = null;
    private T mNext = null;

    /**
     * Null links are skipped, so they never break the chain.
     */
    public ChainBuilder<T> append(T chain) {
        if (chain != null) {
            if (mRet == null) {
                // The first non-null link is both the head and the current tail.
                mRet = mNext = chain;
            } else {
                mNext.setNext(chain);
                mNext = chain;
            }
        }
        return this;
    }

    /**
     * Returns null if no non-null link was ever appended.
     */
    public T build() {
        return mRet;
    }
}
