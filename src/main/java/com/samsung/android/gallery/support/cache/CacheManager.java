/*
 * For each cache id, keeps a disk helper in the folder cache_<id> under the configured path and a
 * memory helper built over it. Nothing is created until initialize supplies options; before that
 * every call does nothing and get returns false. add, get and remove go through the memory helper,
 * while getInputStream, commit and writeToFile go to the disk helper directly. initialize clears
 * both maps, so the helpers are built again for the new options.
 */
package com.samsung.android.gallery.support.cache;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Byte caches by cache id, each a memory LRU in front of a folder on disk under the options' path.
 */
public class CacheManager {
    private static final int MEMORY_CACHE_KB = 1024;
    /**
     * Created eagerly, once per process.
     */
    private static final CacheManager sInstance = new CacheManager();
    private final ConcurrentHashMap<Integer, MemoryCacheHelper> mMemoryCaches = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, DiskCacheHelper> mDiskCaches = new ConcurrentHashMap<>();
    /**
     * Volatile, so a thread calling add sees options that initialize set on another thread.
     */
    private volatile Options mOptions;

    public static class Options {
        final String mPath;
        final boolean mLazyWrite;

        Options(String path, boolean lazyWrite) {
            mPath = path;
            mLazyWrite = lazyWrite;
        }
    }

    CacheManager() {
    }

    public static CacheManager getInstance() {
        return sInstance;
    }

    /** lazyWrite keeps added bytes in memory until writeToFile or commit. */
    public static Options getSimpleOptionsWithDiskOnly(String path, boolean lazyWrite) {
        return new Options(path, lazyWrite);
    }

    public void initialize(Options options) {
        mOptions = options;
        mMemoryCaches.clear();
        mDiskCaches.clear();
    }

    /**
     * For example "img/1" and 1700 give the UTF-8 bytes of "img/1/1700". A different modification
     * time gives a different key, so entries for an older file are simply not found.
     */
    public static byte[] generateKey(String diskCacheKey, long dateModified) {
        return (diskCacheKey + "/" + dateModified).getBytes(StandardCharsets.UTF_8);
    }

    /** Null until initialize is called. */
    private DiskCacheHelper getDiskCache(int cacheId) {
        // Read once into a local, so a single call builds its helper from one options object even
        // if initialize runs at the same time.
        Options options = mOptions;
        if (options == null) {
            return null;
        }
        // computeIfAbsent gives one helper per id even under concurrent calls; for example id 3
        // uses the folder cache_3.
        return mDiskCaches.computeIfAbsent(cacheId,
                id -> new DiskCacheHelper(new File(options.mPath, "cache_" + id), options.mLazyWrite));
    }

    private CacheHelper getCache(int cacheId) {
        DiskCacheHelper disk = getDiskCache(cacheId);
        if (disk == null) {
            return null;
        }
        // The disk helper for the same id is created first and handed in, so the memory helper
        // sits on top of it.
        return mMemoryCaches.computeIfAbsent(cacheId, id -> new MemoryCacheHelper(id, MEMORY_CACHE_KB, disk));
    }

    public void add(int cacheId, byte[] key, byte[] data) {
        CacheHelper cache = getCache(cacheId);
        // Null data is ignored.
        if (cache != null && data != null) {
            cache.add(key, data);
        }
    }

    public boolean get(int cacheId, byte[] key, BytesBuffer bytesBuffer) {
        CacheHelper cache = getCache(cacheId);
        return cache != null && cache.get(key, bytesBuffer);
    }

    public InputStream getInputStream(int cacheId, byte[] key) {
        // Goes only to the disk helper and never builds the memory helper.
        CacheHelper cache = getDiskCache(cacheId);
        return cache != null ? cache.getInputStream(key) : null;
    }

    public void remove(int cacheId, byte[] key) {
        CacheHelper cache = getCache(cacheId);
        if (cache != null) {
            cache.remove(key);
        }
    }

    public void commit(int cacheId, byte[] key) {
        CacheHelper cache = getDiskCache(cacheId);
        if (cache != null) {
            cache.commit(key);
        }
    }

    public void writeToFile(int cacheId, byte[] key) {
        CacheHelper cache = getDiskCache(cacheId);
        if (cache != null) {
            cache.writeToFile(key);
        }
    }
}
