/*
 * Binds media items and their thumbnails into list view holders, with work split between a
 * main-thread handler and a background-thread handler. A bind first tries the idle path, which
 * works only while the list is not scrolling: it reads the item synchronously and takes its
 * thumbnail from the memory cache. If that fails, the scrolling path binds a cached item or queues
 * an item load on the background handler. Thumbnail requests go through ThumbnailLoader, and each
 * result is applied on the main thread only if the holder still shows the same path and position.
 * Clicks publish the holder's image to the blackboard for shared transitions, and destroy clears
 * pending messages before quitting the background looper.
 */
package com.samsung.android.gallery.watch.listview.abstraction

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.data.MediaItemLoader
import com.samsung.android.gallery.watch.listview.GalleryListAdapter
import com.samsung.android.gallery.watch.listview.GalleryListView
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterrupter
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey
import com.samsung.android.gallery.watch.utils.ResourceUtil

/**
 * The constructor takes the media data for locationKey and the list view from the view, registers
 * the scroll listener and builds both handlers.
 */
abstract class BaseListViewAdapter<V : IBaseListView>(view: V, locationKey: String) : GalleryListAdapter<ListViewHolder>(view.getBlackboard()) {
    /**
     * Holds the most recent vertical scroll delta and is reset to 0 when scrolling stops.
     */
    private var mDiffScrollY: Int = 0
    protected var mView: V? = null
        private set
    /**
     * Read once from the view in init and may be null; when it is, the count is 0 and every read
     * returns null.
     */
    val mMediaData: MediaData?
    val locationKey: String = locationKey
    var mGalleryListView: GalleryListView? = null
        private set
    /**
     * Runs on the main looper and carries finished thumbnails back to the UI through
     * sendThumbLoadDoneMessage.
     */
    val mFgHandler: ListViewAdapterHandler<*>
    /**
     * Runs on a background looper created for this adapter; it handles LOAD_ITEM and
     * REQUEST_THUMBNAIL messages, and destroy quits its looper.
     */
    private val mBgHandler: ListViewAdapterHandler<*>
    /**
     * Starts as SMALL_KIND and is copied onto each holder at bind and on every thumbnail request.
     */
    var thumbnailKind: ThumbKind = ThumbKind.SMALL_KIND
        protected set

    /**
     * The list view must still be attached, because it is dereferenced with !! and then cleared,
     * so a second call would fail. Pending messages are removed before the background looper
     * quits, so no queued load runs against the cleared view.
     */
    override fun destroy() {
        Log.d(TAG, "destroy")
        mGalleryListView!!.destroy()
        mGalleryListView!!.removeOnScrollListener(mScrollListener)
        mGalleryListView = null
        removePendingJobs()
        mBgHandler.looper.quitSafely()
        mView = null

        super.destroy()
    }

    open fun loadMediaItemAsync(
        position: Int,
        listener: MediaItemLoader.OnMediaItemLoadingListener,
        informer: MediaItemLoader.LoadingStatusInformer?
    ) {
        // The informer is not passed on; only the listener receives the item read for this
        // position.
        mMediaData!!.readAsync(position) { listener.onMediaItemLoadingCompleted(it) }
    }

    private fun createListViewAdapterHandler(looper: Looper?): ListViewAdapterHandler<*> {
        return ListViewAdapterHandler<BaseListViewAdapter<*>>(looper, this)
    }

    override fun onViewRecycled(holder: ListViewHolder) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    /**
     * If the image view has not been laid out yet (width 0), the request is posted until after
     * layout and sent only if the holder still sits at the same position. For example, if a holder
     * bound for position 3 is rebound to 7 before the post runs, isViewSame fails and nothing is
     * queued.
     */
    private fun bindThumbnail(viewHolder: ListViewHolder, position: Int, gridSize: Int, item: MediaItem) {
        val id = item.path
        viewHolder.setImageUid(id)

        val image = viewHolder.getImage()
        if (image != null && image.getWidth() == 0) {
            image.post {
                if (isViewSame(viewHolder, position)) {
                    mBgHandler.sendMessage(ListViewAdapterHandler.REQUEST_THUMBNAIL, position, gridSize, viewHolder)
                }
            }
        } else {
            mBgHandler.sendMessage(ListViewAdapterHandler.REQUEST_THUMBNAIL, position, gridSize, viewHolder)
        }
    }

