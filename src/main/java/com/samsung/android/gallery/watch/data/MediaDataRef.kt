/*
 * Base for reference-counted media data tied to one location key. The first open sets up
 * subscriptions and a private thread pool and publishes a data request, and the matching last
 * close tears these down. Subclasses supply requestData, which runs on reopen and on accepted
 * blackboard events, and call notifyChanged when new data lands to bump the version and tell
 * listeners. An mDataCount of -1 means no data yet, so count reports 0 and isDataAvailable false
 * until a subclass sets it. mForceSwap is raised by reopen, dirty events or an event with arg1 ==
 * 1, and this class never clears it.
 */
package com.samsung.android.gallery.watch.data

import android.database.Cursor
import android.os.Bundle
import android.os.Handler
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.threadpool.ThreadPool
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.data.MediaData.OnDataChangeListener
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import java.util.concurrent.atomic.AtomicInteger

abstract class MediaDataRef(blackboard: Blackboard, locationKey: String) : Subscriber(blackboard), MediaData {

    /**
     * The stripped key is used for logs and for the cursor blackboard key, while
     * mLocationReference keeps the full key with arguments for requests.
     */
    private val mLocationKey = ArgumentsUtil.removeArgs(locationKey)

    private var mThreadPool: ThreadPool? = null
    private val mMainHandler: Handler = ThreadUtil.createMainThreadHandler()

    protected val mListener: ArrayList<OnDataChangeListener> = ArrayList()
    protected val mRefCount = AtomicInteger(0)
    /**
     * -1 marks that no data has loaded; onDestroy restores it.
     */
    protected var mDataCount = -1
    private var mDataVersion = 0
    protected var mLocationReference: String = locationKey
    protected val mLocationKeyLog: String = mLocationKey
    protected var mForceSwap = false

    private val THREAD_POOL_LOCK = Any()

    protected fun getLocationKey(): String {
        return mLocationKey
    }

    /**
     * Creates the pool lazily, named after this object's hash, and re-checks under
     * THREAD_POOL_LOCK so concurrent callers end up sharing one pool. After onDestroy, the next
     * call creates a new pool.
     */
    fun getThreadPool(): ThreadPool? {
        if (mThreadPool == null) synchronized(THREAD_POOL_LOCK) {
            if (mThreadPool == null) {
                mThreadPool = ThreadPool.createPrivateInstance(
                        "md-" + hashCode()
                )
            }
        }
        return mThreadPool
    }

    protected fun runOnUiThread(runnable: Runnable?) {
        mMainHandler.post(runnable!!)
    }

    /**
     * Duplicate listeners are ignored. If data is already available, the listener is told at once,
     * and an instant listener is then not kept. All others go to the front of the list, so
     * notifyChanged calls the newest first.
     */
    override fun register(listener: OnDataChangeListener) {
        if (!mListener.contains(listener)) {
            if (isDataAvailable()) {
                listener.onDataChanged()
                if (listener.isInstant) {
                    return
                }
            }
            synchronized(mListener) {
                mListener.add(0, listener)
            }
        }
    }

    override fun unregister(listener: OnDataChangeListener) {
        synchronized(mListener) {
            mListener.remove(listener)
        }
    }

    override val count: Int get() {
        // Maps the unloaded value -1 to 0.
        return mDataCount.coerceAtLeast(0)
    }

    override fun isDataAvailable(): Boolean {
        return mDataCount >= 0
    }

    protected fun setLocationKey(locationKey: String) {
        mLocationReference = locationKey
        Log.i(TAG, "setLocationKey {$mLocationReference}")
    }

    /**
     * Only the step of mRefCount from 0 to 1 runs onCreate and publishes a request; later opens
     * only count. With skipSetLocation, that request uses the previously stored full key.
     */
    override fun open(locationKey: String, skipSetLocation: Boolean): MediaData {
        if (!skipSetLocation) {
            setLocationKey(locationKey)
        }
        Log.d(TAG, "open {$mLocationKeyLog, " + (mRefCount.get() + 1) + "}")
        if (mRefCount.getAndIncrement() == 0) {
            onCreate()
            BlackboardUtils.publishDataRequest(mBlackboard, mLocationReference)
        }
        return this
    }

