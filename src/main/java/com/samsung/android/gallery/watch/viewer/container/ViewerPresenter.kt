/*
 * Presents a paged media viewer on a Blackboard, backed by a ViewerModel over MediaData.
 * onViewCreated opens the data for the viewer's location key, sets the starting position and
 * registers a change listener. onViewDestroyed undoes this by unregistering, recycling and
 * dropping the adapter. Page selections reach the model through a delayed UI post, and data
 * changes are moved to the UI thread. There they either refresh the adapter or, while the pager
 * scrolls, wait for the drag to end. The viewer is closed when the data becomes empty or when
 * handled events find one page left.
 */
package com.samsung.android.gallery.watch.viewer.container

import android.os.Bundle
import android.view.View

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaDataFactory
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.base.MvpBasePresenter
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerHolder
import com.samsung.android.gallery.watch.viewer.abstraction.IContentViewerView

class ViewerPresenter<V : IViewerView> (bb: Blackboard, view: V) : MvpBasePresenter<V>(bb, view) {
    private val mModel: ViewerModel = ViewerModel()
    /**
     * Set when a data change arrives mid-scroll; onViewerDragEnd clears it and runs the deferred
     * update.
     */
    private var mPendingUpdate = false
    private var mViewerAdapter: ViewerAdapter<*, *>? = null
    /**
     * Filled by onDeleteSelection and compared against the adapter count in handleEvent.
     */
    private var deleteArrayList: ArrayList<Int>? = null
    /**
     * Holder that last received onSlideIn; selectPage compares against it to tell a real page
     * change from a re-selection of the same page.
     */
    private var mCurrentHolder: IContentViewerView? = null

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("command://DeleteSelection",
            SubscriberListener({ data: Any?, args: Bundle? -> onDeleteSelection(data, args) }
            )))
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Runs only when a viewer data key exists; otherwise mediaData stays null and isDestroyed
        // reports true.
        getLocationKeyForData()?.let {
            mModel.mediaData = MediaDataFactory.getInstance(mBlackboard).open(it)
            mModel.setPosition(ArgumentsUtil.getArgValue(mLocationKey, "position", 0))
            mModel.registerListener(mDataChangeListener)
        }
    }

    override fun onViewDestroyed() {
        super.onViewDestroyed()
        mView.clearViewPager()
        mModel.unregisterListener(mDataChangeListener)
        mModel.recycle()
        mViewerAdapter = null
    }

    fun onPageSelected(position: Int) {
        // Waits 50 ms and then runs on the UI thread; each call posts its own selectPage, so rapid
        // swipes are applied in order.
        ThreadUtil.postOnUiThreadDelayed({ selectPage(position) }, 50)
    }

    private fun selectPage(position: Int) {
        mModel.setPosition(position)

        val holder = currentContentViewHolder
        // Same holder means the page did not change, so only its item is refreshed, and only when
        // isInternalDataChanged returns true.
        if (mCurrentHolder == holder) {
            val newItem = mModel.findMediaItemByPos(position)
            if (isInternalDataChanged(mCurrentHolder?.getMediaItem(), newItem)) {
                Log.d(tag, "onPageChanged skip. MediaItem: ${newItem?.mediaId}")
                mCurrentHolder?.updateMediaItem(newItem, position)
            }
            return
        }
        // The old holder slides out before the new one slides in, so two holders are never active
        // at once.
        mCurrentHolder?.onSlideOut()
        mCurrentHolder = holder
        mCurrentHolder?.onSlideIn()

        // preload the neighbouring pages
        if (position > 0) {
            val prevHolder = mView.getContentViewHolder(position - 1)
            prevHolder?.preloadHighQualityBitmap()
        }
        if (position < mModel.totalCount - 1) {
            val nextHolder = mView.getContentViewHolder(position + 1)
            nextHolder?.preloadHighQualityBitmap()
        }
    }

    private fun isInternalDataChanged(oldItem: MediaItem?, newItem: MediaItem?): Boolean {
        // True only when oldItem is non-null and equals newItem; a null old item gives false.
        return oldItem?.equals(newItem) == true
    }

    fun onViewerDragBegin() {
        currentContentViewHolder?.onViewerDragBegin()
    }

    fun onViewerDragEnd() {
        // Any deferred data update is applied before the holder is told the drag ended.
        if (mPendingUpdate) {
            mPendingUpdate = false
            update()
        }
        currentContentViewHolder?.onViewerDragEnd()
    }

    override fun onViewResumed() {
        super.onViewResumed()
        resumeContentViewHolder()
    }

    override fun onViewPaused() {
        super.onViewPaused()
        pauseContentViewHolder()
    }

    private fun resumeContentViewHolder() {
        currentContentViewHolder?.onResume()
    }

    private fun pauseContentViewHolder() {
        currentContentViewHolder?.onPause()
    }

    /**
     * Looked up again on every access from the model position, so it follows setPosition
     * immediately.
     */
    private val currentContentViewHolder: ContentViewerHolder<*, *, *>?
        get() = mView.getContentViewHolder(
            mModel.dataPosition)

    fun getModel(): ViewerModel {
        return mModel
    }

    private fun getLocationKeyForData(): String? {
        return DataKey.getViewerDataKey(mLocationKey)
    }

    fun createViewerAdapter() {
        // Built once; later calls do nothing until onViewDestroyed clears the field. handleEvent
        // and update dereference it with !!, so they expect this to have run.
        if (mViewerAdapter == null) {
            mViewerAdapter = ViewerAdapter(mModel, mView)
            mView.setViewPagerAdapter(mViewerAdapter!!, mModel.dataPosition)
        }
    }

    override fun handleEvent(msg: EventMessage): Boolean {
        if (msg.what == 300) {
            mView.getCurrentPagerPosition()
            if (mViewerAdapter!!.getItemCount() == 1) {
                finishViewer("forceSwipe")
            }
        }
        if (msg.what == 301) {
            // Closes when a single page remains, or when the stored delete list is as long as the
            // adapter's item count.
            if (mViewerAdapter!!.getItemCount() == 1) {
                finishViewer("forceSwipeSelection")
            } else if (deleteArrayList != null) {
                val adapterCount = mViewerAdapter!!.getItemCount()
                if (deleteArrayList != null && adapterCount == deleteArrayList!!.size) {
                    finishViewer("forceSwipeSelection")
                }
            }
        }
        return super.handleEvent(msg)
    }

    private fun finishViewer(from: String) {
        // A first fragment asks the host to end itself, while any other fragment publishes a move
        // command to finish only this fragment.
        if (mView.isFirstFragment()) {
            mBlackboard.publishEvent("command://request_suicide", null)
        } else {
            Log.d(tag, "finishViewer $from")
            mBlackboard.publish("command://MoveCMD", "command://MoveCMD/FinishFragment")
        }
    }

    override fun isDestroyed(): Boolean {
        return mModel.mediaData == null || super.isDestroyed()
    }

    private val mDataChangeListener: MediaData.OnDataChangeListener = object : MediaData.SimpleDataChangeListener() {
        override fun onDataChanged() {
            // Data may change on any thread, but the pager and adapter are touched only on the UI
            // thread.
            if (ThreadUtil.isMainThread()) {
                onDataChangedInternal()
            } else {
                ThreadUtil.postOnUiThread(Runnable { onDataChangedInternal() })
            }
        }

        fun onDataChangedInternal() {
            this@ViewerPresenter.onDataChangedOnUi()
        }
    }

    fun onDataChangedOnUi() {
        // A skipped change is dropped, not queued, so a later change is needed to refresh the
        // view.
        if (!mView.isViewReady() || isDestroyed() || !mView.isTransitionFinished()) {
            Log.w(tag, "onDataChangedOnUi skip {" +
                    (if (mView.isViewReady()) "view" else "no-view") + "," +
                    (if (mView.isTransitionFinished()) "finished" else "not-finished") + "}"
            )
            return
        }
        Log.d(tag, "onDataChangedOnUi { " + mModel.dataPosition + ", " + mModel.totalCount)
        // Emptiness is checked before the adapter, so an empty model closes the viewer even if no
        // adapter exists.
        if (mModel.hasNoItem()) {
            Log.d(tag, "NoItem")
            finishViewer("onDataChangedOnUi")
        } else if (mViewerAdapter == null) {
            Log.d(tag, "onDataChangedOnUi, but adapter null")
        } else {
            updateAdapter()
        }
    }

    private fun updateAdapter() {
        if (mView.isScrolling()) {
            mPendingUpdate = true
            Log.d(tag, "pending update adapter on scroll")
        } else {
            update()
        }
    }

    private fun update() {
        Log.d(tag, "updateAdapter oc= " + mViewerAdapter!!.getItemCount() + ", op=" + mModel.dataPosition)
        // Re-finds the item currently on screen after the data changed.
        val holder = currentContentViewHolder
        val item = holder?.getMediaItem()

        val newPosition: Int = mModel.getNewPositionFromPreviousItem(item)
        var np = 0
        // A negative result means the old item was not found, so the model's current position is
        // kept.
        if (isMediaItemChanged(newPosition)) {
            np = mModel.dataPosition
        } else {
            np = newPosition
        }
        mViewerAdapter!!.notifyDataSetChanged()
        val nc = mViewerAdapter!!.getItemCount()
        Log.d(tag, "updateAdapter nc:" + nc + ", np: " + newPosition + ", mp: " + mModel.dataPosition)

        // Example: the shown item moved from 3 to 2 while dataPosition stays 3, so np is 2 and the
        // pager moves to 2 without animation. If the count drops to 3 while the pager sits at 3,
        // it animates to page 2 instead.
        val viewPositionChanged = np != mModel.dataPosition
        Log.d(tag, "updateAdapter nc:" + nc + ", np: " + np + ", viewPositionChanged: " + viewPositionChanged)

        if (viewPositionChanged) {
            if (mView.getCurrentPagerPosition() >= nc) {
                mView.setViewPagerPos((nc - 1), true)
            } else {
                mView.setViewPagerPos(np, false)
            }
        }

    }

    private fun onDeleteSelection(data: Any?, args: Bundle?) {
        // The payload must be a Bundle; the entry is erased after reading so the command is
        // consumed once.
        val bundle = data as Bundle
        deleteArrayList = bundle.getIntegerArrayList("data://viewer_selected_items")

        bundle.getInt("data://first_selection")

        mBlackboard.erase("command://DeleteSelection")
    }

    private fun isMediaItemChanged(pos: Int): Boolean {
        // Any negative position counts as changed.
        return pos < 0
    }
}
