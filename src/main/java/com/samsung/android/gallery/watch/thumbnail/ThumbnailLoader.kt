/*
 * Loads gallery thumbnails through a process-wide singleton. It checks two in-memory bitmap caches
 * and then the disk cache, and decodes from the source only when both miss. loadThumbnail queues a
 * request on a cache thread. That thread answers memory hits, opens a disk-cache stream (falling
 * back to another thumbnail kind), and hands the request to one of two decode threads picked in
 * turn. Decode threads decode the stream or call the loader chain, crop or shrink the result,
 * queue JPEG-style bytes for the disk cache, fill the memory cache and call the listeners. Disk
 * writes run only once both request queues are empty. open and close count users, and the last
 * close clears all shared state.
 */
package com.samsung.android.gallery.watch.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import androidx.core.content.ContextCompat
import com.samsung.android.gallery.support.cache.BytesBuffer
import com.samsung.android.gallery.support.cache.CacheManager
import com.samsung.android.gallery.support.utils.FileLogger
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.RectUtils
import com.samsung.android.gallery.support.utils.SharedByteBufferPool
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.support.utils.TimeTickLog
import com.samsung.android.gallery.support.utils.Utils
import com.samsung.android.gallery.support.utils.chain.ChainBuilder
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.cache.AbsCacheMgr
import com.samsung.android.gallery.watch.cache.BitmapCacheMgr
import com.samsung.android.gallery.watch.graphics.BitmapBuilder
import com.samsung.android.gallery.watch.graphics.BitmapOptions
import com.samsung.android.gallery.watch.graphics.BitmapUtils
import com.samsung.android.gallery.watch.graphics.ImageDecoder
import com.samsung.android.gallery.watch.thumbnail.logic.AbsThumbnailLoaderImpl
import com.samsung.android.gallery.watch.thumbnail.logic.LocalThumbnailLoaderImpl
import com.samsung.android.gallery.watch.thumbnail.logic.UriThumbnailLoaderImpl
import com.samsung.android.gallery.watch.thumbnail.type.ReqInfo
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterface
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailInterrupter
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailLoadedListener
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Has a private constructor, so it is reached only through getInstance, which builds it lazily and
 * starts its threads once.
 */
class ThumbnailLoader private constructor() {
    /**
     * Threshold checked by trimOriginalDecodingQueue; once the original-decode queue grows past
     * it, interrupted entries are pruned. Volatile because setMaxOriginalDecodeQueueSize may be
     * called from any thread while decode threads read it.
     */
    @Volatile
    private var mMaxOriginalDecodeQueueSize = 10

    /**
     * Guards the choice between the normal decode queue and the original-decode queue, together
     * with mPostponed, across both decode threads.
     */
    private val LOCK = Any()
    private val mThumbnailThread = arrayOfNulls<HandlerThread>(resourceCount())
    private val mThumbnailHandler = arrayOfNulls<ThumbnailHandler>(resourceCount())
    private val mCacheHandlerThread: HandlerThread = CacheHandlerThread("CacheHandlerThread")
    /**
     * Pending decodes keyed by the request key (or the item hash). Putting a second request with
     * the same key replaces the first; see requestDecode.
     */
    private val mReqDecodeQueue = ConcurrentHashMap<Int, ReqInfo>()
    /**
     * Filled by addCacheRequest and drained from the tail by the cache thread, so the newest
     * request is served first.
     */
    private val mReqCacheQueue = ConcurrentLinkedDeque<ReqInfo>()
    /**
     * Requests that need a further, fuller decode after their first result. Decode threads take
     * from it only when the normal decode queue is empty.
     */
    internal val mReqDecodeOriginQueue = ConcurrentLinkedQueue<ReqInfo>()
    private val mPutCacheQueue = ConcurrentLinkedQueue<ReqInfo>()
    /**
     * Requests whose compressed bytes are already held by CacheManager and still need writeToFile.
     * Drained only while no decode or cache requests are pending.
     */
    private val mReqFileWriteQueue = ConcurrentLinkedQueue<ReqInfo>()
    /**
     * Requests being decoded right now, keyed by workingKey. loadThumbnail checks it so that a
     * duplicate of an in-flight request waits for that decode to finish.
     */
    private val mDecoderWorkingQueue = ConcurrentHashMap<String, ReqInfo>()
    /**
     * Bitmaps evicted from either memory cache are handed to the recycler instead of being
     * dropped.
     */
    private val mEvictListener: AbsCacheMgr.EvictListener<String, Bitmap> =
            object : AbsCacheMgr.EvictListener<String, Bitmap> {
                override fun onEvicted(key: String, item: Bitmap) {
                    recycle(key, item)
                }
            }
    /**
     * Bitmaps of MEDIUM_KIND size or larger go here (see saveToMemCache); smaller kinds go to the
     * small cache.
     */
    private val mMediumMemoryCacheMgr = BitmapCacheMgr<String>(MEDIUM_MEM_CACHE_COUNT, mEvictListener)
    private val mSmallMemoryCacheMgr = BitmapCacheMgr<String>(SMALL_MEM_CACHE_COUNT, mEvictListener)
    private val mRefCount = AtomicInteger(0)
    /**
     * Placeholder bitmaps built once per drawable resource id by getReplacedThumbnail. It is a
     * plain HashMap with no locking.
     */
    private val mReplacedThumbnailMap = HashMap<Int, Bitmap>()
    /**
     * Set when a decode thread has already deferred the original-decode queue once for 10 ms; read
     * and written only under LOCK.
     */
    private var mPostponed = false
    private var mCacheHandler: CacheHandler? = null
    private var mStartTime: Long = 0
    private var mEndTime: Long = 0
    /**
     * Round-robin cursors over mThumbnailHandler, one for decode work and one for file writes.
     */
    private var mHandlerIndex = 0
    private var mWriteHandlerIndex = 0

    /**
     * Loader chain with the local-file implementation appended before the URI implementation. It
     * provides load, getCacheId and getInSampleSize.
     */
    private val mThumbnailLogic: AbsThumbnailLoaderImpl = ChainBuilder<AbsThumbnailLoaderImpl>().apply {
        append(LocalThumbnailLoaderImpl())
        append(UriThumbnailLoaderImpl())
    }.build()

