/*
 * A ContentObserver on the images uri is registered in onCreate and removed in onDestroy. It is
 * called back through the main-thread handler, which also runs the delayed publish, so onChange
 * and the publish never run at once. The command's "enable" argument turns collecting on and off.
 * Turning it off always schedules one publish, even if nothing changed meanwhile.
 */
package com.samsung.android.gallery.watch.publisher

import android.database.ContentObserver
import android.os.Bundle
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.data.MediaUri
import java.util.ArrayList

/**
 * Turns changes of the images collection into one data-changed event (101) each. While the app
 * changes the collection itself (CollectExternalDataChangeEvent enabled) the changes are held,
 * and one event follows when collecting ends.
 */
class DataChangeEventPublisher(bb: Blackboard) : Subscriber(bb) {
    private val mHandler = ThreadUtil.createMainThreadHandler()
    private val mPublishRunnable = Runnable { publishDataChanged() }
    @Volatile
    private var mCollecting = false

    private val mObserver = object : ContentObserver(mHandler) {
        override fun onChange(selfChange: Boolean) {
            if (mCollecting) {
                Log.d(TAG, "onChange held")
            } else {
                schedulePublish()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // With notifyForDescendants true, a change to any uri under the images uri counts as well.
        AppResources.getContext()?.contentResolver?.registerContentObserver(MediaUri.getImageUri(), true, mObserver)
    }

    override fun onDestroy() {
        AppResources.getContext()?.contentResolver?.unregisterContentObserver(mObserver)
        // Removing the callbacks drops any publish still waiting, so none fires after destruction.
        mHandler.removeCallbacks(mPublishRunnable)
        super.onDestroy()
    }

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("command://CollectExternalDataChangeEvent",
                SubscriberListener { _, args -> onCollectEvent(args) }).apply { setWorkingCurrent() })
    }

    private fun onCollectEvent(args: Bundle?) {
        // Missing args, or any value other than "true", ends collecting.
        mCollecting = args?.getString("enable") == "true"
        Log.d(TAG, "collect external data change event {$mCollecting}")
        if (!mCollecting) {
            schedulePublish()
        }
    }

    /**
     * Changes that come close together, as the rows of one delete do, give a single event.
     */
    private fun schedulePublish() {
        // Each change pushes the single pending publish back: changes at 0, 100 and 250 ms give
        // one publish at 550 ms.
        mHandler.removeCallbacks(mPublishRunnable)
        mHandler.postDelayed(mPublishRunnable, PUBLISH_DELAY_MS)
    }

    private fun publishDataChanged() {
        Log.d(TAG, "publish data changed")
        // Sent through publishEvent with TAG as the sender.
        mBlackboard.publishEvent("command://eventDataChanged", EventMessage.obtain(101, 1, 0, TAG))
    }

    companion object {
        private const val PUBLISH_DELAY_MS = 300L
    }
}
