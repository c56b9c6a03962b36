/*
 * Keeps track of whether the image table changed while the activity was paused, and broadcasts a
 * reload if it did. A pause, or an event 101 on the data-changed command, stores a stamp of the
 * table in mDataStamp. One second after a resume, a background task queries a fresh stamp and
 * compares the two. If they differ, it posts broadcast event 101. A resume only broadcasts when a
 * stamp was stored beforehand.
 */
package com.samsung.android.gallery.watch.publisher

import android.os.Bundle
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.data.MediaUri
import com.samsung.android.gallery.watch.database.QueryExecutor
import java.util.ArrayList

class LifecycleReloader(bb: Blackboard) : Subscriber(bb) {

    /**
     * Written by the pause and data-change handlers and read or cleared by the delayed background
     * check, so it is volatile. Null means there is nothing to compare against.
     */
    @Volatile
    private var mDataStamp: Triple<Long, Long, Long>? = null

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("lifecycle://on_activity_resume", SubscriberListener { event, args -> onResume(event, args) }).apply { setWorkingCurrent() })
        list.add(SubscriberInfo("lifecycle://on_activity_pause", SubscriberListener { event, args -> onPause(event, args) }))
        list.add(SubscriberInfo("command://eventDataChanged", SubscriberListener { event, _ -> onDataChanged(event) }))
    }

    // compares the stamp taken on pause with the current one and broadcasts a reload if they differ
    private fun onResume(event: Any?, extra: Bundle?) {
        // The value is captured before the delay so that the identity check below clears only this
        // stamp.
        val stamp = mDataStamp
        ThreadUtil.postOnBgThreadDelayed({
            if (isDataChanged()) {
                mBlackboard.postBroadcastEvent(EventMessage.obtain(101, 1, 0, TAG))
                Log.d(TAG, "onResume {changed}")
            } else if (mDataStamp != null) {
                Log.d(TAG, "onResume {same}")
            }
            // Cleared after every check, so a second resume without a new pause broadcasts
            // nothing. A stamp that a pause took since the resume is kept for the next check.
            if (mDataStamp === stamp) mDataStamp = null
        }, 1000)
    }

    /**
     * A null stored stamp never counts as a change. Triple equality compares all three values:
     * (10, 5, 2048) against (10, 5, 1024) is a change, for example after a picture is deleted. A
     * failed fresh query returns null, which also counts as a change when a stamp is stored.
     */
    private fun isDataChanged(): Boolean {
        return mDataStamp != null && mDataStamp != queryDataStamp()
    }

    private fun onPause(event: Any?, extra: Bundle?) {
        updateDataStamp()
        Log.d(TAG, "onPause")
    }

    private fun onDataChanged(event: Any?) {
        Log.d(TAG, "onDataChanged $event")
        // Refreshing the stamp here makes the announced change part of the baseline, so the next
        // resume does not broadcast for it.
        if (event is EventMessage && event.what == 101) {
            updateDataStamp()
        }
    }

    private fun updateDataStamp() {
        mDataStamp = queryDataStamp()
        Log.d(TAG, "updateDataStamp {$mDataStamp}")
    }

    // stamp of the image table: max id, max generation and total size
    private fun queryDataStamp(): Triple<Long, Long, Long>? {
        var triple: Triple<Long, Long, Long>? = null
        try {
            // An aggregate query without grouping returns one row even when the table is empty.
            QueryExecutor.query(
                MediaUri.getImageUri(),
                arrayOf("max(_id)", "max(generation_modified)", "total(_size)"),
                null, null, null, TAG.toString()
            )?.use { c ->
                triple = if (c.moveToFirst()) {
                    Triple(c.getLong(0), c.getLong(1), c.getLong(2))
                } else null
            }
        } catch (e: Exception) {
            // Query errors are logged and give a null stamp.
            Log.e(TAG, "queryDataStamp", e)
        }
        return triple
    }
}
