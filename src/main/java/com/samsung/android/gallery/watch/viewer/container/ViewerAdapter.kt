/*
 * Pager adapter for the viewer. It counts and finds items through the viewer model and picks a
 * holder class by mime type, inflating the same layout for both. On bind it gives each holder its
 * item and position before deciding the holder's transition state. The holder chosen for the
 * shared transition is kept until updateTransitionStatus, which makes it ready and forgets it.
 */
package com.samsung.android.gallery.watch.viewer.container

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.MimeType
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerHolder
import com.samsung.android.gallery.watch.viewer.gif2.GifViewHolder2
import com.samsung.android.gallery.watch.viewer.image.IImageViewerView
import com.samsung.android.gallery.watch.viewer.image.ImageViewerHolder
import com.samsung.android.gallery.watch.viewer.image.ImageViewerModel
import com.samsung.android.gallery.watch.viewer.image.ImageViewerPresenter

/**
 * One page per item of the viewer's data: a GIF page for a GIF, an image page otherwise. Under a
 * shared transition the page first bound at the start position shows the transition's stand-in
 * until updateTransitionStatus; every other page is ready at once.
 */
class ViewerAdapter<M : ViewerModel, V : IViewerView>(private val mModel: M, private val mView: V) :
    RecyclerView.Adapter<ContentViewerHolder<*, *, *>>() {
    private var mTransitionPrepared = false
    private var mTransitionHolder: ContentViewerHolder<*, *, *>? = null

    override fun getItemCount(): Int {
        return mModel.totalCount
    }

    override fun getItemViewType(position: Int): Int {
        // A position with no item yet is treated as an image page.
        val item = mModel.findMediaItemByPos(position)
        return if (item != null && MimeType.getMimeType(item.mimeType, item.path) == MimeType.GIF) VIEW_TYPE_GIF else VIEW_TYPE_IMAGE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewerHolder<*, *, *> {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.viewer_item_image, parent, false)
        return if (viewType == VIEW_TYPE_GIF) {
            GifViewHolder2(view, mView)
        } else {
            ImageViewerHolder<IImageViewerView, ImageViewerPresenter<IImageViewerView, ImageViewerModel>, ImageViewerModel>(view, mView)
        }
    }

    override fun onBindViewHolder(holder: ContentViewerHolder<*, *, *>, position: Int) {
        // With no item the holder is left as it was and gets no transition call.
        val item = mModel.findMediaItemByPos(position) ?: return
        holder.onBindView(item, position)
        if (!mTransitionPrepared && position == mModel.dataPosition && mView.supportSharedTransition()) {
            mTransitionPrepared = true
            mTransitionHolder = holder
            holder.prepareSharedTransition()
        } else {
            holder.readyTransition()
        }
    }

    override fun onViewRecycled(holder: ContentViewerHolder<*, *, *>) {
        holder.onViewRecycled()
    }

    fun updateTransitionStatus() {
        // A second call finds no holder and does nothing.
        mTransitionHolder?.readyTransition()
        mTransitionHolder = null
    }

    companion object {
        private const val VIEW_TYPE_IMAGE = 0
        private const val VIEW_TYPE_GIF = 1
    }
}
