/*
 * Contract for one node of a singly linked chain of objects.
 */
package com.samsung.android.gallery.support.utils.chain;

public interface Chain<T extends Chain> {
    void setNext(T chain);
}
