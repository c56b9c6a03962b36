/*
 * Caches a cursor's column indices so that typed getters can read the current row by index. A
 * getter falls back to a caller-supplied default whenever an index is -1, which means the column
 * was not found. Holders are shared through a ten-entry LRU map keyed by the cursor's hashCode,
 * and getCursorHolder either returns the cached holder or builds a new one.
 */
package com.samsung.android.gallery.watch.data

import android.database.Cursor
import com.samsung.android.gallery.support.utils.LruCache

class CursorHolder(private val mCursor: Cursor, type: CursorType) {

    /**
     * Every index starts at -1, and the getters treat -1 as an absent column.
     */
    var indexMediaId = -1
        private set
    var indexPath = -1
        private set
    /**
     * Nothing in this class assigns indexDateTaken, so it stays -1 and its reads always return the
     * default.
     */
    var indexDateTaken = -1
        private set
    var indexDateAdded = -1
        private set
    var indexDateModified = -1
        private set
    var indexOrientation = -1
        private set
    var indexSize = -1
        private set
    var indexWidth = -1
        private set
    var indexHeight = -1
        private set
    var indexMimeType = -1
        private set
    var indexDisplayName = -1
        private set

    enum class CursorType {
        FILE_CURSOR
    }

    init {
        // Indices are resolved only for FILE_CURSOR; for any other type they all stay -1.
        if (type == CursorType.FILE_CURSOR) {
            setFileIndex(mCursor)
        }
    }

    // Some columns are looked up without keeping their index.
    private fun setFileIndex(cursor: Cursor) {
        indexMediaId = cursor.getColumnIndex("_id")
        cursor.getColumnIndex("media_type")
        indexPath = cursor.getColumnIndex("_data")
        indexOrientation = cursor.getColumnIndex("orientation")
        indexSize = cursor.getColumnIndex("_size")
        indexWidth = cursor.getColumnIndex("width")
        indexHeight = cursor.getColumnIndex("height")
        indexMimeType = cursor.getColumnIndex("mime_type")
        indexDateModified = cursor.getColumnIndex("date_modified")
        indexDateAdded = cursor.getColumnIndex("date_added")
        cursor.getColumnIndex("relative_path")
        indexDisplayName = cursor.getColumnIndex("_display_name")
        cursor.getColumnIndex("bucket_id")
    }

    fun getInt(index: Int, def: Int): Int {
        // The value is read from the cursor's current row, so the caller must position the cursor
        // first. For example, if there is no width column, getInt(indexWidth, 0) returns 0 without
        // touching the cursor.
        return if (index >= 0) mCursor.getInt(index) else def
    }

    fun getLong(index: Int, def: Long): Long {
        return if (index >= 0) mCursor.getLong(index) else def
    }

    fun getString(index: Int, def: String?): String? {
        return if (index >= 0) mCursor.getString(index) else def
    }

    companion object {
        val sMap = LruCache<Int, CursorHolder>(10)
        fun getCursorHolder(cursor: Cursor, type: CursorType): CursorHolder {
            val key = createHashKey(cursor)
            // On a cache hit, the holder comes back as it was first built, and the type passed now
            // is not used.
            return sMap.get(key) ?: run {
                CursorHolder(cursor, type).also {
                    sMap.put(key, it)
                }
            }
        }

        fun createHashKey(cursor: Cursor): Int {
            // The key is only the hash code, so cursors with equal hash codes get the same holder.
            return cursor.hashCode()
        }
    }
}
