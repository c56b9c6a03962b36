/*
 * Stand-in for GlideBitmapPool (com.glidebitmappool), a bitmap pool library that no registry here
 * serves. Only the members graphics/BitmapPool.kt calls: a size-bounded pool of mutable bitmaps
 * reused by exact size and config.
 */
package com.glidebitmappool;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GlideBitmapPool {
    /**
     * The cap is fixed here at 8 MiB, while the library sets it through
     * GlideBitmapPool.initialize.
     */
    private static final long MAX_BYTES = 8L * 1024 * 1024;
    private static final Map<String, ArrayDeque<Bitmap>> sPool = new HashMap<>();
    private static long sBytes;

    private GlideBitmapPool() {
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + ":" + config;
    }

    /**
     * A pooled bitmap of this size and config, cleared, or a new one.
     */
    public static Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        Bitmap.Config c = config != null ? config : Bitmap.Config.ARGB_8888;
        synchronized (sPool) {
            ArrayDeque<Bitmap> list = sPool.get(key(width, height, c));
            Bitmap bitmap = list != null ? list.pollFirst() : null;
            if (bitmap != null) {
                sBytes -= bitmap.getAllocationByteCount();
                bitmap.eraseColor(Color.TRANSPARENT);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, c);
    }

    /**
     * Keeps a mutable bitmap for reuse; the oldest ones go when the pool is full.
     */
    public static void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            return;
        }
        synchronized (sPool) {
            ArrayDeque<Bitmap> list = sPool.computeIfAbsent(
                    key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig()), k -> new ArrayDeque<>());
            for (Bitmap b : list) {
                if (b == bitmap) {
                    return;
                }
            }
            list.addLast(bitmap);
            sBytes += bitmap.getAllocationByteCount();
            // Unlike the library's least-recently-used eviction, this walks the deques in HashMap
            // order, dropping from each head, so hashing decides which size loses bitmaps.
            Iterator<ArrayDeque<Bitmap>> it = sPool.values().iterator();
            while (sBytes > MAX_BYTES && it.hasNext()) {
                ArrayDeque<Bitmap> l = it.next();
                while (sBytes > MAX_BYTES && !l.isEmpty()) {
                    sBytes -= l.pollFirst().getAllocationByteCount();
                }
            }
        }
    }

    public static void clearMemory() {
        synchronized (sPool) {
            sPool.clear();
            sBytes = 0;
        }
    }
}
