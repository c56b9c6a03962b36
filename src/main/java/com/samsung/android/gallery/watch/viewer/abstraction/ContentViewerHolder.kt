/*
 * Base view holder for a viewer page: it implements the page view and forwards binding, recycling,
 * slide, drag and lifecycle calls to its presenter. The presenter lives as long as the holder, so
 * later binds reuse it. Before the first bind every call does nothing, and getMediaItem returns
 * null.
 */
package com.samsung.android.gallery.watch.viewer.abstraction

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.utils.StringCompat
import com.samsung.android.gallery.watch.data.MediaItem

/**
 * A viewer page. Its presenter is made on the first bind, once the subclass is fully built.
 */
abstract class ContentViewerHolder<V : IContentViewerView?, P : ContentViewerPresenter<*, *>?, M : ContentViewerModel?>(view: View) :
    RecyclerView.ViewHolder(view), IContentViewerView {
    open val TAG: StringCompat = StringCompat("ContentViewerHolder")

    protected var mPresenter: P? = null

    /**
     * Called once per holder, on its first bind.
     */
    protected abstract fun createPresenter(): P

    open fun onBindView(item: MediaItem?, position: Int) {
        if (mPresenter == null) {
            mPresenter = createPresenter()
        }
        mPresenter?.onBindView(item, position)
    }

    /**
     * Recycling keeps the presenter; the next onBindView reuses it.
     */
    open fun onViewRecycled() {
        mPresenter?.onViewRecycled()
    }

    /**
     * Pages without a shared-transition stand-in have nothing to prepare or wait for.
     */
    open fun prepareSharedTransition() {}

    /**
     * Does nothing by default; ViewerAdapter calls it for every page it binds outside a pending
     * shared transition.
     */
    open fun readyTransition() {}

    open fun preloadHighQualityBitmap() {}

    fun onViewerDragBegin() {
        mPresenter?.onViewerDragBegin()
    }

    fun onViewerDragEnd() {
        mPresenter?.onViewerDragEnd()
    }

    fun onResume() {
        mPresenter?.onResume()
    }

    fun onPause() {
        mPresenter?.onPause()
    }

    override fun getMediaItem(): MediaItem? {
        return mPresenter?.getMediaItem()
    }

    override fun updateMediaItem(item: MediaItem?, position: Int) {
        mPresenter?.updateMediaItem(item, position)
    }

    override fun onSlideIn() {
        mPresenter?.onSlideIn()
    }

    override fun onSlideOut() {
        mPresenter?.onSlideOut()
    }
}
