/*
 * Pairs a key pattern with a listener and a bit set of delivery flags, which Blackboard reads when
 * it dispatches a value.
 */
package com.samsung.android.gallery.support.blackboard

/**
 * A key and its listener. The flags decide where the listener runs: by default on the
 * blackboard's background thread, in order. A key ending in '*' matches every key that starts
 * with the part before it.
 */
class SubscriberInfo(val key: String, val listener: SubscriberListener) {
    var flags = 0

    /**
     * Each setter ORs one bit in and returns this for chaining. Blackboard checks WORKING_CURRENT
     * first, then WORKING_ON_UI, then HIGH_PRIORITY.
     */
    fun setHighPriority() = apply { flags = flags or HIGH_PRIORITY }

    fun setTriggerPreloadedData() = apply { flags = flags or TRIGGER_PRELOADED_DATA }

    fun setWorkingOnUI() = apply { flags = flags or WORKING_ON_UI }

    fun setWorkingCurrent() = apply { flags = flags or WORKING_CURRENT }

    fun has(flag: Int) = flags and flag != 0

    fun matches(key: String) = if (this.key.endsWith("*")) key.startsWith(this.key.dropLast(1)) else key == this.key

    override fun toString() = "SubscriberInfo{$key,$flags}"

    companion object {
        /** Runs ahead of the other background deliveries. */
        const val HIGH_PRIORITY = 1
        /** On subscribe, a value already stored under the key is delivered at once. */
        const val TRIGGER_PRELOADED_DATA = 2
        /**
         * The listener is posted to the UI thread instead of the background worker.
         */
        const val WORKING_ON_UI = 4
        /** Runs synchronously on the publisher's thread. */
        const val WORKING_CURRENT = 8
    }
}