    /**
     * Holds bitmaps handed out or cached so they can be recycled later. destroy sets it to null
     * and nothing recreates it, so after that both recycle and addToRecycler do nothing.
     */
    private var mRecycler: ThumbnailRecycler? = ThumbnailRecycler()
    fun setMaxOriginalDecodeQueueSize(maxQueueSize: Int) {
        mMaxOriginalDecodeQueueSize = maxQueueSize
    }

    /**
     * The key is ignored. Only the bitmap is passed on, and only while a recycler exists.
     */
    fun recycle(key: String?, item: Bitmap?) {
        item?.let { mRecycler?.tryRecycle(it) }
    }

    /**
     * Synchronous lookup in memory first, then in the disk cache (primary kind, then alternates).
     * On a disk hit the bitmap is registered with the recycler and put in memory when the request
     * is mem-cacheable. On a disk miss it starts an asynchronous load with a no-op listener and
     * still returns null, so a later call can find the result in the memory cache.
     */
    fun preloadThumbnailSync(reqData: ThumbnailInterface, thumbKind: ThumbKind): Bitmap? {
        var bitmap = getMemCache(reqData.thumbCacheKey, thumbKind)
        if (bitmap == null) {
            val reqInfo = ReqInfo(reqData, thumbKind, null, null, sDefaultInterruptChecker)
            bitmap = getBitmapFromDiskCache(reqData, thumbKind)
            if (bitmap == null) {
                loadThumbnail(reqData, thumbKind, ThumbnailLoadedListener { _: Bitmap?, _: UniqueKey?, _: ThumbKind? -> })
            }
            bitmap?.let {
                addToRecycler(it)
                if (reqInfo.isMemCacheable()) {
                    updateMemCache(reqData, thumbKind, it)
                }
            }
        }
        return bitmap
    }

    /**
     * Linear scan over the placeholder map's values, matched by Bitmap.equals.
     */
    fun isReplacedThumbnail(bitmap: Bitmap): Boolean {
        return mReplacedThumbnailMap.containsValue(bitmap)
    }

    private fun addToRecycler(bitmap: Bitmap?) {
        bitmap?.let { mRecycler?.add(it) }
    }

    /**
     * Reference-counted start. Only the 0→1 transition logs; threads already exist because the
     * singleton starts them on creation.
     */
    fun open() {
        if (mRefCount.getAndIncrement() == 0) {
            Log.d(TAG, "open")
        }
    }

    /**
     * Reference-counted stop. A close without a matching open is logged and ignored, so the count
     * never goes below zero. Only the call that brings it to zero runs destroy.
     */
    fun close() {
        if (mRefCount.get() == 0) {
            Log.e(TAG, "close skip")
            return
        }
        if (mRefCount.decrementAndGet() == 0) {
            destroy()
            Log.d(TAG, "close")
        }
    }

    /**
     * Creates resourceCount() background HandlerThreads with one ThumbnailHandler per looper, then
     * starts the cache thread. A second start of that thread throws IllegalThreadStateException,
     * which is caught and logged.
     */
    internal fun initThreads() {
        val startTime = System.currentTimeMillis()
        for (i in 0 until resourceCount()) {
            mThumbnailThread[i] = HandlerThread(THREAD_NAME + i, Process.THREAD_PRIORITY_BACKGROUND)
            mThumbnailThread[i]!!.start()
            mThumbnailThread[i]!!.looper?.let {
                mThumbnailHandler[i] = ThumbnailHandler(it, i)
            }
        }
        try {
            mCacheHandlerThread.start()
        } catch (e: IllegalThreadStateException) {
            Log.e(TAG, "fail to start thread. already started : ")
        }
        Log.p(TAG, "initThread +" + (System.currentTimeMillis() - startTime))
    }

    /**
     * Clears caches, queues, the buffer pool, the loader chain and the placeholder map, and resets
     * timing. It does not quit any HandlerThread, so the threads keep serving if the singleton is
     * opened again.
     */
    @Synchronized
    private fun destroy() {
        mStartTime = 0
        mEndTime = 0
        mRecycler = null
        clearMemoryCache()
        sBufferPool.clear()
        mThumbnailLogic.clear()
        mReqDecodeQueue.clear()
        mReqCacheQueue.clear()
        mReqDecodeOriginQueue.clear()
        mPutCacheQueue.clear()
        mReqFileWriteQueue.clear()
        mReplacedThumbnailMap.clear()
    }

    /**
     * Broken items get a null result at once. A memory hit is delivered on the caller's thread.
     * Anything else goes through the asynchronous path with the interrupt checker that never
     * interrupts.
     */
    fun getOrLoad(reqData: ThumbnailInterface, thumbKind: ThumbKind, keyObj: UniqueKey, listener: ThumbnailLoadedListener) {
        if (reqData.isBroken) {
            listener.onLoaded(null, keyObj, thumbKind)
            return
        }
        getMemCache(reqData.thumbCacheKey, thumbKind)?.run {
            listener.onLoaded(this, keyObj, thumbKind)
            return
        }
        loadThumbnail(reqData, thumbKind, keyObj, listener, sDefaultInterruptChecker)
    }

    /**
     * Builds the request key from the item's simpleHashCode. Requests for the same item therefore
     * share a key and replace each other in the decode queue.
     */
    fun loadThumbnail(reqData: ThumbnailInterface, thumbKind: ThumbKind, listener: ThumbnailLoadedListener) {
        val key = UniqueKey { reqData.simpleHashCode }
        loadThumbnail(reqData, thumbKind, key, listener)
    }

    fun loadThumbnail(reqData: ThumbnailInterface, thumbKind: ThumbKind, keyObj: UniqueKey, listener: ThumbnailLoadedListener) {
        loadThumbnail(reqData, thumbKind, keyObj, listener, sDefaultInterruptChecker)
    }

    /**
     * Synchronized so that the in-flight check and the enqueue happen as one step against other
     * callers. A null path returns without ever calling the listener. mStartTime is set only by
     * the first request after start or destroy.
     */
    @Synchronized
    fun loadThumbnail(reqData: ThumbnailInterface, thumbKind: ThumbKind, keyObj: UniqueKey, listener: ThumbnailLoadedListener, interruptChecker: ThumbnailInterrupter) {
        if (reqData.path == null) {
            Log.e(TAG, "path is null")
            return
        }
        if (mStartTime == 0L) {
            mStartTime = System.currentTimeMillis()
        }
        val req = ReqInfo(reqData, thumbKind, keyObj, listener, interruptChecker)
        if (handleWorkingRequest(req)) return
        addCacheRequest(req)
    }

