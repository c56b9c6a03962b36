/*
 * Keeps byte arrays in an in-memory LRU cache in front of an optional backup CacheHelper.
 * getHashKey turns each key into a string. add and remove go to both layers, while get tries
 * memory first and, on a backup hit, copies the result into memory. The methods that touch the
 * caches are synchronized on this object, so one thread at a time works on both layers.
 */
package com.samsung.android.gallery.support.cache;

import com.samsung.android.gallery.support.utils.LruCache;

import java.io.InputStream;

public final class MemoryCacheHelper implements CacheHelper {
    private final CacheHelper mBackupCacheHelper;
    private final int mCacheId;
    private final int mCacheSize;
    private final LruCache<String, byte[]> mLruCache;

    public MemoryCacheHelper(int cacheId, int cacheSize, CacheHelper backUpHelper) {
        this.mCacheId = cacheId;
        // Zero or negative sizes fall back to 10240.
        if (cacheSize <= 0) {
            cacheSize = 10240;
        }
        this.mCacheSize = cacheSize;
        this.mBackupCacheHelper = backUpHelper;
        this.mLruCache = new LruCache<String, byte[]>(this.mCacheSize) {
            @Override
            protected int sizeOf(String key, byte[] bytes) {
                // Entries are weighed in whole KiB rounded down, with a floor of 1: 500 bytes
                // weighs 1 and 3000 bytes weighs 2.
                int size = bytes.length / 1024;
                if (size == 0) {
                    return 1;
                }
                return size;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, byte[] oldValue, byte[] newValue) {
            }
        };
    }

    @Override
    public synchronized void add(byte[] key, byte[] data) {
        String hash = getHashKey(key);
        this.mLruCache.put(hash, data);
        if (this.mBackupCacheHelper != null) {
            this.mBackupCacheHelper.add(key, data);
        }
    }

    @Override
    public synchronized boolean get(byte[] key, BytesBuffer bb) {
        if (getInternal(getHashKey(key), bb)) {
            return true;
        }
        if (this.mBackupCacheHelper == null || !this.mBackupCacheHelper.get(key, bb)) {
            return false;
        }
        // Promotes the backup hit so the next get for this key is served from memory. The backup
        // is not written again.
        this.mLruCache.put(getHashKey(key), bb.data);
        return true;
    }

    private boolean getInternal(String hash, BytesBuffer bb) {
        byte[] cached = this.mLruCache.get(hash);
        if (cached == null) {
            return false;
        }
        // The cached array itself is handed out rather than a copy, so writes to bb.data change
        // the cached entry.
        bb.data = cached;
        bb.offset = 0;
        bb.length = cached.length;
        return true;
    }

    @Override
    public synchronized void remove(byte[] key) {
        String hash = getHashKey(key);
        this.mLruCache.remove(hash);
        if (this.mBackupCacheHelper != null) {
            this.mBackupCacheHelper.remove(key);
        }
    }

    @Override
    public synchronized long size() {
        // Adds the configured capacity, not the current usage, to the backup's size.
        return this.mBackupCacheHelper != null ? this.mCacheSize + this.mBackupCacheHelper.size() : this.mCacheSize;
    }

    @Override
    public InputStream getInputStream(byte[] key) {
        return null;
    }

    public String getHashKey(byte[] key) {
        // Decodes the key with the platform default charset, so keys that decode to the same
        // string share one entry.
        return new String(key, 0, key.length);
    }

    public String toString() {
        String s = "MemoryCache[" + this.mCacheId + "]={size=" + size() + "}";
        if (this.mBackupCacheHelper != null) {
            return s + "\n" + this.mBackupCacheHelper.toString();
        }
        return s;
    }
}
