/*
 * Base RecyclerView adapter that routes each holder's click, long-click and image-bound events
 * into overridable hooks. Every bind attaches three adapter-owned listener objects to the holder.
 * Clicks are logged and posted to analytics, then passed through handleItemClick to
 * onListItemClickInternal. Long clicks go to onListItemLongClickInternal, and image binds go to
 * onBindImageInternal. Subclasses must create their own holders, since the default throws for
 * every view type.
 */
package com.samsung.android.gallery.watch.listview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaItem

abstract class GalleryRecyclerAdapter<VH : ListViewHolder> : RecyclerView.Adapter<VH>() {
    /**
     * One instance is shared by all holders, so the position and subIndex passed in are the only
     * way to tell rows apart.
     */
    private val mOnItemClickListener: ListViewHolder.OnItemClickListener = object : ListViewHolder.OnItemClickListener {
        override fun onItemClick(vh: ListViewHolder, position: Int, item: MediaItem, subIndex: Int) {
            Log.d(TAG, "onItemClick {$position,$subIndex}")
            AnalyticsLogger.postLog("WGAL001", "GALTHUB0002")
            handleItemClick(vh, position, item, subIndex)
        }
    }
    private val mOnItemLongClickListener: ListViewHolder.OnItemLongClickListener = object : ListViewHolder.OnItemLongClickListener {
        override fun onItemLongClick(holder: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int): Boolean {
            Log.d(TAG, "onItemLongClick {$position,$subIndex}")
            AnalyticsLogger.postLog("WGAL001", "GALTHUB0003")
            // The subclass's Boolean is handed back to the holder unchanged.
            return onListItemLongClickInternal(holder, position, item, subIndex)
        }
    }
    private val mOnBindImageListener: ListViewHolder.OnImageBindListener = object : ListViewHolder.OnImageBindListener {
        override fun onImageBound(position: Int, holder: ListViewHolder) {
            onBindImageInternal(position, holder)
        }
    }
    protected val TAG: String = javaClass.simpleName

    override fun onBindViewHolder(viewHolder: VH, position: Int) {
        // Rebinding reattaches the same listeners, so a recycled holder keeps reporting to this
        // adapter.
        setListeners(viewHolder)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        throw AssertionError("undefined view type : $viewType")
    }

    protected open fun setListeners(viewHolder: VH) {
        viewHolder.setOnItemClickListener(mOnItemClickListener)
        viewHolder.setOnItemLongClickListener(mOnItemLongClickListener)
        viewHolder.setOnBindImageListener(mOnBindImageListener)
    }

    fun checkIfEmpty(): Boolean {
        // itemCount includes non-data rows, so a list holding only header rows is not empty here.
        return itemCount == 0
    }

    /**
     * The item is widened to nullable here even though the click listener always supplies one.
     */
    protected open fun handleItemClick(vh: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int) {
        onListItemClickInternal(vh, position, item, subIndex)
    }

    protected abstract fun onListItemClickInternal(vh: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int)

    protected abstract fun onListItemLongClickInternal(vh: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int): Boolean

    protected open fun onBindImageInternal(position: Int, holder: ListViewHolder) {}

    // Negative view types mark non-data rows
    fun isData(position: Int): Boolean {
        return getItemViewType(position) >= 0
    }

    fun supportEmptyDescription(): Boolean {
        // This is not open, so every subclass reports true.
        return true
    }
}
