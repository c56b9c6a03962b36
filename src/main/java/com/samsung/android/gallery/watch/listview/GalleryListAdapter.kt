/*
 * Base recycler adapter that holds a Blackboard, from which the activity context is read. Once
 * destroy clears it, context returns null. notifyDataChanged runs the subclass hooks
 * removePendingJobs and onDataChanged in that order, then requests a full rebind.
 */
package com.samsung.android.gallery.watch.listview

import android.content.Context
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.watch.utils.BlackboardUtils

abstract class GalleryListAdapter<VH : ListViewHolder> : GalleryRecyclerAdapter<VH> {
    private var mBlackboard: Blackboard?

    constructor(blackboard: Blackboard?) : super() {
        mBlackboard = blackboard
    }

    protected fun getBlackboard(): Blackboard? {
        return mBlackboard
    }

    open fun destroy() {
        mBlackboard = null
    }

    fun notifyDataChanged(): Boolean {
        // Pending jobs are dropped before the data refresh.
        removePendingJobs()
        onDataChanged()
        notifyDataSetChanged()
        return true
    }

    open fun onDataChanged() {
    }

    open fun removePendingJobs() {
    }

    /**
     * The payload is sent for every position from 0 to itemCount.
     */
    fun notifyItemRangeChanged(payload: String?) {
        notifyItemRangeChanged(0, itemCount, payload)
    }

    protected val context: Context?
        get() {
            return mBlackboard?.let { BlackboardUtils.readActivity(it) }
        }

    val isCheckingTargetCluster: Boolean
        get() = false
}
