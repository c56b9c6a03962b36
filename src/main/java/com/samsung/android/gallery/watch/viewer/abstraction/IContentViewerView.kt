/*
 * Operations a viewer page offers: reading and replacing its bound item, and being told when it
 * slides in or out.
 */
package com.samsung.android.gallery.watch.viewer.abstraction

import com.samsung.android.gallery.watch.data.MediaItem

/**
 * One page of the viewer, as the viewer's presenter drives it.
 */
interface IContentViewerView {
    fun getMediaItem(): MediaItem?
    fun updateMediaItem(item: MediaItem?, position: Int)
    fun onSlideIn()
    fun onSlideOut()
}
