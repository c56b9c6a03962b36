/*
 * Binds gallery items into selection rows: each row is an ImageSelectionViewHolder using medium
 * thumbnails, with its checked state read from the ISelectionView by position. A
 * "selection-changed" payload refreshes only that checked state instead of a full rebind. When the
 * view supports a shared transition, the first bound row is kept so updateTransitionEnd can signal
 * it later. After a data change, the view is asked to restore the selection from the new file ids.
 */
package com.samsung.android.gallery.watch.selection2

import android.view.LayoutInflater
import android.view.ViewGroup
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.databinding.RecyclerItemSelectionImageLayoutBinding
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.listview.abstraction.BaseListViewAdapter
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind

class SelectionViewAdapter(view: ISelectionView, locationKey: String)
    : BaseListViewAdapter<ISelectionView>(view, locationKey) {
    lateinit var mHolder: ImageSelectionViewHolder
    init {
        thumbnailKind = ThumbKind.MEDIUM_KIND
    }

    override fun onCreateViewHolder(parent: ViewGroup , viewType: Int): ListViewHolder {
        return ImageSelectionViewHolder(
            RecyclerItemSelectionImageLayoutBinding.inflate(LayoutInflater.from(context)),
            viewType
        )
    }

    override fun setListeners(viewHolder: ListViewHolder) {
        super.setListeners(viewHolder)
        //add selection listener for holder if selection is supported
        if (viewHolder.isSelection()) {
            viewHolder.setSelectListener {
                // The holder asks for the current selected count; it gets 0 when the view is gone.
                return@setSelectListener mView?.getSelectedCount() ?: 0
            }
        }
    }

    override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        if (viewHolder is ImageSelectionViewHolder) {
            // mIsFirst limits transition setup to the first row bound, and only if the view
            // supports it.
            if (mIsFirst && mView?.supportSharedTransition() == true) { //Shared Transition
                mIsFirst = false
                mHolder = viewHolder
                viewHolder.prepareSharedTransition(mView!!)
            }
            mView?.let { viewHolder.setChecked(it.isSelected(position)) }
        }
    }

    override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int, payloads: MutableList<Any>) {
        // Any other payload goes to the base class bind.
        if (payloads.contains("selection-changed")) {
            if (viewHolder is ImageSelectionViewHolder) {
                mView?.let { viewHolder.setChecked(it.isSelected(position)) }
            }
        } else {
            super.onBindViewHolder(viewHolder, position, payloads)
        }
    }

    override fun applySharedTransitionChanges(holder: ListViewHolder?, position: Int, item: MediaItem?) {
        //No Need for Selection View
    }

    override fun onDataChanged() {
        super.onDataChanged()
        mView?.restoreSelectionOnDataChanged(mMediaData?.fileIds)
    }

    /**
     * This is set to false after the first transition setup and is never reset in this class.
     */
    private var mIsFirst = true
    /**
     * This must run only after a transition bind has set mHolder, because reading an unset
     * lateinit throws.
     */
    fun updateTransitionEnd() {
        mHolder.onTransitionComplete()
    }
}