    /**
     * Returns true only when an identical request is being decoded now and has not been
     * interrupted; an interrupted in-flight request never blocks a new one.
     */
    private fun handleWorkingRequest(req: ReqInfo): Boolean {
        val workingReq = mDecoderWorkingQueue[req.workingKey] ?: return false
        return if (workingReq.mInterruptChecker!!.isInterrupted()) {
            false
        } else postponeRequest(req, workingReq)
    }

    /**
     * Posting to the working decode handler makes the retry run only after that handler's current
     * decode loop returns. By then the first result is usually in the memory cache. If the handler
     * has been collected, the request is queued normally.
     */
    private fun postponeRequest(req: ReqInfo, workingReq: ReqInfo): Boolean {
        val handler = workingReq.mWorkingHandler?.get()
        if (handler != null) {
            handler.post { addCacheRequest(req) }
            Log.w(TAG, "duplicated request on working. postpone request")
            return true
        }
        return false
    }

    /**
     * The request is queued before the handler check. If the cache thread is not ready yet,
     * onLooperPrepared later sends the pending request, so nothing is lost. The hasMessages check
     * keeps at most one get-request message queued, because one message drains the whole deque.
     */
    private fun addCacheRequest(req: ReqInfo) {
        mReqCacheQueue.add(req)
        val targetHandler = mCacheHandler
        if (targetHandler == null) {
            Log.e(TAG, "cache handler not prepared")
            return
        }
        if (!targetHandler.hasMessages(MSG_CACHE_GET_REQUEST)) {
            targetHandler.sendMessage(targetHandler.obtainMessage(MSG_CACHE_GET_REQUEST))
        }
    }

    /**
     * Other disk-cache ids to try when the kind's own cache misses: id 1 for MEDIUM_KIND, id 0 for
     * both small kinds, and none for other kinds.
     */
    private fun getAltDiskCacheArray(kind: ThumbKind): IntArray {
        return when (kind) {
            ThumbKind.MEDIUM_KIND -> intArrayOf(1)
            ThumbKind.SMALL_KIND, ThumbKind.SMALL_CROP_KIND -> intArrayOf(0)
            else -> return intArrayOf()
        }
    }

    /**
     * The disk key combines the item's disk cache key with its modification date, so an edited
     * file no longer matches old entries.
     */
    fun getBitmapFromDiskCache(reqData: ThumbnailInterface, thumbKind: ThumbKind): Bitmap? {
        val fileCacheKey = CacheManager.generateKey(reqData.diskCacheKey, reqData.dateModified)
        BitmapUtils.getDiskCache(thumbKind.cacheId(), fileCacheKey)?.let {
            return it
        }
        for (imageKind in getAltDiskCacheArray(thumbKind)) {
            val altOne = BitmapUtils.getDiskCache(imageKind, fileCacheKey)
            if (altOne != null) {
                return altOne
            }
        }
        return null
    }

    private fun getSmallMemCache(key: String): Bitmap? {
        return mSmallMemoryCacheMgr.getCache(key)
    }

    /**
     * Looks in the cache matching the requested size first, then in the other one. A medium
     * request can therefore get a small bitmap and the reverse. Every hit is registered with the
     * recycler.
     */
    fun getMemCache(key: String?, thumbKind: ThumbKind): Bitmap? {
        if (key == null) {
            return null
        }
        var bitmap: Bitmap?
        if (thumbKind == ThumbKind.MEDIUM_KIND) {
            bitmap = getMediumMemCache(key)
            if (bitmap == null) {
                bitmap = getSmallMemCache(key)
            }
        } else {
            bitmap = getSmallMemCache(key)
            if (bitmap == null) {
                bitmap = getMediumMemCache(key)
            }
        }
        bitmap?.let {
            addToRecycler(it)
        }
        return bitmap
    }

    /**
     * Unlike the key-based overload, this checks only the cache that matches the kind, with no
     * fallback to the other size.
     */
    fun getMemCache(item: ThumbnailInterface, thumbKind: ThumbKind): Bitmap? {
        val bitmap = if (thumbKind == ThumbKind.MEDIUM_KIND) {
            getMediumMemCache(item.thumbCacheKey)
        } else {
            getSmallMemCache(item.thumbCacheKey)
        }
        bitmap?.let {
            addToRecycler(it)
        }
        return bitmap
    }

    private fun getMediumMemCache(key: String): Bitmap? {
        return mMediumMemoryCacheMgr.getCache(key)
    }

    /**
     * Returns handlers in turn. With two handlers the cursor goes 0, 1, 0, and so on.
     * Unsynchronized; it is called from the cache thread.
     */
    private val workableHandler: ThumbnailHandler?
        private get() {
            return mThumbnailHandler[mHandlerIndex++].apply {
                if (mHandlerIndex >= mThumbnailHandler.size) {
                    mHandlerIndex = 0
                }
            }
        }

    /**
     * The cursor resets once it reaches size − 1. With two handlers: index 0 is returned, the
     * cursor becomes 1, 1 ≥ 1 resets it to 0, so every call returns handler 0.
     */
    private fun getFileWriteHandler(): ThumbnailHandler? {
        return mThumbnailHandler[mWriteHandlerIndex++].apply {
            if (mWriteHandlerIndex >= mThumbnailHandler.size - 1) {
                mWriteHandlerIndex = 0
            }
        }
    }

    /**
     * Clears only the medium cache; trimMemory clears the small cache separately at higher levels.
     */
    private fun clearMemoryCache() {
        mMediumMemoryCacheMgr.clearCache()
    }

    /**
     * Level ≥ 80 clears both memory caches and the byte-buffer pool. Level 60–79 clears the medium
     * cache and the pool. Level 40–59 asks each cache to trim to half its current size. For
     * example, 16 medium entries give trimCache(8). Lower levels do nothing.
     */
    fun trimMemory(level: Int) {
        if (level >= TRIM_LEVEL_COMPLETE) {
            clearMemoryCache()
            if (level >= TRIM_LEVEL_COMPLETE_BACKGROUND) {
                mSmallMemoryCacheMgr.clearCache()
            }
            sBufferPool.clear()
        } else if (level >= TRIM_LEVEL_BACKGROUND) {
            trimMemoryCache(0.5f)
        }
    }

