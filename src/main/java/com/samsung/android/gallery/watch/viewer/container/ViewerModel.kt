/*
 * Holds the media data source and current position for the viewer, and maps a previously shown
 * item to its index in the current data. dataPosition changes only through setPosition and is
 * reset to -1 by recycle, which also drops mediaData. Every read goes through the nullable
 * mediaData, so a model without data reports zero items and null lookups.
 */
package com.samsung.android.gallery.watch.viewer.container

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem

class ViewerModel {
    var mediaData: MediaData? = null

    /**
     * -1 means no position has been set.
     */
    var dataPosition = -1
        private set
    
    val totalCount: Int
        get() = mediaData?.count ?: 0

    fun setPosition(pos: Int) {
        dataPosition = pos
    }

    fun registerListener(listener: MediaData.OnDataChangeListener) {
        mediaData?.register(listener)
    }

    fun unregisterListener(listener: MediaData.OnDataChangeListener) {
        mediaData?.unregister(listener)
    }

    fun findMediaItemByPos(pos: Int): MediaItem? {
        return mediaData?.read(pos)
    }

    fun hasNoItem(): Boolean {
        return totalCount < 1
    }

    fun recycle() {
        dataPosition = -1
        mediaData = null
    }

    /**
     * Searches around the last dataPosition for the old item's mediaId; returns -1 for null input
     * or no match.
     */
    fun getNewPositionFromPreviousItem(oldImage: MediaItem?): Int {
        if (oldImage == null) {
            return -1
        }
        return findPositionById(oldImage.mediaId, dataPosition)
    }

    // retry 100 times
    private fun findPositionById(id: Long, relatedPos: Int): Int {
        if (isMediaItemMatchedByMediaId(mediaData, relatedPos, id)) {
            return relatedPos
        }

        // Alternates below and above relatedPos. For relatedPos 10 the order is 9, 11, 8, 12, and
        // so on out to 90 and 110, so -1 means no match within 100 either side.
        for (r in 1..100) {
            for (direction in -1..1 step 2) {
                val index = relatedPos + r * direction
                if (isMediaItemMatchedByMediaId(mediaData, index, id)) {
                    Log.d(
                        TAG, "findItemRange p=" + dataPosition + ", np=" + index
                    )
                    return index
                }
            }
        }

        Log.w(TAG, "findItemRange failed mi= $id , rp= $relatedPos")
        return -1
    }

    private fun isMediaItemMatchedByMediaId(
        data: MediaData?,
        pos: Int,
        mediaId: Long
    ): Boolean {
        // These bounds and null checks turn any out-of-range index into a miss instead of a read.
        if (pos < 0 || data == null || pos >= data.count) {
            return false
        }
        val media: MediaItem? = data.read(pos)
        return media != null && media.mediaId == mediaId
    }

    companion object {
        private const val TAG = "ViewerModel"
    }
}
