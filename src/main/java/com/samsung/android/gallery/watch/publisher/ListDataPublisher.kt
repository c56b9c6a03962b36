/*
 * Answers data requests for the pictures location on the Blackboard. Each request builds a
 * pictures cursor from PicturesApi and publishes it under the same key through CursorPublisher. If
 * anything throws, it erases that request key instead.
 */
package com.samsung.android.gallery.watch.publisher

import android.database.Cursor
import android.os.Bundle
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.database.PicturesApi
import java.util.ArrayList

class ListDataPublisher(bb: Blackboard) : CursorPublisher(bb) {

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo("data://app_context", SubscriberListener { event, args -> onContext(event, args) }))
        list.add(SubscriberInfo(CommandKey.DATA_REQUEST("location://pictures"), SubscriberListener { event, args -> publishPicturesData(event, args) }).apply { setHighPriority() })
    }

    private fun onContext(event: Any?, extra: Bundle?) {
        AppResources.getContext()
    }

    private fun publishPicturesData(event: Any?, extra: Bundle?) {
        try {
            val ts = System.currentTimeMillis()
            // The flag arrives as a string. A null bundle or a missing key leaves GIFs shown, and
            // any value other than exactly "true", such as "false" or "TRUE", hides them.
            val showGif: Boolean = if (extra != null) {
                extra.getString("showGif", "true") == "true"
            } else true
            // publishCursorArray takes an array, so the single cursor is wrapped. The array may
            // hold null.
            val cursorList = arrayOf<Cursor?>(PicturesApi.getPicturesCursor(showGif))
            publishCursorArray("location://pictures", cursorList)
            Log.p(TAG, "publishPicturesData{${ThreadUtil.getPriority()}, ${toString(cursorList)}} +${System.currentTimeMillis() - ts}")
        } catch (e: Exception) {
            Log.e(TAG, "publishPicturesData failed ${e.message}")
            // Reached on any exception, including one from building the cursor. In that case
            // nothing is published and the request entry is removed.
            mBlackboard.erase(CommandKey.DATA_REQUEST("location://pictures"))
        }
    }

    /**
     * Log text only. It gives the first cursor's row count, "null" for a null cursor, or "-1" if
     * reading the count throws.
     */
    private fun toString(cursors: Array<Cursor?>): String {
        return try {
            cursors[0]?.count.toString()
        } catch (e: Exception) {
            "-1"
        }
    }

}
