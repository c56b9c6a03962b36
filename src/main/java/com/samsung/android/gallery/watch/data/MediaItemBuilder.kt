/*
 * Reads the current row of a file cursor into a MediaItem. Column positions come from a
 * CursorHolder of type FILE_CURSOR, and missing columns fall back to default values. create passes
 * no item to build, so it always returns a new MediaItem, while build can also refill an existing
 * one. Mime type and modification date are set after either branch, so new and reused items get
 * them the same way.
 */
package com.samsung.android.gallery.watch.data

import android.database.Cursor
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.abstraction.MediaType
import java.util.Locale

/**
 * Build MediaItem from cursor
 */
object MediaItemBuilder {
    fun create(cursor: Cursor): MediaItem {
        return build(cursor)
    }

    private fun build(cursor: Cursor, item: MediaItem? = null): MediaItem {
        return getDefaultInfo(getHolder(cursor), item)
    }

    private fun getHolder(cursor: Cursor): CursorHolder {
        return CursorHolder.getCursorHolder(cursor, CursorHolder.CursorType.FILE_CURSOR)
    }

    /**
     * Fills item in place when one is given, otherwise builds a new item. Missing columns fall
     * back to -1 for id and dates, 0 for size, orientation and dimensions, and null for path and
     * title.
     */
    private fun getDefaultInfo(holder: CursorHolder, item: MediaItem?): MediaItem {
        var item = item
        // Every item built here is typed Image, whatever the row holds.
        val mediaType = MediaType.Image
        val path = holder.getString(holder.indexPath, null)
        val dateTaken = holder.getLong(holder.indexDateTaken, -1)
        val orientation = holder.getInt(holder.indexOrientation, 0)
        val width = holder.getInt(holder.indexWidth, 0)
        val height = holder.getInt(holder.indexHeight, 0)
        val mediaId = holder.getLong(holder.indexMediaId, -1)
        val size = holder.getLong(holder.indexSize, 0)
        val title = holder.getString(holder.indexDisplayName, null)
        if (item != null) {
            item.mPath = path
            // A differing id is only logged, and the row's other fields still overwrite the item.
            if (item.mediaId != mediaId) {
                Log.w("MediaItemBuilder", "maybe wrong item update : " + item.mediaId + "/" + mediaId)
            }
            item.setMediaId(mediaId)
            item.mMediaType = mediaType
            item.setDateTaken(dateTaken)
            item.mOrientation = orientation
            item.mFileSize = size
            item.mWidth = width
            item.mHeight = height
            item.mTitle = title
        } else {
            // The fourth argument fills the constructor's dateModified slot with the date-taken
            // value. The date-modified read at the end replaces it, so the final value comes from
            // the date-modified column.
            item = MediaItem(
                    path,
                    mediaId,
                    mediaType,
                    dateTaken,
                    orientation,
                    size,
                    width,
                    height,
                    title
            )
        }
        // A missing mime column yields "" rather than null, and the null check guards against the
        // holder returning null anyway.
        item.mMimeType = holder.getString(holder.indexMimeType, "")
        if (item.mMimeType != null) {
            // Locale.ENGLISH keeps lowercasing independent of the device locale, so "IMAGE/JPEG"
            // becomes "image/jpeg" even under a Turkish locale.
            item.mMimeType = item.mMimeType!!.lowercase(Locale.ENGLISH)
        }
        item.setDateAdded(holder.getLong(holder.indexDateAdded, -1))
        // Runs after both branches, so reused items get the new date too, overriding any value the
        // constructor set.
        item.mDateModified = holder.getLong(holder.indexDateModified, -1)
        return item
    }
}