    private fun trimMemoryCache(percentage: Float) {
        mMediumMemoryCacheMgr.trimCache((mMediumMemoryCacheMgr.size * percentage).toInt())
        mSmallMemoryCacheMgr.trimCache((mSmallMemoryCacheMgr.size * percentage).toInt())
    }

    /**
     * Drops the item from both memory caches and from disk caches 0 and 1, using the same key that
     * getBitmapFromDiskCache builds.
     */
    fun removeCache(cacheKey: String, diskCacheKey: String?, dateModified: Long) {
        mMediumMemoryCacheMgr.removeCache(cacheKey)
        mSmallMemoryCacheMgr.removeCache(cacheKey)
        val fileCacheKey = CacheManager.generateKey(diskCacheKey, dateModified)
        CacheManager.getInstance().remove(CACHE_SMALL, fileCacheKey)
        CacheManager.getInstance().remove(CACHE_MEDIUM, fileCacheKey)
    }

    /**
     * Returns the time from the first request to the latest completed one, then sets mEndTime to
     * −1. postProcessThumbRequest stops updating it after that, so later calls return −1 −
     * mStartTime until destroy resets both values.
     */
    fun getElapsedTime(): Long {
        val elapsedTime = mEndTime - mStartTime
        mEndTime = -1
        return elapsedTime
    }

    /**
     * Registers the bitmap with the recycler before caching it, so an eviction from the memory
     * cache can still reach it.
     */
    private fun updateMemCache(item: ThumbnailInterface, kind: ThumbKind, bitmap: Bitmap) {
        addToRecycler(bitmap)
        saveToMemCache(item.thumbCacheKey, kind, bitmap)
    }

    private fun addMediumSizeMemCache(key: String, bitmap: Bitmap) {
        mMediumMemoryCacheMgr.addCache(key, bitmap)
    }

    private fun addSmallMemCache(key: String, bitmap: Bitmap) {
        mSmallMemoryCacheMgr.addCache(key, bitmap)
    }

