/*
 * Defines what a list view must provide to its presenter: click and long-click callbacks, media
 * data lookup by location key, scrolling, and toggling accessibility on the add-item view.
 * BaseListPresenter reads the layout manager to attach its overscroll listener and uses
 * getMediaData to reopen data on reload.
 */
package com.samsung.android.gallery.watch.listview.abstraction

import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.base.IMvpBaseView
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.ListViewHolder

interface IBaseListView : IMvpBaseView {
    fun onListItemClick(holder: ListViewHolder?, position: Int, item: MediaItem?)
    fun onListItemLongClick(holder: ListViewHolder?, position: Int, item: MediaItem?): Boolean
    fun getMediaData(locationKey: String?): MediaData?
    fun scrollListToPosition(position: Int, offset: Int)
    fun disableAccessibilityForAddItemView()
    fun enableAccessibilityForAddItemView()
    fun afterBindViewHolder(holder: ListViewHolder?, position: Int)
    /**
     * A null or non-grid layout manager means the presenter attaches no overscroll listener.
     */
    fun getLayoutManager(): RecyclerView.LayoutManager?
    fun getListView(): GalleryListView?
    fun getAllItems(): Array<MediaItem?>
    fun publishThumbnailLoadDone()
}
