/*
 * Reference counts thumbnail bitmaps: add raises a bitmap's count, tryRecycle lowers it, and the
 * release that takes the count from 1 removes the bitmap and passes it to BitmapUtils.putBitmap,
 * outside the lock.
 */
package com.samsung.android.gallery.watch.thumbnail

import android.graphics.Bitmap
import com.samsung.android.gallery.watch.graphics.BitmapUtils
import java.util.IdentityHashMap

/**
 * Counts the users of each thumbnail bitmap; the last release returns it to the bitmap pool.
 */
class ThumbnailRecycler {
    private val mUsers = IdentityHashMap<Bitmap, Int>()

    fun add(bitmap: Bitmap) {
        synchronized(mUsers) {
            mUsers[bitmap] = (mUsers[bitmap] ?: 0) + 1
        }
    }

    fun tryRecycle(bitmap: Bitmap) {
        synchronized(mUsers) {
            // A bitmap that was never added, or that was already handed to the pool, is ignored.
            val users = mUsers[bitmap] ?: return
            if (users > 1) {
                mUsers[bitmap] = users - 1
                return
            }
            mUsers.remove(bitmap)
        }
        BitmapUtils.putBitmap(bitmap)
    }
}