    /**
     * Unlike open, leaves mRefCount unchanged. It switches to the new full key and asks the
     * subclass for data again with mForceSwap set.
     */
    override fun reopen(locationKey: String) {
        Log.d(TAG, "reopen {$locationKey}")
        setLocationKey(locationKey)
        mForceSwap = true
        requestData(locationKey)
    }

    /**
     * Only the decrement to 0 destroys. For example, two opens followed by two closes give counts
     * of 1 then 0, and the teardown runs on the second close.
     */
    override fun close() {
        Log.d(TAG, "close {" + mLocationKeyLog + "," + (mRefCount.get() - 1) + "}")
        if (mRefCount.decrementAndGet() == 0) {
            onDestroy()
        }
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate $this")
        super.onCreate()
        getThreadPool()
    }

    /**
     * Returns to the unloaded state: the cursor entry is erased, listeners are dropped, the count
     * becomes -1 and the version 0, and the pool is shut down under the same lock that creates it.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy $this")
        super.onDestroy()
        mBlackboard.erase(DataKey.DATA_CURSOR(mLocationKey))
        mListener.clear()
        mDataCount = -1
        mDataVersion = 0
        synchronized(THREAD_POOL_LOCK) {
            if (mThreadPool != null) {
                mThreadPool!!.shutDown()
                mThreadPool = null
            }
        }
    }

    /**
     * Instant listeners are called once and removed inside the same synchronized block, so a
     * concurrent register cannot slip between the two steps.
     */
    protected fun notifyChanged() {
        increaseDataVersion()
        synchronized(mListener) {
            for (listener in mListener) {
                listener.onDataChanged()
            }
            mListener.removeIf(OnDataChangeListener::isInstant)
        }
    }

    protected fun increaseDataVersion(): Int {
        // Returns the version from before the increment.
        return mDataVersion++
    }

    /**
     * Only messages that isListeningEvent accepts and isFilteredEvent does not trigger a new
     * request with the full key. Once mForceSwap is true it stays true; otherwise it becomes true
     * only if arg1 is 1.
     */
    protected fun onDataChanged(data: Any?, extra: Bundle?) {
        val msg = data as EventMessage?
        if (msg == null || !isListeningEvent(msg)) {
            Log.d(TAG, "onDataChanged(ignored) $msg")
        } else if (isFilteredEvent(msg)) {
            Log.d(TAG, "onDataChanged(filtered) $msg")
        } else {
            Log.d(TAG, "onDataChanged(executed) $msg")
            requestData(mLocationReference, msg)
            if (!mForceSwap) {
                mForceSwap = msg.arg1 == 1
            }
        }
    }

    /**
     * Accepts only what == 101 unless a subclass overrides it.
     */
    protected open fun isListeningEvent(msg: EventMessage): Boolean {
        return msg.what == 101
    }

    protected open fun isFilteredEvent(msg: EventMessage): Boolean {
        return false
    }

    protected fun onDataDirty(data: Any?, extra: Bundle?) {
        Log.i(TAG, "onDataDirty : set force swap")
        mForceSwap = true
    }

    /**
     * The message is dropped, so subclasses only receive the key.
     */
    protected fun requestData(locationKey: String, msg: EventMessage) {
        requestData(locationKey)
    }

    protected abstract fun requestData(locationKey: String)

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
    }

    override fun toString(): String {
        return hashTag() + "{" + mLocationKeyLog + "," + mRefCount + "," + mDataVersion + "," + mDataCount + "," + mForceSwap + '}'
    }

    open fun getDataVersion(): Int {
        return mDataVersion
    }

    /**
     * Returns true for a null or empty array, or as soon as any non-null cursor is closed. Null
     * entries are skipped, so an array holding only nulls returns false.
     */
    protected fun invalidate(cursors: Array<Cursor?>?): Boolean {
        if (cursors == null || cursors.isEmpty()) {
            Log.e(TAG, "cursor array length = 0")
            return true
        } else {
            for (cursor in cursors) {
                cursor?.let {
                    if (it.isClosed) {
                        Log.e(TAG, "cursor closed : $it")
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        init {
            Logger.isAllowPrivateLog()
        }
    }
}
