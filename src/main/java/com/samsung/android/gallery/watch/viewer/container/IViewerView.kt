/*
 * Operations of the viewer container screen: handing out the page holder at a pager position,
 * setting the adapter and pager position, and reporting transition, scroll and shared-transition
 * support.
 */
package com.samsung.android.gallery.watch.viewer.container

import com.samsung.android.gallery.watch.fragment.base.IMvpBaseView
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerHolder

interface IViewerView : IMvpBaseView {
    fun getContentViewHolder(pos: Int): ContentViewerHolder<*, *, *>?
    fun clearViewPager()
    fun isTransitionFinished(): Boolean
    fun isScrolling(): Boolean
    fun setViewPagerPos(pos: Int, smoothScroll: Boolean)
    fun setViewPagerAdapter(adapter: ViewerAdapter<*, *>, position: Int)
    fun getCurrentPagerPosition(): Int
    fun startPostponedEnterTransition()
    fun supportSharedTransition(): Boolean
}
