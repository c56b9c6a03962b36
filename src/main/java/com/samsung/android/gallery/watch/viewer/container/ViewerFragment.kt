/*
 * Hosts a ViewPager2 of content viewers and relays paging events to a ViewerPresenter created with
 * the shared Blackboard. onViewCreated asks the presenter to build an adapter, which comes back
 * through setViewPagerAdapter, so bindView must have run first for mViewPager to be non-null. Page
 * selection and scroll state flow from mPageChangeListener to the presenter. mIsScrolling and
 * mPrevPosition keep the last scroll state and page for isScrolling and the swipe analytics. When
 * shared transitions are supported, the enter transition is postponed, and a listener notifies the
 * adapter once it ends.
 */
package com.samsung.android.gallery.watch.viewer.container

import android.annotation.SuppressLint
import android.os.Bundle
import android.transition.Transition
import android.transition.TransitionInflater
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.seslGetListView
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.SimpleTransitionListener
import com.samsung.android.gallery.watch.databinding.FragmentViewerBinding
import com.samsung.android.gallery.watch.fragment.base.MvpBaseFragment
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerHolder
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerModel
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerPresenter
import com.samsung.android.gallery.watch.viewer.abstraction.IContentViewerView

class ViewerFragment : MvpBaseFragment<IViewerView, ViewerPresenter<IViewerView>>(), IViewerView {
    private var mBinding: FragmentViewerBinding? = null
    private var mViewPager: ViewPager2? = null
    private var mAdapter: ViewerAdapter<*, *>? = null

    /**
     * Null until the first onPageSelected, so the first selection only records a baseline and logs
     * no swipe direction.
     */
    private var mPrevPosition: Int? = null
    /**
     * True while dragging or settling and false once idle; returned by isScrolling.
     */
    private var mIsScrolling = false

    override fun createPresenter(): ViewerPresenter<IViewerView> {
        return ViewerPresenter<IViewerView>(mBlackboard, this)
    }

    override fun onResume() {
        super.onResume()
        // Requests pager focus on each resume; does nothing if the view was already released.
        mViewPager?.requestFocus()
    }

    override fun getContentViewHolder(pos: Int): ContentViewerHolder<IContentViewerView, ContentViewerPresenter<IContentViewerView?, ContentViewerModel?>?, ContentViewerModel?>? {
        // Finds the holder through the pager's inner list view; the result is null when no holder
        // is attached for pos.
        return mViewPager?.seslGetListView()?.findViewHolderForAdapterPosition(pos) as ContentViewerHolder<IContentViewerView, ContentViewerPresenter<IContentViewerView?, ContentViewerModel?>?, ContentViewerModel?>?
    }

    override fun clearViewPager() {
        // Uses !!, so it must run before releaseView clears mViewPager.
        mViewPager!!.unregisterOnPageChangeCallback(mPageChangeListener)
    }

    override fun isTransitionFinished(): Boolean {
        return true
    }

    override fun startPostponedEnterTransition() {
        // When nested, delegates to the parent fragment so its postponed transition is the one
        // resumed; otherwise resumes this fragment's own.
        val parent = parentFragment
        if (parent != null) {
            parent.startPostponedEnterTransition()
        } else {
            super.startPostponedEnterTransition()
        }
    }

