/*
 * Runs the create and destroy steps of a shared subscriber list, each subscriber in list order.
 */
package com.samsung.android.gallery.support.blackboard

import com.samsung.android.gallery.support.trace.Trace

class SubscriberManager(private val mSubscriberList: MutableList<Subscriber>) {
    fun onCreate() {
        Trace.beginSection("SubscriberManager onCreate")
        for (subs in mSubscriberList) {
            subs.onCreate()
        }
        Trace.endSection()
    }

    fun onDestroy() {
        for (subs in mSubscriberList) {
            subs.onDestroy()
        }
        // The list is the one the caller passed in, so clearing it leaves later onCreate calls
        // with no subscribers.
        mSubscriberList.clear()
    }
}
