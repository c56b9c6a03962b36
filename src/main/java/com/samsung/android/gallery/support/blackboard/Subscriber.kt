/*
 * Lets a subclass declare SubscriberInfos for its own blackboard and for the global one, and
 * registers and drops them as a group. Both lists are guarded by the lock on mSubscriberList, so
 * onCreate and onDestroy called from different threads do not interleave.
 */
package com.samsung.android.gallery.support.blackboard

import com.samsung.android.gallery.support.utils.StringCompat
import java.util.ArrayList

/**
 * Base of everything that listens on a blackboard. onCreate subscribes the lists that
 * createSubscriberList and createGlobalSubscriberList build, onDestroy unsubscribes them.
 */
abstract class Subscriber(@JvmField protected val mBlackboard: Blackboard) {
    /**
     * Open so a subclass can supply its own tag; tag reads it as a string.
     */
    protected open val TAG: StringCompat = StringCompat(javaClass.simpleName)

    protected val tag: String
        get() = TAG.toString()

    private val mSubscriberList = ArrayList<SubscriberInfo>()
    private val mGlobalSubscriberList = ArrayList<SubscriberInfo>()

    /**
     * For example "Foo@1b6d": the class name, then hashCode in hex.
     */
    fun hashTag(): String = javaClass.simpleName + "@" + Integer.toHexString(hashCode())

    open fun onCreate() {
        synchronized(mSubscriberList) {
            // Drops whatever an earlier onCreate registered, so calling it twice leaves each info
            // subscribed once.
            unsubscribeAll()
            createSubscriberList(mSubscriberList)
            createGlobalSubscriberList(mGlobalSubscriberList)
            // Both lists are filled before any subscribe. A preload delivery marked
            // WORKING_CURRENT runs while this lock is still held.
            mSubscriberList.forEach { mBlackboard.subscribe(it) }
            mGlobalSubscriberList.forEach { Blackboard.getGlobalInstance().subscribe(it) }
        }
    }

    open fun onDestroy() {
        synchronized(mSubscriberList) { unsubscribeAll() }
    }

    private fun unsubscribeAll() {
        mSubscriberList.forEach { mBlackboard.unsubscribe(it) }
        mGlobalSubscriberList.forEach { Blackboard.getGlobalInstance().unsubscribe(it) }
        mSubscriberList.clear()
        mGlobalSubscriberList.clear()
    }

    protected abstract fun createSubscriberList(list: ArrayList<SubscriberInfo>)

    protected open fun createGlobalSubscriberList(list: ArrayList<SubscriberInfo>) {
    }
}