    override fun onBezelRotation(left: Boolean) {
        // Logs one of two event codes depending on rotation direction; nothing else is done here.
        if (left) {
            AnalyticsLogger.postLog("WGAL002", "GDT0006")
        } else {
            AnalyticsLogger.postLog("WGAL002", "GDT0007")
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun isScrolling(): Boolean {
        return mIsScrolling
    }

    override fun setViewPagerPos(pos: Int, smoothScroll: Boolean) {
        mViewPager?.setCurrentItem(pos, smoothScroll)
    }

    override fun setViewPagerAdapter(adapter: ViewerAdapter<*, *>, position: Int) {
        // The transition is postponed and inflated before the adapter is attached. The item at
        // position is published under the Blackboard key so readers of that key can find it.
        if (supportSharedTransition()) {
            postponeEnterTransition()
            setSharedElementEnterTransition(
                TransitionInflater.from(activity)
                    .inflateTransition(R.transition.image_shared_element_transition)
            )
            mBlackboard.publish("data://MEDIA_ITEM_BY_POSITION", mPresenter?.getModel()?.findMediaItemByPos(position))
            val sharedElementEnterTransition = sharedElementEnterTransition as Transition?
            if (sharedElementEnterTransition != null) {
                // The listener removes itself when the transition ends, so each adapter set adds
                // it for one run.
                sharedElementEnterTransition.addListener(listener)
            }
        }
        mViewPager?.adapter = adapter
        // Jumps without animation so the start page shows at once rather than scrolling from page
        // 0.
        mViewPager?.setCurrentItem(position, false)
        mAdapter = adapter
    }

    @SuppressLint("WrongConstant")
    override fun bindView(view: View) {
        super.bindView(view)
        mBinding = FragmentViewerBinding.bind(view)
        mViewPager = mBinding!!.viewPager
        // Keeps one page on each side bound, so getContentViewHolder can usually find neighbours
        // of the current page.
        mViewPager?.offscreenPageLimit = 1
        // Registered here and removed in clearViewPager.
        mViewPager?.registerOnPageChangeCallback(mPageChangeListener)
        AnalyticsLogger.postLog("WGAL002", "GDT0001")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mPresenter?.createViewerAdapter()
    }

    override fun releaseView() {
        super.releaseView()
        // Only the pager reference is cleared; mBinding and mAdapter stay set.
        mViewPager = null
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_viewer
    }

    override fun getCurrentPagerPosition(): Int {
        // The !! means this throws if called after releaseView.
        return mViewPager!!.currentItem
    }

    override fun getSharedViewList(blackboard: Blackboard): ArrayList<View>? {
        return blackboard.pop("data://shared_view/sharing") as ArrayList<View>?
    }

    private val mPageChangeListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            Log.v(getTAG(), "onPageSelected to $position")
            // The presenter is told first, even for the initial selection that logs nothing.
            mPresenter?.onPageSelected(position)
            if (mPrevPosition == null) {
                mPrevPosition = position
                return
            }
            // Only adjacent moves are logged. For example, 4 to 5 gives 1 and 5 to 4 gives -1,
            // while 2 to 7 gives 5, logs nothing, and still moves the baseline.
            val signedValue = position - mPrevPosition!!
            if (signedValue == 1) {
                AnalyticsLogger.postLog("WGAL002", "GDT0004")
            } else if (signedValue == -1) {
                AnalyticsLogger.postLog("WGAL002", "GDT0005")
            }
            mPrevPosition = position
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            Log.d(getTAG(), "onPageScrollStateChanged $state")
            // DRAGGING also starts a drag in the presenter, while SETTLING only marks scrolling. A
            // smooth setCurrentItem can therefore set mIsScrolling without onViewerDragBegin, and
            // IDLE clears the flag and calls onViewerDragEnd.
            when (state) {
                ViewPager2.SCROLL_STATE_DRAGGING -> {
                    mIsScrolling = true
                    mPresenter?.onViewerDragBegin()
                }

                ViewPager2.SCROLL_STATE_IDLE -> {
                    mIsScrolling = false
                    mPresenter?.onViewerDragEnd()
                }

                ViewPager2.SCROLL_STATE_SETTLING -> {
                    mIsScrolling = true
                }
            }
        }
    }

    private var listener: SimpleTransitionListener = object : SimpleTransitionListener() {
        override fun onTransitionEnd(transition: Transition) {
            // Lets the adapter update its transition status, then detaches so this fires once per
            // added transition.
            mAdapter?.updateTransitionStatus()
            transition.removeListener(this)
        }
    }
}
