/*
 * Defines the thumbnail variants. Each one carries a pixel size, a lower bound and a cache id, and
 * helpers group the variants into small kinds and crop kinds.
 */
package com.samsung.android.gallery.watch.thumbnail.type

enum class ThumbKind(private val mSize: Int, private val mLowerBound: Int, private val mCacheId: Int) {
    SMALL_CROP_KIND(160, 160, 5),
    SMALL_KIND(128, 90, 1),
    MEDIUM_KIND(320, 224, 0),
    MINI_KIND(32, 32, 6);

    fun size(): Int {
        return mSize
    }

    fun cacheId(): Int {
        return mCacheId
    }

    fun lowerBound(): Int {
        return mLowerBound
    }

    companion object {
        private val SMALL_DEF_KIND = SMALL_KIND

        init {
            MINI_KIND.size()
        }

        fun isSmallKind(thumbKind: ThumbKind): Boolean {
            return thumbKind == SMALL_CROP_KIND || thumbKind == SMALL_KIND
        }

        /**
         * SMALL_CROP_KIND is both a small kind and a crop kind, while MINI_KIND is only a crop
         * kind.
         */
        fun isCropKind(thumbKind: ThumbKind): Boolean {
            return thumbKind == SMALL_CROP_KIND || thumbKind == MINI_KIND
        }
    }
}