    /**
     * Builds a SMALL_KIND-sized square at most once per resource id. The square is filled with the
     * background colour and the icon is centred on it with shr 1 halving the spare space: size 300
     * and icon 66 give an offset of 117. The pooled working bitmaps go back to BitmapUtils, and an
     * immutable copy is kept. With a null context and nothing cached yet, it returns null.
     */
    fun getReplacedThumbnail(context: Context?, replacedResId: Int, backgroundColorId: Int): Bitmap? {
        var bitmap = mReplacedThumbnailMap[replacedResId]
        if (context != null && bitmap == null) {
            val size = ThumbKind.SMALL_KIND.size()
            val color = ContextCompat.getColor(context, backgroundColorId)
            val iconSize = calculateIconSize(replacedResId, size)
            val drawable = ContextCompat.getDrawable(context, replacedResId)!!
            val newBitmap = BitmapUtils.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(newBitmap)
            canvas.drawColor(color)
            val iconBitmap = BitmapUtils.getBitmapFromDrawable(drawable, iconSize, iconSize)
            canvas.drawBitmap(iconBitmap!!, ((size - iconBitmap.width) shr 1).toFloat(), ((size - iconBitmap.height) shr 1).toFloat(), null)
            BitmapUtils.putBitmap(iconBitmap)
            bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, false)
            BitmapUtils.putBitmap(newBitmap)
            mReplacedThumbnailMap[replacedResId] = bitmap
        }
        return bitmap
    }

    /**
     * Drawables in the broken-icon set are drawn at the fixed fraction of the thumbnail size; all
     * others fill the whole size.
     */
    private fun calculateIconSize(replacedResId: Int, thumbSize: Int): Int {
        return if (BROKEN_RESOURCE_ID_SET.contains(replacedResId)) {
            (thumbSize * ICON_SIZE_FOR_BROKEN).toInt()
        } else {
            thumbSize
        }
    }

    /**
     * Chooses the cache by pixel size, so any kind at least as large as MEDIUM_KIND lands in the
     * medium cache.
     */
    private fun saveToMemCache(key: String?, kind: ThumbKind?, bitmap: Bitmap) {
        if (key == null || kind == null) return
        if (kind.size() >= ThumbKind.MEDIUM_KIND.size()) {
            addMediumSizeMemCache(key, bitmap)
        } else {
            addSmallMemCache(key, bitmap)
        }
    }

    private fun getByteBuffer(size: Int): ByteArray? {
        return sBufferPool.getByteBuffer(size)
    }

    /**
     * Decode worker bound to one thumbnail thread. It receives decode and file-write messages, and
     * its decode loop drains queues until none of them has work.
     */
    private inner class ThumbnailHandler(looper: Looper, index: Int) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_THUMB_REQUEST -> handleRequestDecode()
                MSG_THUMB_REQUEST_FILE_WRITE -> handleRequestFileWrite()
            }
        }

        /**
         * Each pass takes a normal request under LOCK. When there is none and the original queue
         * is also empty, it triggers file writes and stops. When only original requests remain,
         * the first time it re-posts itself 10 ms later with mPostponed set, which lets new normal
         * requests arrive first; the next pass trims and takes one original request. Any normal
         * request clears mPostponed.
         */
        private fun handleRequestDecode() {
            while (true) {
                var req: ReqInfo?
                synchronized(LOCK) {
                    req = nextDecodeRequest
                    if (req == null) {
                        if (mReqDecodeOriginQueue.isEmpty()) {
                            requestFileWrite()
                            if (Logger.THUMBNAIL) {
                                Log.v(TAG, "no more Thumb Request")
                            }
                            return
                        }
                        if (!mPostponed) {
                            removeMessages(MSG_THUMB_REQUEST)
                            sendEmptyMessageDelayed(MSG_THUMB_REQUEST, 10)
                            mPostponed = true
                            if (Logger.THUMBNAIL) {
                                Log.v(TAG, "no more Thumb Request")
                            }
                            return
                        }
                        trimOriginalDecodingQueue()
                        req = mReqDecodeOriginQueue.poll()
                        if (req != null && FileLogger.PerformanceLog.isPerformanceLogEnabled()) {
                            logDelayedOriginalDecode(req!!)
                        }
                    } else {
                        mPostponed = false
                    }

                }
                // A null poll here means another thread emptied the original queue between the
                // checks, so the loop tries again.
                if (req == null) {
                    continue
                }
                // Interrupted requests are dropped, but their open cache stream is still closed.
                if (req!!.mInterruptChecker!!.isInterrupted()) {
                    Utils.closeSilently(req!!.mInputStream)
                    continue
                }
                monitorStart(req!!)
                // The working-queue entry exists only while processThumbReq runs, so
                // handleWorkingRequest can postpone duplicates of this exact request.
                mDecoderWorkingQueue.put(req!!.workingKey, req!!)
                processThumbReq(req!!)
                mDecoderWorkingQueue.remove(req!!.workingKey)
                monitorStop()
            }
        }

        /**
         * Only when the queue is larger than the limit: it removes interrupted requests on the UI
         * thread and blocks this worker until that is done or 5 seconds pass, so interrupt checks
         * run on the UI thread and not here.
         */
        private fun trimOriginalDecodingQueue() {
            if (mReqDecodeOriginQueue.size <= mMaxOriginalDecodeQueueSize) {
                return
            }
            val tick = TimeTickLog("trimOriginalDecodingQueue")
            val latch = CountDownLatch(1)
            ThreadUtil.postOnUiThread {
                val curSize = mReqDecodeOriginQueue.size
                mReqDecodeOriginQueue.removeIf { queued: ReqInfo -> queued.mInterruptChecker!!.isInterrupted() }
                latch.countDown()
                val trimmedCount = curSize - mReqDecodeOriginQueue.size
                if (trimmedCount > 0) {
                    Log.d(TAG, "trim size=$trimmedCount")
                }
            }
            try {
                latch.await(5, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            tick.tock(20)
        }

        /**
         * Logs requests that waited more than 500 units of elapsedTime and are still wanted, with
         * the remaining queue size.
         */
        private fun logDelayedOriginalDecode(reqInfo: ReqInfo) {
            val processingTime = reqInfo.elapsedTime
            val isInterrupted = reqInfo.mInterruptChecker!!.isInterrupted()
            if (processingTime > 500 && !isInterrupted) {
                val remainSize = mReqDecodeOriginQueue.size
                val message = "[ORG_DECODE_QUEUE] waiting time=$processingTime, $reqInfo, queueSize=$remainSize"
                FileLogger.add(message)
                Log.v(TAG, message)
            }
        }

        /**
         * Writes stop as soon as any decode or cache request is queued, so new requests are not
         * held up by file I/O. Leftover writes resume the next time a decode loop finds nothing to
         * do.
         */
        private fun handleRequestFileWrite() {
            while (mReqDecodeQueue.isEmpty() && mReqCacheQueue.isEmpty()) {
                val req = mReqFileWriteQueue.poll() ?: break
                monitorStart(req)
                CacheManager.getInstance().writeToFile(req.mDiskCacheId, req.fileCacheKey)
                monitorStop()
            }
        }

        /**
         * Order of sources: the opened disk-cache stream; then, for videos, the memory cache; then
         * the loader chain. MINI_KIND results are cropped and delivered directly, with no caching.
         * Other results are shrunk when larger than the cap, stored to disk when cacheable, and
         * queued again for an original decode when more decoding is needed. Exceptions are logged
         * with the request and rethrown.
         */
        private fun processThumbReq(req: ReqInfo) {
            var bmp: Bitmap? = null
            try {
                req.removeDecodeStatus(240)
                bmp = getBitmapFromFileCache(req)
                req.bitmap = null // clear bitmap
                if (bmp == null && req.item!!.isVideo) {
                    if (req.thumbKind == ThumbKind.MEDIUM_KIND) {
                        bmp = getMediumMemCache(req.item!!.thumbCacheKey)
                    } else if (ThumbKind.isSmallKind(req.thumbKind)) {
                        bmp = getSmallMemCache(req.item!!.thumbCacheKey)
                    }
                    bmp?.apply {
                        req.addDecodeStatus(1)
                    }
                }
                if (bmp == null) {
                    bmp = mThumbnailLogic.load(req, req.thumbKind)
                    req.bitmap = null // clear bitmap
                }
                // The MINI path returns before postProcessThumbRequest, so no interrupt check,
                // memory caching or timing update runs for it.
                if (req.thumbKind == ThumbKind.MINI_KIND) {
                    bmp?.apply {
                        bmp = getMiniCropThumb(req, this)
                        addToRecycler(bmp)
                    }
                    notifyListeners(req, bmp)
                    return
                }
                bmp?.let { decoded ->
                    if (decoded.byteCount > MAX_CACHE_DATA_SIZE) {
                        bmp = resizeTooBigThumbnail(req, decoded)
                    }
                    if (isFileCacheable(req, bmp)) {
                        if (req.thumbKind === ThumbKind.SMALL_CROP_KIND) {
                            // getSmallCropThumb returns null when the item has no valid crop rect,
                            // and that null replaces bmp.
                            bmp?.run { bmp = getSmallCropThumb(req, this) }
                        }
                        bmp?.let { requestCachePut(req, it) }
                    }
                    // The request is notified below with this result and also queued for the
                    // original-decode pass, so its listener can be called twice.
                    if (req.isMoreDecodingRequired) {
                        req.removeDecodeStatus(15)
                        req.addDecodeStatus(8)
                        mReqDecodeOriginQueue.add(req)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "processThumbReq failed :$req")
                throw e
            }
            postProcessThumbRequest(req, bmp)
        }

        /**
         * Runs after every non-MINI decode. If all users have closed, it clears state instead of
         * delivering anything. Interrupted requests recycle the bitmap and skip the listener.
         * Successful results go to the memory cache before the listener is called.
         */
        private fun postProcessThumbRequest(req: ReqInfo, bmp: Bitmap?) {
            if (mRefCount.get() == 0) {
                Log.e(TAG, "mRefCount is zero, app already destroyed. try to stop self")
                destroy()
                return
            }
            bmp?.run {
                addToRecycler(this)
                if (checkInterrupted(req, this)) return
                if (req.isMemCacheable()) {
                    updateMemCache(req.item!!, req.thumbKind, this)
                }
            } ?: run {
                if (Logger.THUMBNAIL) {
                    Log.v(TAG, "bmp = null")
                }
            }
            if (checkInterrupted(req, bmp)) return
            if (bmp == null) {
                addDecodeFailLog(req.item!!)
            }
            notifyListeners(req, bmp)
            if (mEndTime != -1L) {
                mEndTime = System.currentTimeMillis()
            }
            req.mWorkingHandler = null
        }

        /**
         * The bitmap is recycled only through the recycler, which needs it to have been added
         * first, as done above.
         */
        private fun checkInterrupted(req: ReqInfo, bmp: Bitmap?): Boolean {
            if (req.mInterruptChecker!!.isInterrupted()) {
                if (Logger.THUMBNAIL) {
                    Log.v(TAG, "skip by interrupt")
                }
                recycle(null, bmp)
                return true
            }
            return false
        }

        /**
         * The main listener gets the request's own key. Listeners inherited from replaced
         * duplicate requests get their own key and kind, and the bitmap is registered with the
         * recycler again for each of them.
         */
        private fun notifyListeners(req: ReqInfo, bmp: Bitmap?) {
            req.mListener?.run { onLoaded(bmp, req.mRequestKey, req.thumbKind) }
            req.mExtraListener?.forEach { data ->
                data?.let {
                    addToRecycler(bmp)
                    it.mListener.onLoaded(bmp, it.mKeyObj, it.mThumbKind)
                }
            }
        }

        /**
         * With a disk stream, a decoded bitmap over the cap is removed from disk and treated as a
         * miss. A failed decode also removes the disk entry, so the loader chain decodes from the
         * source and writes a fresh entry.
         */
        private fun getBitmapFromFileCache(req: ReqInfo): Bitmap? {
            if (req.mInputStream != null) {
                decodeInputStream(req)?.run {
                    if (byteCount > MAX_CACHE_DATA_SIZE) {
                        Log.w(TAG, "remove too big bitmap from cache ($width,$height,$byteCount) $req")
                        CacheManager.getInstance().remove(req.mDiskCacheId, req.fileCacheKey)
                        return null
                    }
                    req.mDecodeInfo = "from cache"
                    return this
                }
                CacheManager.getInstance().remove(req.mDiskCacheId, req.fileCacheKey)
                Log.e(TAG, "fail to read cache. remove cache and try decode : ")
            }
            return null
        }

        /**
         * Scales by 1/10, or by 1/min when the short side is under 10. A 4000×3000 bitmap becomes
         * about 400×300. If that fails or is still over the cap, it falls back to a centre crop at
         * the kind's size. A replaced input is recycled and the item's cached copies are dropped.
         */
        private fun resizeTooBigThumbnail(req: ReqInfo, bitmap: Bitmap?): Bitmap? {
            if (bitmap == null) return null
            Log.e(TAG, "resize too big bitmap (" + bitmap.width + "x" + bitmap.height + ") " + req)
            val min = Math.min(bitmap.width, bitmap.height)
            val scale = if (min < 10) (1f / min.toFloat()) else 1f / 10
            var scaling: Bitmap? = null
            var resize: Bitmap? = BitmapUtils.resizeBitmapByScale(bitmap, scale)
            if (resize == null || resize.byteCount > MAX_CACHE_DATA_SIZE) {
                Log.e(TAG, "fail resize big thumb. crop : $resize")
                scaling = BitmapUtils.resizeAndCropCenter(bitmap, req.thumbKind.size())
                if (scaling !== resize) {
                    if (resize != null) {
                        BitmapUtils.putBitmap(resize)
                    }
                    resize = scaling
                }
            }
            if (resize !== bitmap) {
                recycle(null, bitmap)
                val key = req.item!!.thumbCacheKey
                removeCache(key, req.item!!.diskCacheKey, req.item!!.dateModified)
                return resize
            }
            return bitmap
        }

        /**
         * Reads available() bytes in one read into a pooled buffer. When the cache is marked
         * enough, the sample size comes from the loader chain using the dimensions in the options
         * built from those bytes; otherwise it decodes at full size. Decodes slower than 100 ms
         * are logged. The stream is always cleared from the request and closed in finally.
         */
        private fun decodeInputStream(reqInfo: ReqInfo): Bitmap? {
            val inputStream = reqInfo.mInputStream ?: return null
            var bitmap: Bitmap? = null
            try {
                val startTime = System.currentTimeMillis()
                val data = BytesBuffer()
                val byteSize = inputStream.available()
                data.data = getByteBuffer(byteSize)
                if (inputStream.read(data.data) <= 0) {
                    Log.e(TAG, "get: read failed")
                    return null
                }
                data.offset = 0
                data.length = byteSize
                val opts: BitmapOptions = if (reqInfo.isEnoughCache) {
                    BitmapOptions(data.data, data.offset, data.length).apply {
                        inSampleSize = mThumbnailLogic.getInSampleSize(reqInfo.thumbKind, outWidth, outHeight, reqInfo.thumbKind.lowerBound())
                    }
                } else { // forced decode all size
                    BitmapOptions()
                }
                val readTime = System.currentTimeMillis()
                bitmap = ImageDecoder.decodeByteArray(data.data, data.offset, data.length, opts)
                val decodeTime = System.currentTimeMillis()
                if (decodeTime - startTime > 100) {
                    Log.w(TAG, "Low decode cache performance" +
                            " - b:" + byteSize + ", r:" + (readTime - startTime) + ", d:" + (decodeTime - readTime) +
                            ", q:" + mReqDecodeQueue.size + ",from req=" + reqInfo.elapsedTime)
                }
                if (bitmap != null && reqInfo.isScantCache()) {
                    reqInfo.addDecodeStatus(16)
                }
            } catch (e: Exception) {
                Log.w(TAG, "decodeInputStream failed", e)
            } finally {
                try {
                    reqInfo.mInputStream = null
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: NullPointerException) {
                    e.printStackTrace()
                }
            }
            return bitmap
        }

        private fun addDecodeFailLog(item: ThumbnailInterface) {}
        /**
         * For disk cache id 0, a bitmap that fits inside the small size is rejected when it
         * differs from the item's non-zero width and height. For example, an item of 4000×3000
         * whose bitmap fits the small size and isn't 4000×3000 is not stored. Otherwise it
         * compresses (quality 98 for small-crop, 95 otherwise), stages the bytes in CacheManager
         * and queues the write to file.
         */
        private fun requestCachePut(req: ReqInfo, bitmap: Bitmap) {
            if (req.mDiskCacheId == 0) {
                val smallThumbnailSize = ThumbKind.SMALL_KIND.size()
                if (bitmap.width <= smallThumbnailSize
                        && bitmap.height <= smallThumbnailSize
                        && req.item?.width != 0 && req.item?.height != 0
                        && (req.item?.width != bitmap.width || req.item?.height != bitmap.height)) {
                    Log.e(TAG, "wrong cache (" + bitmap.width + "," + bitmap.height + ") " + req)
                    return
                }
            }
            val quality = if (req.thumbKind === ThumbKind.SMALL_CROP_KIND) {
                98
            } else {
                95
            }
            req.mCacheData = BitmapUtils.compressToBytes(bitmap, quality)

            CacheManager.getInstance().add(req.mDiskCacheId, req.fileCacheKey, req.mCacheData)
            mReqFileWriteQueue.add(req)
            req.bitmap = null
        }

        private fun monitorStart(reqInfo: ReqInfo) {}
        private fun monitorStop() {}
        /**
         * Takes whichever key the ConcurrentHashMap enumerates first, which is hash order, not
         * arrival order.
         */
        private val nextDecodeRequest: ReqInfo?
            private get() {
                val iterator = mReqDecodeQueue.keys()
                if (iterator.hasMoreElements()) {
                    val key = iterator.nextElement()
                    return mReqDecodeQueue.remove(key)
                }
                return null
            }

        /**
         * Requires a cacheable decode status, a kind whose cache id is not 6, and a non-null
         * bitmap under the size cap.
         */
        private fun isFileCacheable(req: ReqInfo, bitmap: Bitmap?): Boolean {
            return req.isFileCacheableFromDecodeStatus() &&
                    req.thumbKind.cacheId() != 6 &&
                    bitmap != null &&
                    bitmap.byteCount < MAX_CACHE_DATA_SIZE
        }

        /**
         * Sends at most one pending file-write message, to the handler chosen by
         * getFileWriteHandler.
         */
        private fun requestFileWrite() {
            if (mReqFileWriteQueue.isEmpty()) return
            getInstance().getFileWriteHandler().let { handler ->
                handler?.let {
                    if (!it.hasMessages(MSG_THUMB_REQUEST_FILE_WRITE)) {
                        it.sendEmptyMessage(MSG_THUMB_REQUEST_FILE_WRITE)
                    }
                }
            }

        }
    }

    /**
     * The cache handler can exist only once this thread's looper is ready. It is created here and
     * published to mCacheHandler. Requests queued before that point were never signalled, so one
     * get-request message is sent for them.
     */
    private inner class CacheHandlerThread(name: String) : HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND) {
        override fun onLooperPrepared() {
            val handler = CacheHandler(looper)
            mCacheHandler = handler
            handler.apply {
                sendMessage(obtainMessage(MSG_READY))
                if (mReqCacheQueue.size > 0) {
                    Log.d(TAG, "send pending cache request")
                    sendMessage(obtainMessage(MSG_CACHE_GET_REQUEST))
                }
            }
        }
    }

    /**
     * Runs on the cache thread. It turns queued requests into decode jobs by checking memory,
     * opening disk-cache streams and dispatching to decode threads.
     */
    private class CacheHandler(looper: Looper) : Handler(looper) {
        private val mCacheManager: CacheManager = CacheManager.getInstance()
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_CACHE_GET_REQUEST -> onHandleGetCache()
                MSG_CACHE_PUT_REQUEST -> onHandlePutCache()
                MSG_READY -> Log.d("CacheHandler", "CacheHandler started")
            }
        }

        /**
         * Drains newest-first. Interrupted requests are dropped. Memory hits notify only the main
         * listener on this thread. Otherwise it resets part of the decode status, opens the kind's
         * disk stream, tries the alternates, records a stream hit in the status and hands the
         * request to a decode thread.
         */
        private fun onHandleGetCache() {
            val loader = getInstance()
            while (true) {
                val req = loader.mReqCacheQueue.pollLast() ?: break
                if (req.mInterruptChecker!!.isInterrupted()) {
                    continue
                }
                val item: ThumbnailInterface = req.item!!
                val memCache = loader.getMemCache(req.item!!, req.thumbKind)
                if (memCache != null) {
                    req.mListener?.onLoaded(memCache, req.mRequestKey, req.thumbKind)
                    continue
                }
                req.removeDecodeStatus(15)
                req.mDiskCacheId = loader.mThumbnailLogic.getCacheId(item, req.thumbKind)
                req.mInputStream = mCacheManager.getInputStream(req.mDiskCacheId, req.fileCacheKey)
                if (req.mInputStream == null) {
                    if (req.thumbKind == ThumbKind.MINI_KIND) {
                        findAltMiniCache(req)
                    } else {
                        // does not have file cache. try other kind
                        findAltCache(req)
                    }
                }
                if (req.mInputStream != null) {
                    req.addDecodeStatus(1)
                }
                requestDecode(loader, req)
            }
            if (!loader.mPutCacheQueue.isEmpty()) {
                this.sendMessage(this.obtainMessage(MSG_CACHE_PUT_REQUEST))
            }
        }

        /**
         * Commits staged entries only while no get requests wait, so lookups take priority over
         * commits.
         */
        private fun onHandlePutCache() {
            val loader = getInstance()
            while (loader.mReqCacheQueue.isEmpty()) {
                val req = loader.mPutCacheQueue.poll()
                if (req == null) {
                    break
                } else {
                    mCacheManager.commit(req.mDiskCacheId, req.fileCacheKey)
                }
            }
        }

        /**
         * Pending decodes are keyed by the request key, or by the item hash when there is no key.
         * A newer request with the same key replaces the older one, whose cache stream is closed.
         * If both are for the same fileId but have different listeners, the old listener is kept
         * as an extra listener so it still receives the result.
         */
        private fun requestDecode(loader: ThumbnailLoader, req: ReqInfo) {
            val key = if (req.mRequestKey != null) req.mRequestKey!!.getKey() else req.item.hashCode()
            val oldReq = loader.mReqDecodeQueue.put(key, req)
            if (oldReq != null && oldReq !== req) Utils.closeSilently(oldReq.mInputStream)
            if (oldReq != null && oldReq.item!!.fileId == req.item!!.fileId &&
                    oldReq.mListener !== req.mListener) {
                val oldKey = oldReq.mRequestKey
                val oldListener = oldReq.mListener
                if (oldKey != null && oldListener != null) {
                    req.addExtraListener(oldReq.thumbKind, oldKey, oldListener)
                }
                Log.e("CacheHandler", "duplicated request. old =" + oldReq.mListener
                        + ",new =" + req.mListener)
            }
            // Only the handler that actually receives a new message is recorded as the working
            // handler. If it already has one queued, the request is picked up by that pending loop
            // and mWorkingHandler stays unset.
            loader.workableHandler?.apply {
                if (!hasMessages(MSG_THUMB_REQUEST)) {
                    req.mWorkingHandler = WeakReference(this)
                    sendEmptyMessage(MSG_THUMB_REQUEST)
                }
            }

        }

        /**
         * MINI_KIND has no fallback order of its own: it tries the small disk cache first, then
         * the medium one.
         */
        private fun findAltMiniCache(req: ReqInfo) {
            req.mInputStream = mCacheManager.getInputStream(ThumbKind.SMALL_KIND.cacheId(), req.fileCacheKey)
            if (req.mInputStream == null) {
                mCacheManager.getInputStream(ThumbKind.MEDIUM_KIND.cacheId(), req.fileCacheKey)
                        .apply { req.mInputStream = this }
            }
        }

        /**
         * Tries the other size using the alternate file key. It skips when that kind maps to the
         * same cache id. On a hit it records in the status whether the found kind is smaller (2)
         * or not (4) than the one requested.
         */
        private fun findAltCache(req: ReqInfo) {
            getAlterThumbKind(req)?.let {
                val cacheId: Int = getInstance().mThumbnailLogic.getCacheId(req.item!!, it)
                if (cacheId == req.mDiskCacheId) {
                    return
                }
                req.mInputStream = mCacheManager.getInputStream(cacheId, req.alterFileCacheKey)
                if (req.mInputStream != null) {
                    val addStatus = if (it.size() < req.thumbKind.size()) 2 else 4
                    req.addDecodeStatus(addStatus)
                }
            }
        }

        /**
         * Small and small-crop fall back to medium, and medium falls back to small. Other kinds
         * have no alternate.
         */
        private fun getAlterThumbKind(req: ReqInfo): ThumbKind? {
            return when (req.thumbKind) {
                ThumbKind.SMALL_CROP_KIND, ThumbKind.SMALL_KIND -> ThumbKind.MEDIUM_KIND
                ThumbKind.MEDIUM_KIND -> ThumbKind.SMALL_KIND
                else -> null
            }
        }
    }

    companion object {
        private const val TAG = "ThumbnailLoader"

        /**
         * Message codes. The 1000 and 2000 codes go to decode handlers; 100, 200 and 9999 go to
         * the cache handler.
         */
        private const val MSG_THUMB_REQUEST = 1000
        private const val MSG_THUMB_REQUEST_FILE_WRITE = 2000
        private const val MSG_CACHE_GET_REQUEST = 100
        private const val MSG_CACHE_PUT_REQUEST = 200
        private const val MSG_READY = 9999
        private const val THREAD_NAME = "thumbThread"

        private const val MEDIUM_MEM_CACHE_COUNT = 16
        private const val SMALL_MEM_CACHE_COUNT = 30
        private const val TRIM_LEVEL_COMPLETE_BACKGROUND = 80
        private const val TRIM_LEVEL_COMPLETE = 60
        private const val TRIM_LEVEL_BACKGROUND = 40
        private const val MAX_CACHE_DATA_SIZE = 100 * 1024 * 1024

        private const val CACHE_SMALL = 0
        private const val CACHE_MEDIUM = 1

        /**
         * Number of decode threads and handlers; both arrays are sized through resourceCount().
         */
        private const val THUMBNAIL_THREAD_COUNT = 2

        private fun resourceCount(): Int {
            return THUMBNAIL_THREAD_COUNT
        }

        /**
         * The default for requests without their own checker: it never reports an interrupt, so
         * those requests always run to completion.
         */
        private val sDefaultInterruptChecker: ThumbnailInterrupter = object : ThumbnailInterrupter {
            override fun isInterrupted(): Boolean {
                return false // Indicates continuance
            }
        }

        private const val ICON_SIZE_FOR_BROKEN = 0.22497188f

        private val BROKEN_RESOURCE_ID_SET = hashSetOf(R.drawable.gallery_ic_thumb_decode_error)

        private val sBufferPool = SharedByteBufferPool(150 * 1024)
        /**
         * Returns null unless the item has a valid crop ratio. Otherwise it converts the ratio to
         * a smart crop rect within the bitmap and resizes and crops to the kind's size.
         */
        private fun getSmallCropThumb(req: ReqInfo, bmp: Bitmap): Bitmap? {
            var result: Bitmap? = null
            val size = req.thumbKind.size()
            val cropRatio = req.item?.getRawCropRectRatio()
            val toCrop = if (RectUtils.isValidRect(cropRatio) && cropRatio != null)
                RectUtils.getSmartCropRectWithLimit(cropRatio, bmp.width, bmp.height) else null
            if (toCrop != null) {
                val builder = BitmapBuilder(bmp)
                builder.resizeAndCrop(size, toCrop)
                result = builder.build()
            }
            return result
        }

        /**
         * Builds a centre crop from the bitmap and the request's image dimensions, resizes it to
         * MINI_KIND size and applies the item's orientation. It returns null when no rect can be
         * made.
         */
        private fun getMiniCropThumb(req: ReqInfo, bmp: Bitmap): Bitmap? {
            val rect = RectUtils.createCenterCropRect(bmp.width, bmp.height, req.imageWidth, req.imageHeight)
            return if (rect != null) {
                val builder = BitmapBuilder(bmp)
                builder.resizeAndCrop(ThumbKind.MINI_KIND.size(), rect)
                builder.rotate(req.item!!.orientation)
                builder.build()
            } else null
        }

        /**
         * Kotlin's lazy is synchronized by default, so the constructor and initThreads run once
         * even when the first getInstance calls race.
         */
        private val sInstance: ThumbnailLoader by lazy {
            ThumbnailLoader().apply {
                initThreads()
            }
        }

        fun getInstance(): ThumbnailLoader = sInstance
    }
}
