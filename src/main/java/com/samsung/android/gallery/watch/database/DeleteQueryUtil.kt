/*
 * Deletes media rows by id on the calling thread, between collectExternalDataChangedEvent(true)
 * and (false), then publishes a forced viewer refresh. The listener hears the outcome on the UI
 * thread half a second later.
 */
package com.samsung.android.gallery.watch.database

import android.content.Context
import android.net.Uri
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.utils.BlackboardUtils

object DeleteQueryUtil {
    private val TAG = DeleteQueryUtil::class.java.simpleName

    fun deleteItems(
        blackboard: Blackboard?,
        context: Context,
        uri: Uri,
        list: List<Long>,
        listener: CompletionListner
    ) {
        val start = System.currentTimeMillis()
        blackboard?.let {
            BlackboardUtils.collectExternalDataChangedEvent(it, true)
        }
        // Ids are written into the text with the default ", " separator, e.g. [3, 7] gives "_id IN
        // (3, 7)", and no selection arguments are passed.
        val count: Int = context.contentResolver.delete(uri, getDeleteWhere(list), null)
        Log.d(
            TAG,
            "bulk delete time [+${System.currentTimeMillis() - start}][o:${list.size}][d:${count}]"
        )
        blackboard?.publish("data://viewer_force_refresh", true)
        blackboard?.let {
            BlackboardUtils.collectExternalDataChangedEvent(it, false)
        }
        ThreadUtil.postOnUiThreadDelayed({
            // Success means every requested row was deleted; deleting 2 of 3 ids reports false.
            listener.onComplete(count == list.size)
        }, 500)
    }

    private fun getDeleteWhere(collection: List<Long>): String {
        return "_id IN ${collection.joinToString(prefix = "(", postfix = ")")}"
    }
}
