/*
 * Accepts cursors that have a _data column and builds a MediaItem from the current row, returning
 * null for a null cursor.
 */
package com.samsung.android.gallery.watch.data

import android.database.Cursor

class LocalDataLoader : AbsMediaItemLoader() {
    override fun support(cursor: Cursor): Boolean {
        return cursor.getColumnIndex("_data") != -1
    }

    override fun getMediaItemInternal(cursor: Cursor?): MediaItem? {
        return if (cursor != null) MediaItemBuilder.create(cursor) else null
    }
}
