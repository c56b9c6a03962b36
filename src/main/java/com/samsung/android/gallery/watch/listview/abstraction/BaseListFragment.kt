/*
 * Base list screen that binds a MediaData source to a GalleryListView through an adapter supplied
 * by the subclass. The data source opens when the fragment attaches, keyed by
 * getLocationKeyForData(), and its change callbacks are moved onto the UI thread. A change that
 * arrives before the view is bound is remembered and replayed from bindView. The first change
 * builds the adapter and schedules scroll setup, while later changes refresh it; both then notify
 * the presenter. After the first layout pass, a one-time thumbnail-load-done event goes to the
 * blackboard, and onDestroy detaches the list and adapter before closing the data.
 */
package com.samsung.android.gallery.watch.listview.abstraction

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaDataFactory
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.AddItemView
import com.samsung.android.gallery.watch.fragment.base.MvpBaseFragment
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.GalleryRecyclerView
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader

/**
 * Subclasses supply the adapter and layout manager. Data callbacks, view binding and teardown are
 * sequenced here against the presenter P.
 */
abstract class BaseListFragment<V : IBaseListView, P : BaseListPresenter<V>>
    : MvpBaseFragment<V, P>(), IBaseListView {
    protected var mListView: GalleryListView? = null
        private set
    protected var mListAdapter: BaseListViewAdapter<V>? = null
        private set
    private var mLayoutManager: RecyclerView.LayoutManager? = null
    /**
     * Set when data changed while the view was not ready. bindView clears it and replays the
     * change, so an update that lands between onAttach and bindView is not lost.
     */
    internal var mPendingDataAvailable = false
    private var mEmptyView: View? = null
    /**
     * Keeps mEmptyView pointing at whatever view the list reports as its current empty view.
     */
    private val mEmptyViewStateListener = object : GalleryRecyclerView.EmptyViewStateListener {
        override fun onVisibilityChanged(emptyView: View?) {
            emptyViewVisibilityChanged(emptyView)
        }
    }
    private var mMediaData: MediaData? = null
    private val mMediaDataChangeListener: MediaData.OnDataChangeListener =
            object : MediaData.SimpleDataChangeListener() {
                // MediaData may call back from a worker thread, so the work is run directly on the
                // main thread or posted to it.
                override fun onDataChanged() {
                    if (ThreadUtil.isMainThread()) {
                        onDataChangedInternal()
                    } else {
                        ThreadUtil.postOnUiThread(Runnable { this.onDataChangedInternal() })
                    }
                }

                fun onDataChangedInternal() {
                    // Adapter creation needs mListView. Without a ready view the change is only
                    // flagged for bindView to pick up.
                    if (isViewReady()) {
                        Log.d(getTAG(), "onDataChanged")
                        // Queued adapter work was built for the old data and is dropped before the
                        // refresh.
                        mListAdapter?.removePendingJobs()
                        onDataChangedOnUi()
                    } else {
                        Log.w(getTAG(), "onDataChanged, but view not ready")
                        mPendingDataAvailable = true
                    }
                }
            }

    override fun getListView(): GalleryListView? {
        return mListView
    }

    override fun onResume() {
        super.onResume()
        getListView()?.requestFocus()
    }

    /**
     * Must run on the UI thread. The first call creates and attaches the adapter, and every later
     * call hides the scroller and refreshes the existing adapter.
     */
    open fun onDataChangedOnUi() {
        if (isDestroyed()) {
            Log.e(getTAG(), "onDataChangedOnUi, but fragment destroyed")
            return
        }
        Log.d(getTAG(), "onDataChangedOnUi {adapter=" + (mListAdapter != null) + ",count=" + (mMediaData?.count ?: -1) + "}")
        if (mListAdapter == null) {
            initializeAdapter()
            initializeOptionalUi()
        } else {
            mListView?.hideScroller()
            mListAdapter?.notifyDataChanged()
        }

        mPresenter?.notifyDataChanged(mMediaData)
        // Posted to the list's message queue, so onDataPrepared runs after the adapter setup or
        // notify in this call has finished.
        mListView?.post(Runnable { mPresenter?.onDataPrepared() })
    }

    open fun getLocationKeyForData(): String? {
        return getLocationKey()
    }

    /**
     * Does nothing if a source is already open. A null location key leaves mMediaData null, so no
     * listener is registered.
     */
    protected fun openMediaData() {
        if (mMediaData == null) {
            val locationKey = getLocationKeyForData();
            mMediaData = locationKey?.let { MediaDataFactory.getInstance(mBlackboard).open(it) }
            mMediaData?.register(mMediaDataChangeListener)
        }
    }

    /**
     * Unregisters before closing, so no change callback reaches this fragment after close.
     */
    private fun closeMediaData() {
        mMediaData?.let {
            it.unregister(mMediaDataChangeListener)
            it.close()
            mMediaData = null
        }
    }

    override fun releaseView() {
        super.releaseView()
        mListView = null
        mEmptyView = null
    }

    private fun initializeOptionalUi() {
        Log.d(getTAG(), "initializeOptionalUi")
        mListView?.post(Runnable { this.initializeScroll() })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Opens the data before any view exists. This is why early callbacks need
        // mPendingDataAvailable.
        openMediaData()
    }

    /**
     * The adapter is detached from the list before it is destroyed, and the media data is closed
     * last, after super.onDestroy().
     */
    override fun onDestroy() {
        mListView?.let {
            it.adapter = null
            it.setEmptyViewStateListener(null)
            it.setEmptyViewClickListener(null)
            it.setRecycledViewPool(null)
        }
        mLayoutManager = null
        mListAdapter?.let {
            it.destroy()
            mListAdapter = null
        }
        super.onDestroy();
        closeMediaData()
    }

    /**
     * Ignores locationKey and returns the single source opened in openMediaData, or null.
     */
    override fun getMediaData(locationKey: String?): MediaData? {
        return mMediaData
    }

    private fun loadPinchColumnResource(): IntArray {
        // Yields a one-element array holding 3, which bindView passes to setColumnCount.
        return IntArray(1) { 3 }
    }

    /**
     * Filled in onCreateView before super.onCreateView. bindView reads it, so bindView running
     * first would throw UninitializedPropertyAccessException.
     */
    private lateinit var pinchColumn: IntArray
    private fun setPinchColumnArray() {
        pinchColumn = loadPinchColumnResource()
    }

    protected abstract fun createListViewAdapter(galleryListView: GalleryListView?): BaseListViewAdapter<V>

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setPinchColumnArray()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    protected fun initializeAdapter() {
        mListAdapter = createListViewAdapter(mListView)
        mListView?.adapter = mListAdapter
        prepareThumbnailLoad()
    }

    private fun prepareThumbnailLoad() {
        // A non-empty blackboard entry means the load-done event was already published, so no
        // layout listener is added.
        if (!mBlackboard.isEmpty("lifecycle://on_thumbnail_load_done")) {
            Log.d(getTAG(), "prepareThumbnailLoad > skip")
            return
        }
        Log.p(getTAG(), "prepareThumbnailLoad")
        // Wait for the first layout pass before reporting that thumbnails are loaded
        mListView?.let {
            it.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on the first layout while the view is still
                    // bound, so the flag is set only once per prepareThumbnailLoad.
                    if (mListView != null) {
                        mListView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        mFinishLayout = true
                        publishThumbnailLoadDone()
                    }
                }
            })
        }

    }

    private var mFinishLayout = false
    /**
     * Publishes only when a layout has finished and the list reports its thumbnails loaded.
     * Clearing mFinishLayout makes later calls no-ops, and the isEmpty check keeps the blackboard
     * value from being overwritten.
     */
    override fun publishThumbnailLoadDone() {
        if (mFinishLayout) {
            getListView()?.let {
                if (it.isThumbLoaded()) {
                    mFinishLayout = false
                    if (mBlackboard.isEmpty("lifecycle://on_thumbnail_load_done")) {
                        mBlackboard.publish("lifecycle://on_thumbnail_load_done", ThumbnailLoader.getInstance().getElapsedTime());
                        Log.p(getTAG(), "publishThumbnailLoadDone")
                        AnalyticsLogger.postLog("WGAL001", "GALTHUB0001")
                    } else {
                        Log.d(getTAG(), "publishThumbnailLoadDone > skip")
                    }
                }
            }
        }
    }

    protected abstract fun createLayoutManager(): RecyclerView.LayoutManager?
    public override fun bindView(v: View) {
        super.bindView(v)
        // The cast throws if the layout lacks my_recycler_view or it is not a GalleryListView.
        mListView = v.findViewById<View>(R.id.my_recycler_view) as GalleryListView
        mEmptyView = v.findViewById(R.id.empty_view)
        v.findViewById<AddItemView>(R.id.add_item_view)
        mListView!!.let {
            it.setColumnCount(pinchColumn)
            // itemAnimator is cleared so data refreshes apply without item animations.
            it.setStartDepth(0)
            it.setLayoutManager(getLayoutManager())
            it.itemAnimator = null
        }
        initializeEmptyView(v)
        registerEmptyViewListener()
        if (mPendingDataAvailable) {
            Log.i(getTAG(), "bindView with pending data")
            mPendingDataAvailable = false
            executePendingDataChange()
        }
    }

    private fun executePendingDataChange() {
        // Posted rather than called inline, so the refresh runs after bindView and the rest of
        // view creation return.
        ThreadUtil.postOnUiThread(Runnable { this.onDataChangedOnUi() })
    }

    override fun scrollListToPosition(pos: Int, offset: Int) {
        if (mListView != null) {
            mListView!!.scrollToPositionWithOffset(pos, offset)
        } else {
            Log.w(getTAG(), "scrollListToPosition failed {" + pos + "," + offset + "}")
        }
    }

    override fun afterBindViewHolder(holder: ListViewHolder?, position: Int) {}
    /**
     * Created once on first request and reused until onDestroy clears it.
     */
    override fun getLayoutManager(): RecyclerView.LayoutManager? {
        if (mLayoutManager == null) {
            mLayoutManager = createLayoutManager()
        }
        return mLayoutManager
    }

    override fun onListItemClick(holder: ListViewHolder?, position: Int, mediaItem: MediaItem?) {
        // Adapter positions are mapped to media positions when an adapter exists. For example,
        // position 5 stays 5 with no adapter.
        val pos = getMediaItemPosition(position)
        if (holder != null && mediaItem != null) {
            mPresenter?.onListItemClick(holder, pos, mediaItem)
        }
    }

    override fun onListItemLongClick(holder: ListViewHolder?, position: Int, mediaItem: MediaItem?): Boolean {
        val pos = getMediaItemPosition(position)
        if (holder != null && mediaItem != null) {
            // The long-pressed item is published to the blackboard before the presenter reacts, so
            // later handlers can read it from there.
            mBlackboard.publish("data://MEDIA_ITEM_BY_POSITION", mediaItem)
            mPresenter?.onListItemLongClick(holder, pos, mediaItem)
            return true
        }
        return false
    }

    private fun getMediaItemPosition(position: Int): Int {
        var pos = position
        mListAdapter?.let { pos = it.getMediaItemPosition(pos) }

        return pos
    }

    private fun initializeEmptyView(v: View) {
        mListView!!.setEmptyView(mEmptyView)
    }

    private fun registerEmptyViewListener() {
        // Listeners are attached only when the layout has an empty_view. Tapping it publishes the
        // request for the phone's add-images page.
        if (mEmptyView != null) {
            mListView!!.setEmptyViewStateListener(mEmptyViewStateListener)
            mListView!!.setEmptyViewClickListener(Runnable { this.onEmptyViewClicked() })
        }
    }

    private fun onEmptyViewClicked() {
        mBlackboard.publish("command://RequestPhoneAddImagesPage", null)
    }

    override fun enableAccessibilityForAddItemView() {
        mListView?.let {
            it.getAddItemView()?.findViewById<LinearLayout>(R.id.add_item_clickable_layout)
                    ?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        }
    }

    override fun disableAccessibilityForAddItemView() {
        mListView?.let {
            it.getAddItemView()?.findViewById<LinearLayout>(R.id.add_item_clickable_layout)
                    ?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
        }
    }

    private fun emptyViewVisibilityChanged(emptyView: View?) {
        mEmptyView = emptyView
    }

    private fun initializeScroll() {
        if (mListView == null) {
            Log.e(getTAG(), "fail to initializeScroll")
        } else {
            mListView?.initializeScroll()
        }
    }

    /**
     * Builds the array under the MediaData read lock, sized by the list's item count. The finally
     * block releases the lock even if item lookup throws. Without an adapter, a list, or with zero
     * items, it returns an empty array.
     */
    override fun getAllItems(): Array<MediaItem?> {
        mListAdapter?.let { adapter ->
            mListView?.let {
                val itemCount = it.itemCount
                if (itemCount > 0) {
                    val tag = "$this.getAllItems"
                    try {
                        mMediaData!!.acquireReadLock(tag)
                        return Array(itemCount) { i -> adapter.getMediaItemSync(i) }
                    } finally {
                        mMediaData!!.releaseReadLock(tag)
                    }
                }
            }

        }

        return emptyArray()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Stops a running fling before the fragment is hidden, so it does not keep scrolling
        // off-screen.
        if (hidden) {
            stopScroll()
        }
        super.onHiddenChanged(hidden)
    }

    override fun onBezelRotation(clockwise: Boolean) {
        // Logs an analytics event for each bezel turn, with a different event code for each
        // direction.
        if (clockwise) {
            AnalyticsLogger.postLog("WGAL001", "GALTHUB0006")
        } else {
            AnalyticsLogger.postLog("WGAL001", "GALTHUB0007")
        }
    }

    override fun onBackPressed(): Boolean {
        // Returns false so the back press is not consumed here.
        return false
    }

    private fun stopScroll() {
        mListView?.let {
            // Calls stopScroll only when the list is not idle, so an idle list is left alone.
            if (!it.isScrollIdle) {
                mListView?.stopScroll()
            }
        }
    }
}
