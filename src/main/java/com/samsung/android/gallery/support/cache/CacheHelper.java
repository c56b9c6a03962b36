/*
 * Contract for a cache of byte arrays keyed by byte arrays, where get fills a BytesBuffer and
 * reports a hit. commit and writeToFile default to no-ops and isReady defaults to true.
 */
package com.samsung.android.gallery.support.cache;

import java.io.InputStream;

public interface CacheHelper {
    void add(byte[] key, byte[] data);

    default void commit(byte[] hash) {
    }

    boolean get(byte[] key, BytesBuffer bytesBuffer);

    InputStream getInputStream(byte[] key);

    default boolean isReady() {
        return true;
    }

    void remove(byte[] key);

    long size();

    default void writeToFile(byte[] hash) {
    }
}
