package com.samsung.android.gallery.watch.data

import android.database.Cursor

/**
 * Turns cursor rows into MediaItems through the first loader that supports the cursor.
 */
object MediaItemLoader {
    private val sLoaders = listOf<AbsMediaItemLoader>(LocalDataLoader())

    interface OnMediaItemLoadingListener {
        fun onMediaItemLoadingCompleted(item: MediaItem?)
    }

    interface LoadingStatusInformer

    /**
     * Synchronized on the cursor, so a swap that holds the old cursor's monitor waits for it.
     */
    fun loadMediaItem(cursor: Cursor?, position: Int): MediaItem? {
        if (cursor == null) return null
        synchronized(cursor) {
            return if (cursor.moveToPosition(position)) load(cursor) else null
        }
    }

    /**
     * Builds the item of the cursor's current row.
     */
    fun load(cursor: Cursor): MediaItem {
        return sLoaders.firstOrNull { it.support(cursor) }?.getMediaItemInternal(cursor)
                ?: MediaItemBuilder.create(cursor)
    }
}
