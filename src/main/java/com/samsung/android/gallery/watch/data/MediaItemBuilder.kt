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

    private fun build(cursor: Cursor, support: MediaItem? = null): MediaItem {
        return getDefaultInfo(getHolder(cursor), support)
    }

    private fun getHolder(cursor: Cursor): CursorHolder {
        return CursorHolder.getCursorHolder(cursor, CursorHolder.CursorType.FILE_CURSOR)
    }

    /**
     * Fills support in place when one is given, otherwise builds a new item. Missing columns fall
     * back to -1 for id and dates, 0 for size, orientation and dimensions, and null for path and
     * title.
     */
    private fun getDefaultInfo(holder: CursorHolder, support: MediaItem?): MediaItem {
        var support = support
        // Every item built here is typed as Image, whatever the row holds.
        val mMediaType = MediaType.Image
        val mPath = holder.getString(holder.indexPath, null)
        val mDateTaken = holder.getLong(holder.indexDateTaken, -1)
        val mOrientation = holder.getInt(holder.indexOrientation, 0)
        val mWidth = holder.getInt(holder.indexWidth, 0)
        val mHeight = holder.getInt(holder.indexHeight, 0)
        val mMediaId = holder.getLong(holder.indexMediaId, -1)
        val mSize = holder.getLong(holder.indexSize, 0)
        val mTitle = holder.getString(holder.indexDisplayName, null)
        if (support != null) {
            support.mPath = mPath
            // A differing id is only logged, and the update still goes ahead.
            if (support.mediaId != mMediaId) {
                Log.w("MediaItemBuilder", "maybe wrong item update : " + support.mediaId + "/" + mMediaId)
            }
            support.setMediaId(mMediaId)
            support.mMediaType = mMediaType
            support.setMDateTaken(mDateTaken)
            support.mOrientation = mOrientation
            support.mFileSize = mSize
            support.mWidth = mWidth
            support.mHeight = mHeight
            support.mTitle = mTitle
        } else {
            support = MediaItem(
                    mPath,
                    mMediaId,
                    mMediaType,
                    mDateTaken,
                    mOrientation,
                    mSize,
                    mWidth,
                    mHeight,
                    mTitle
            )
        }
        // Lowercasing with Locale.ENGLISH keeps case mapping independent of the device locale, as
        // with the Turkish dotted and dotless i.
        support.mMimeType = holder.getString(holder.indexMimeType, "")
        if (support.mMimeType != null) {
            support.mMimeType = support.mMimeType!!.lowercase(Locale.ENGLISH)
        }
        support.setMDateAdded(holder.getLong(holder.indexDateAdded, -1))
        // Replaces the date-taken value that the constructor stored in mDateModified.
        support.mDateModified = holder.getLong(holder.indexDateModified, -1)
        return support
    }
}
