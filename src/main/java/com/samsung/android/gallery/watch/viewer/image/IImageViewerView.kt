/*
 * View contract for an image viewer page: location key, view-state restore and setting an item's
 * bitmap.
 */
package com.samsung.android.gallery.watch.viewer.image

import android.graphics.Bitmap

import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.viewer.abstraction.IContentViewerView

interface IImageViewerView : IContentViewerView {
    fun getLocationKey(): String?
    fun restoreViewInfo()
    fun setImage(item: MediaItem, bitmap: Bitmap)
}
