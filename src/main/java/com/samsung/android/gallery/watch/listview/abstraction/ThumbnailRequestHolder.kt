/*
 * Pairs a list view holder with its image view, media item and position, all captured once at
 * construction, so a thumbnail loaded elsewhere can be stored by setResult and later bound to the
 * holder by bindResult.
 */
package com.samsung.android.gallery.watch.listview.abstraction

import android.graphics.Bitmap
import android.widget.ImageView
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey

class ThumbnailRequestHolder private constructor(val viewHolder: ListViewHolder, private val view: ImageView?, val mediaItem: MediaItem?) :
    UniqueKey {
    private var mBitmap: Bitmap? = null
    var position = 0
        private set

    constructor(vh: ListViewHolder) : this(vh, vh.getImage(), vh.getMediaItem())

    init {
        // Position is read only here; if reading it throws out-of-bounds or null-pointer, it falls
        // back to -1.
        try {
            position = viewHolder.viewPosition
        } catch (e: IndexOutOfBoundsException) {
            position = -1
            Log.d("ThumbnailRequestHolder", "fail to getViewPosition : $e")
        } catch (e: NullPointerException) {
            position = -1
            Log.d("ThumbnailRequestHolder", "fail to getViewPosition : $e")
        }
    }

    fun setResult(bitmap: Bitmap?) {
        mBitmap = bitmap
    }

    fun bindResult() {
        // Binds null when setResult was never called.
        viewHolder.bindImage(mBitmap)
    }

    /**
     * Requests for the same image view share a key; with no view the key is 0.
     */
    override fun getKey(): Int { return view?.hashCode() ?: 0 }

    // True while the view is still tagged with this item's path
    fun checkImageUid(): Boolean { val tag = tag; return tag != null && tag == path }
    val tag: String? get() = view?.tag as String?
    val path: String? get() = mediaItem?.path
}