    /**
     * The transition data is published before the view handles the click, so the view can read it.
     */
    override fun onListItemClickInternal(holder: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int) {
        applySharedTransitionChanges(holder, position, item)
        mView?.onListItemClick(holder, position, item)
    }

    /**
     * Returns the view's answer, or false once the view has been cleared by destroy.
     */
    override fun onListItemLongClickInternal(holder: ListViewHolder, position: Int, item: MediaItem?, subIndex: Int): Boolean {
        applySharedTransitionChanges(holder, position, item)
        return if (mView != null) {
            mView?.onListItemLongClick(holder, position, item)!!
        } else {
            false
        }
    }

    open fun applySharedTransitionChanges(holder: ListViewHolder?, position: Int, item: MediaItem?) {
        val image = holder?.getImage()
        if (image != null) {
            // The image's transition name comes from the item's mediaId, so the shared view can be
            // matched by that name.
            image.transitionName = item?.mediaId.toString()
        }

        saveSharedTransitionData(holder, position)
    }

    /**
     * Wraps the holder in a request that captures its position and item, and stops with a log if
     * either is missing. Broken items get a replacement bitmap at once. Other items are loaded
     * through ThumbnailLoader, whose interrupter aborts as soon as the holder no longer sits at
     * the captured position.
     */
    fun requestThumbnail(viewHolder: ListViewHolder) {
        val holder = ThumbnailRequestHolder(viewHolder)
        val mediaItem = holder.mediaItem
        if (holder.position == -1 || mediaItem == null) {
            Log.e(TAG, "Fatal : no media item or invalid view position to request Thumb : $viewHolder")
            return
        }

        // The kind is set before it is read back below, so the loader is asked for the adapter's
        // current kind.
        viewHolder.setThumbKind(thumbnailKind)

        val bitmap = getBrokenMediaItem(mediaItem)
        if (bitmap != null) {
            setBitmapWithBind(bitmap, holder, thumbnailKind)
        } else {
            val loader: ThumbnailLoader = ThumbnailLoader.getInstance()
            val thumbKind: ThumbKind = viewHolder.getThumbKind()

            loader.loadThumbnail(mediaItem, thumbKind, holder, { loaded: Bitmap?, info: UniqueKey?, resultThumbKind: ThumbKind? ->
                setBitmapWithBind(loaded, info, resultThumbKind)
            }, object : ThumbnailInterrupter {
                override fun isInterrupted(): Boolean {
                    return !isViewSame(viewHolder, holder.position)
                }
            })
        }
    }

    /**
     * Returns null for items that are not flagged broken. Broken items get a replacement thumbnail
     * drawn from the decode-error drawable on the broken background color.
     */
    protected fun getBrokenMediaItem(item: MediaItem): Bitmap? {
        if (item.isBroken) {
            item.isBroken = true
            return ThumbnailLoader.getInstance()
                .getReplacedThumbnail(context, R.drawable.gallery_ic_thumb_decode_error, ResourceUtil.getBrokenBgColor())
        }
        return null
    }

    /**
     * The key must be a ThumbnailRequestHolder or the cast throws. The result is stored and sent
     * to the main thread only when the holder's tag equals the request path and the position still
     * matches; stale results are dropped.
     */
    private fun setBitmapWithBind(bitmap: Bitmap?, key: UniqueKey?, kind: ThumbKind?) {
        val holder = key as ThumbnailRequestHolder
        val tag = holder.tag
        val path = holder.path
        if (tag != null && tag == path && isViewSame(holder.viewHolder, holder.position)) {
            holder.setResult(bitmap)
            mFgHandler.sendThumbLoadDoneMessage(holder)
        }
    }

    val isDataAvailable: Boolean
        get() = mMediaData != null && mMediaData.isDataAvailable()

    override fun getItemCount(): Int {
        return mMediaData?.count ?: 0
    }

    /**
     * Returns -1 once the list view has been cleared.
     */
    fun getGridSize(): Int {
        return mGalleryListView?.columnCount ?: -1
    }

