/*
 * Publishes query cursors to the blackboard under a location's data-cursor key only while that key
 * is empty, and erases the matching data request key in both outcomes.
 */
package com.samsung.android.gallery.watch.publisher

import android.database.Cursor
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.utils.Log

abstract class CursorPublisher(bb: Blackboard) : Subscriber(bb) {
    @JvmOverloads
    open fun publishCursorArray(
        locationKey: String, array: Array<Cursor?>,
        dataRequestKey: String = CommandKey.DATA_REQUEST(locationKey)
    ): Boolean {
        val dataCursorKey = DataKey.DATA_CURSOR(locationKey)
        // If cursors are already published, the new ones are closed so they do not stay open, and
        // false tells the caller nothing was published.
        if (!mBlackboard.isEmpty(dataCursorKey)) {
            Log.w(TAG, "ignore publish. already exist data cursor : $dataCursorKey")
            closeCursors(array)
            mBlackboard.erase(dataRequestKey)
            return false
        }
        // publishIfEmpty keeps only the first completion time recorded.
        mBlackboard.publishIfEmpty("debug://time_query_done", System.currentTimeMillis())
        mBlackboard.publish(dataCursorKey, array)
        mBlackboard.erase(dataRequestKey)
        return true
    }

    /**
     * Null entries in the array are skipped.
     */
    protected open fun closeCursors(array: Array<Cursor?>) {
        for (cursor in array) {
            cursor?.close()
        }
    }
}
