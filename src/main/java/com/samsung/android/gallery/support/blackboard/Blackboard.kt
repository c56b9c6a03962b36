/*
 * Keeps one store and subscriber list per tag, plus a global instance, and sends each publish to
 * the subscribers whose key matches the key without its arguments. publish and publishIfEmpty
 * write under the store lock and notify after they release it. read, isEmpty and pop use the same
 * lock. Each delivery runs on the publisher's thread, on the UI thread or on one background thread
 * that all instances share, as the subscriber's flags choose.
 */
package com.samsung.android.gallery.support.blackboard

import android.os.Bundle
import android.os.Handler
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.ThreadUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keyed store plus publish/subscribe. Keys are URI-like: arguments after '?' are split off, so
 * values are stored, read and dispatched under the key without them, and the listeners get the
 * arguments as a Bundle of strings.
 */
@Suppress("UNCHECKED_CAST")
class Blackboard private constructor(private val mName: String) {
    /**
     * Values may be null, so containsKey, not a null check, tells a stored null from a missing
     * key.
     */
    private val mData = HashMap<String, Any?>()
    /**
     * Copy-on-write, so notify walks a snapshot and a subscribe or unsubscribe during a delivery
     * does not change the loop.
     */
    private val mSubscribers = CopyOnWriteArrayList<SubscriberInfo>()

    fun publish(key: String, data: Any?) {
        val base = ArgumentsUtil.removeArgs(key)
        synchronized(mData) { mData[base] = data }
        // Runs outside the lock, so a listener running on the publisher's thread may read or
        // publish again.
        notify(base, data, ArgumentsUtil.getArgs(key))
    }

    /** Notifies without storing. */
    fun publishEvent(key: String, data: Any?) {
        notify(ArgumentsUtil.removeArgs(key), data, ArgumentsUtil.getArgs(key))
    }

    /**
     * A stored null counts as present, so in that case false comes back and no one is notified.
     */
    fun publishIfEmpty(key: String, data: Any?): Boolean {
        val base = ArgumentsUtil.removeArgs(key)
        synchronized(mData) {
            if (mData.containsKey(base)) {
                return false
            }
            mData[base] = data
        }
        notify(base, data, ArgumentsUtil.getArgs(key))
        return true
    }

    fun <T> read(key: String?): T = read(key, null as T)

    /**
     * Every writer uses a non-null key, so a null key finds nothing and returns def.
     */
    fun <T> read(key: String?, def: T): T {
        val base = key?.let { ArgumentsUtil.removeArgs(it) }
        synchronized(mData) {
            return if (mData.containsKey(base)) mData[base] as T else def
        }
    }

    fun isEmpty(key: String?): Boolean {
        val base = key?.let { ArgumentsUtil.removeArgs(it) }
        synchronized(mData) { return !mData.containsKey(base) }
    }

    fun erase(key: String?) {
        pop(key)
    }

    fun pop(key: String?): Any? {
        val base = key?.let { ArgumentsUtil.removeArgs(it) }
        synchronized(mData) { return mData.remove(base) }
    }

    /**
     * Uses the key as given, arguments included, and notifies no one. The factory runs under the
     * store lock, so other readers and writers wait for it.
     */
    fun computeIfAbsent(key: String, factory: (String) -> Any?): Any? {
        synchronized(mData) {
            return if (mData.containsKey(key)) mData[key] else factory(key).also { mData[key] = it }
        }
    }

    fun subscribe(key: String, listener: SubscriberListener) {
        subscribe(SubscriberInfo(key, listener))
    }

    /** mode holds SubscriberInfo's flags. */
    fun subscribe(key: String, listener: SubscriberListener, mode: Int) {
        subscribe(SubscriberInfo(key, listener).apply { flags = mode })
    }

    fun subscribe(info: SubscriberInfo) {
        mSubscribers.add(info)
        // The preloaded value follows the same thread choice as a publish, with null arguments.
        if (info.has(SubscriberInfo.TRIGGER_PRELOADED_DATA) && !isEmpty(info.key)) {
            deliver(info, read(info.key), null)
        }
    }

    fun unsubscribe(info: SubscriberInfo) {
        mSubscribers.remove(info)
    }

    /** Delivers the message to the command://UiBroadcastEvent subscribers of every instance. */
    fun postBroadcastEvent(msg: EventMessage) {
        // Adds the global instance, which sInstances never holds. publishEvent stores nothing, so
        // later reads do not see the message.
        for (blackboard in sInstances.values + sGlobalInstance) {
            blackboard.publishEvent("command://UiBroadcastEvent", msg)
        }
    }

    /** Drops the instance registered under the tag, with its data and subscribers. */
    fun reset(tag: String) {
        // Removing the entry first means a later getInstance with this tag builds a new instance.
        sInstances.remove(tag)
        synchronized(mData) { mData.clear() }
        mSubscribers.clear()
    }

    private fun notify(key: String, data: Any?, args: Bundle?) {
        for (info in mSubscribers) {
            // Compares against the base key, so '*' patterns never see the arguments.
            if (info.matches(key)) {
                deliver(info, data, args)
            }
        }
    }

    private fun deliver(info: SubscriberInfo, data: Any?, args: Bundle?) {
        // Checked first, so it overrides WORKING_ON_UI and HIGH_PRIORITY.
        if (info.has(SubscriberInfo.WORKING_CURRENT)) {
            info.listener.onNotify(data, args)
            return
        }
        // A listener unsubscribed before its turn comes is skipped.
        val job = Runnable {
            if (mSubscribers.contains(info)) {
                info.listener.onNotify(data, args)
            }
        }
        when {
            info.has(SubscriberInfo.WORKING_ON_UI) -> ThreadUtil.postOnUiThread(job)
            // Jumps the queue, so two high-priority jobs posted back to back run in reverse order.
            info.has(SubscriberInfo.HIGH_PRIORITY) -> sWorker.postAtFrontOfQueue(job)
            else -> sWorker.post(job)
        }
    }

    override fun toString() = "Blackboard{$mName}"

    companion object {
        private val sInstances = ConcurrentHashMap<String, Blackboard>()
        private val sGlobalInstance = Blackboard("global")
        /**
         * Created at the first background delivery and shared by every instance, so all their
         * non-UI listeners run one after another.
         */
        private val sWorker by lazy { Handler(ThreadUtil.createBackgroundThreadLooper("Blackboard")) }

        @JvmStatic
        fun getInstance(tag: String): Blackboard = sInstances.computeIfAbsent(tag) { Blackboard(it) }

        @JvmStatic
        fun getGlobalInstance(): Blackboard = sGlobalInstance
    }
}
