/*
 * Deletes the given media ids on a background thread, with a progress dialog for any list that is
 * not exactly one item long. onExecute decides whether a dialog is needed, shows it and then
 * queues the deletion. The completion listener reads the same flag and dialog to close it when
 * DeleteQueryUtil reports the result.
 */
package com.samsung.android.gallery.watch.controller.delete

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.SimpleThreadPool
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.controller.BaseCommand
import com.samsung.android.gallery.watch.controller.EventContext
import com.samsung.android.gallery.watch.data.MediaUri
import com.samsung.android.gallery.watch.database.CompletionListner
import com.samsung.android.gallery.watch.database.DeleteQueryUtil
import com.samsung.android.gallery.watch.dialog.ProgressDialog

class DeleteCmd(deleteList: List<Long>) : BaseCommand() {
    /**
     * Ids passed unchanged to DeleteQueryUtil.deleteItems, set once in the init block.
     */
    private val mDeleteList: List<Long>
    /**
     * Shared with the completion listener, so it must be set before operateDelete runs; for
     * example 3 ids give true, 1 id gives false and an empty list (size 0) gives true.
     */
    private var mNeedToShowDialog: Boolean = false

    override fun onExecute(handler: EventContext, vararg args: Any?) {
        Log.d(TAG, " Delete List $mDeleteList")
        // a progress dialog is shown unless exactly one item is deleted
        mNeedToShowDialog = mDeleteList.size != 1
        if (mNeedToShowDialog) {
            mProgressDialog = ProgressDialog(this.context, this.context.getString(R.string.delete_string))
            mProgressDialog?.show()
        }
        operateDelete()
    }

    private var mProgressDialog: ProgressDialog? = null
    private fun operateDelete() {
        // The query runs on SimpleThreadPool, so onExecute returns before the deletion finishes.
        SimpleThreadPool.execute {
            DeleteQueryUtil.deleteItems(
                    blackboard, context, MediaUri.getImageUri(),
                    mDeleteList, mDeleteCompletionListener)
        }
    }

    private val mDeleteCompletionListener = object : CompletionListner {
        // Called by DeleteQueryUtil when the deletion ends; it closes the dialog only if one was
        // opened and logs the result.
        override fun onComplete(success: Boolean) {
            if (mNeedToShowDialog) {
                mProgressDialog?.dismiss()
            }
            Log.i(TAG, "Delete complete success = $success")
        }
    }

    init {
        mDeleteList = deleteList
    }
}
