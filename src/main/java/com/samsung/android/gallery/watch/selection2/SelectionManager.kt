/*
 * Tracks the selection as two insertion-ordered sets, media ids and list positions, that are
 * filled together. Every change is reported to the SelectableChecker through updateToolbar, with
 * the count from before the change. The checker decides which ids may be selected and shows the
 * error toasts. startSelect sets the cap. Mutations and membership lookups are synchronized; the
 * list getters and the count are not.
 */
package com.samsung.android.gallery.watch.selection2

import com.samsung.android.gallery.support.utils.Log

import java.util.LinkedHashSet

class SelectionManager(private val mSelectableChecker: SelectableChecker) {
    private val mMediaIdSet = LinkedHashSet<Long>()
    private val mViewPositionList = LinkedHashSet<Int>()
    /**
     * Zero means no limit.
     */
    private var mMaxCount = 0

    fun startSelect(maxCount: Int) {
        mMaxCount = maxCount
    }

    @Synchronized
    fun select(position: Int, mediaId: Long) {
        // The limit is checked before adding, so select never grows the id set past mMaxCount. At
        // the limit, even an id that is already selected gets the toast.
        if (mSelectableChecker.isItemSelectable(mediaId)) {
            if (isMaxLimitReached()) {
                mSelectableChecker.showErrorToast(SelectableChecker.SelectableType.MAX_LIMIT_REACHED)
            } else {
                val originalCount = getSelectedCount()
                mMediaIdSet.add(mediaId)
                mViewPositionList.add(position)
                // If the id was already selected, the count passed here equals the new count.
                mSelectableChecker.updateToolbar(originalCount)
            }
        } else {
            mSelectableChecker.showErrorToast(SelectableChecker.SelectableType.UNSUPPORT)
        }
    }

    @Synchronized
    fun deselect(position: Int, mediaId: Long) {
        val originalCount = getSelectedCount()
        mMediaIdSet.remove(mediaId)
        mViewPositionList.remove(position)
        mSelectableChecker.updateToolbar(originalCount)
    }

    @Synchronized
    fun selectAll(allMediaList: List<Long>, callback: Runnable?) {
        val originalCount = getSelectedCount()
        // Indexing before filtering keeps each position as its index in the full list. For
        // example, ids [10, 11, 12] with 11 unselectable yield positions 0 and 2.
        val selectableList = allMediaList.withIndex().filter { (_, mediaId) ->
            mSelectableChecker.isItemSelectable(mediaId)
        }
        for ((position, mediaId) in selectableList) {
            // Rechecked on each item. With max 5 and 3 selected, two new ids are added, then the
            // toast shows and the loop stops.
            if (isMaxLimitReached()) {
                mSelectableChecker.showErrorToast(SelectableChecker.SelectableType.MAX_LIMIT_REACHED)
                break
            } else {
                mMediaIdSet.add(mediaId)
                mViewPositionList.add(position)
            }
        }
        // Runs even when the limit cut the loop short.
        mSelectableChecker.updateToolbar(originalCount)
        callback?.run()
    }

    @Synchronized
    fun deselectAll(callback: Runnable?) {
        val originalCount = getSelectedCount()
        mMediaIdSet.clear()
        mViewPositionList.clear()
        mSelectableChecker.updateToolbar(originalCount)
        callback?.run()
    }

    @Synchronized
    fun isSelectedViewPosition(position: Int): Boolean {
        return mViewPositionList.contains(position)
    }

    @Synchronized
    fun isSelectedMediaId(mediaId: Long): Boolean {
        return mMediaIdSet.contains(mediaId)
    }

    /**
     * Returns a snapshot copy, so later changes to the selection do not alter it.
     */
    fun getSelectedViewPosition(): List<Int> {
        return mViewPositionList.toList()
    }

    fun getSelectedMediaIds(): List<Long> {
        return mMediaIdSet.toList()
    }

    private fun isMaxLimitReached(): Boolean {
        return if (mMaxCount != 0) {
            // With max 5, a size of 5 or more counts as reached.
            mMaxCount <= mMediaIdSet.size
        } else {
            false
        }
    }

    @Synchronized
    fun restoreSelectionOnDataChange(newIdList: List<Long>?) {
        // A null list empties both sets without a toolbar update.
        if (newIdList == null) {
            mViewPositionList.clear()
            mMediaIdSet.clear()
            Log.e(TAG, "restoreSelectionOnDataChange null list")
            return
        }
        val originalCount = getSelectedCount()
        val removedIdSet = HashSet<Long>(mMediaIdSet)
        mViewPositionList.clear()

        // Positions are rebuilt from the new order, and ids absent from it are dropped. For
        // example, selected {7, 9} and a new list [9, 5, 7] give positions {0, 2}; if 9 is
        // missing, it is removed.
        newIdList.forEachIndexed { index, id ->
            if (mMediaIdSet.contains(id)) {
                mViewPositionList.add(index)
                removedIdSet.remove(id)
            }
        }
        removedIdSet.forEach {
            mMediaIdSet.remove(it)
        }
        mSelectableChecker.updateToolbar(originalCount)
    }

    fun getSelectedCount(): Int {
        return mMediaIdSet.size
    }


    companion object {
        private const val TAG = "SelectionManager"
    }
}