    override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int) {
        super.onBindViewHolder(viewHolder, position)
        // Passes the current column count so the thumbnail request carries the grid size.
        onBindViewHolder(viewHolder, position, getGridSize())
    }

    fun onBindViewHolder(viewHolder: ListViewHolder, position: Int, gridSize: Int) {
        viewHolder.setThumbKind(thumbnailKind)
        bindViewHolderInternal(viewHolder, position, gridSize)
    }

    override fun onBindViewHolder(viewHolder: ListViewHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(viewHolder, position, payloads)
        if (mView != null) {
            mView?.afterBindViewHolder(viewHolder, position)
        }
    }

    /**
     * The scrolling path runs only when the idle path did not bind an image.
     */
    private fun bindViewHolderInternal(holder: ListViewHolder, position: Int, gridSize: Int) {
        if (bindViewHolderOnScrollIdle(holder, position, gridSize)) {
            return
        }
        bindViewHolderOnScrolling(holder, position, gridSize)
    }

    /**
     * Returns true only when an image was bound. When the item was bound but no cached image was
     * found, this returns false, and the scrolling path binds the item again and requests a
     * thumbnail.
     */
    fun bindViewHolderOnScrollIdle(viewHolder: ListViewHolder, position: Int, gridSize: Int): Boolean {
        if (mGalleryListView != null && mGalleryListView!!.isScrollIdle) {
            val item = loadMediaItemSync(getMediaItemPosition(position))
            if (item != null) {
                viewHolder.bind(item)
                viewHolder.setImageUid(item.path)
                return bindImageOnScrollIdle(viewHolder, item)
            }
        }
        return false
    }

    protected fun preBindImageOnScrollIdle(viewHolder: ListViewHolder, item: MediaItem): Boolean {
        val bitmap = getBrokenMediaItem(item)
        if (bitmap != null) {
            viewHolder.bindImage(bitmap)
            return true
        }
        return false
    }

    /**
     * Returns false when the holder has no image view. Otherwise it binds a replacement for a
     * broken item, or a memory-cached bitmap for the holder's thumb kind, and never starts a load
     * itself.
     */
    protected fun bindImageOnScrollIdle(viewHolder: ListViewHolder, mediaItem: MediaItem): Boolean {
        if (viewHolder.getImage() == null) {
            return false
        }

        if (preBindImageOnScrollIdle(viewHolder, mediaItem)) {
            return true
        }

        val loader: ThumbnailLoader = ThumbnailLoader.getInstance()
        // The holder's thumb kind is only ever raised to the adapter's kind, never lowered.
        if (viewHolder.getThumbKind().size() < thumbnailKind.size()) {
            viewHolder.setThumbKind(thumbnailKind)
        }

        val memCache = loader.getMemCache(mediaItem.thumbCacheKey, viewHolder.getThumbKind())
        if (memCache != null) {
            // A cached replacement bitmap marks the item as broken, so later binds take the
            // broken-item shortcut.
            if (loader.isReplacedThumbnail(memCache)) {
                mediaItem.isBroken = true
            }
            viewHolder.bindImage(memCache)
            return true
        }
        return false
    }

    /**
     * A cache hit binds right away. A miss queues LOAD_ITEM on the background handler, so the main
     * thread never reads the data store while scrolling.
     */
    private fun bindViewHolderOnScrolling(holder: ListViewHolder, position: Int, gridSize: Int) {
        val item = getMediaItemFromCache(position)

        if (item == null) {
            delayLoadItemForScroll(holder, position, gridSize)
        } else {
            if (DEBUG_LOGGABLE) {
                Log.d(TAG, "cache load mediaItem : $position")
            }
            bindItemToView(holder, position, gridSize, item)
        }
    }

    protected fun delayLoadItemForScroll(holder: ListViewHolder, position: Int, gridSize: Int) {
        mBgHandler.sendMessage(ListViewAdapterHandler.LOAD_ITEM, position, gridSize, holder)
    }

    /**
     * Holders without an image view get only the item and no thumbnail request.
     */
    private fun bindItemToView(viewHolder: ListViewHolder, position: Int, gridSize: Int, item: MediaItem) {
        viewHolder.bind(item)
        if (viewHolder.getImage() != null) {
            bindThumbnail(viewHolder, position, gridSize, item)
        }
    }

    /**
     * Returns null when isData rejects the position; otherwise it reads synchronously at the
     * mapped data position.
     */
    open fun getMediaItemSync(position: Int): MediaItem? {
        return if (isData(position)) {
            loadMediaItemSync(getMediaItemPosition(position))
        } else {
            null
        }
    }

    fun getMediaItemFromCache(position: Int): MediaItem? {
        return mMediaData?.readCache(getMediaItemPosition(position))
    }

    /**
     * Maps an adapter position to a data position through MediaData, and returns -1 when there is
     * no data.
     */
    fun getMediaItemPosition(position: Int): Int {
        return mMediaData?.getPosition(position) ?: -1
    }

    /**
     * Does nothing when there is no media data; otherwise a null key throws.
     */
    fun acquireReadLock(key: String?) {
        if (mMediaData != null) {
            mMediaData.acquireReadLock(key!!)
        }
    }

    fun releaseReadLock(key: String?) {
        if (mMediaData != null) {
            mMediaData.releaseReadLock(key!!)
        }
    }

    override fun onDataChanged() {
        if (mMediaData != null) {
            mMediaData.count
        }
    }

    /**
     * Passing null removes every callback and message queued on each handler.
     */
    override fun removePendingJobs() {
        removePendingJobs(mFgHandler)
        removePendingJobs(mBgHandler)
    }

    private fun removePendingJobs(handler: ListViewAdapterHandler<*>) {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Any exception from the read is printed and turned into a null result, the same as when there
     * is no data.
     */
    private fun loadMediaItemSync(position: Int): MediaItem? {
        var item: MediaItem? = null
        try {
            if (mMediaData != null) {
                item = mMediaData.read(position)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return item
    }

    override fun onBindImageInternal(position: Int, holder: ListViewHolder) {
        mView?.publishThumbnailLoadDone()
    }

    private fun onScrollStateIdle() {
    }

    /**
     * A null holder throws here.
     */
    open fun saveSharedTransitionData(holder: ListViewHolder?, position: Int) {
        // Drops any previously published shared views before publishing the new ones
        getBlackboard()?.pop("data://shared_view/sharing")
        getBlackboard()?.publish("data://shared_view/sharing", getSharedTransitionViews(holder!!))
    }

    /**
     * The list holds the holder's image view when it has one and is empty otherwise.
     */
    private fun getSharedTransitionViews(holder: ListViewHolder): ArrayList<View?> {
        val sharedViews = ArrayList<View?>()
        val image = holder.getImage()
        if (image != null) {
            sharedViews.add(image)
        }
        return sharedViews
    }

    private val mScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Reaching idle resets the tracked delta to 0 before the idle hook runs.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                mDiffScrollY = 0
                onScrollStateIdle()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            mDiffScrollY = dy
        }
    }

    /**
     * mScrollListener is declared above this block, so it is already initialized when registered.
     * Kotlin runs property initializers and init blocks in textual order. The view must supply a
     * list view, because it is dereferenced with !!.
     */
    init {
        this.mView = view
        mMediaData = view.getMediaData(locationKey)

        mGalleryListView = view.getListView()
        mGalleryListView!!.addOnScrollListener(mScrollListener)

        if (mMediaData != null) {
            mMediaData.count
        }

        mFgHandler = createListViewAdapterHandler(ThreadUtil.getMainThreadLooper())
        // Each adapter creates its own background looper here, and destroy quits it.
        mBgHandler = createListViewAdapterHandler(ThreadUtil.createBackgroundThreadLooper("LIST"))
    }

    companion object {
        /**
         * Cache-hit logging runs only when debug logging is enabled for this tag.
         */
        val DEBUG_LOGGABLE: Boolean = android.util.Log.isLoggable("BaseListViewAdapter", android.util.Log.DEBUG)

        /**
         * Compares the holder's current view position with the expected one. If reading that
         * position throws either caught exception, the holder is treated as still matching.
         */
        fun isViewSame(viewHolder: ListViewHolder, position: Int): Boolean {
            try {
                return viewHolder.viewPosition == position
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
            return true
        }
    }
}
