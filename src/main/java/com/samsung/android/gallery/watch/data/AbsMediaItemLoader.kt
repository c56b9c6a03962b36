package com.samsung.android.gallery.watch.data

import android.database.Cursor

/**
 * One kind of cursor row that MediaItemLoader can turn into a MediaItem.
 */
abstract class AbsMediaItemLoader {
    abstract fun support(cursor: Cursor): Boolean

    abstract fun getMediaItemInternal(cursor: Cursor?): MediaItem?
}
