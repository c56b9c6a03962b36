/*
 * Drives a multi-select list screen on top of BaseListPresenter. Selection state lives in a
 * SelectionManager that calls back into this presenter as its SelectableChecker, while item
 * clicks, select-all and data changes update that state and ask the view to redraw. A position
 * passed in the screen's arguments is stored when the view is created and consumed once by
 * enterSelectionMode. The done, delete and transfer buttons turn the selected positions back into
 * media items or ids and act on them, mostly through Blackboard events; delete and a connected
 * transfer also ask for the fragment to finish.
 */
package com.samsung.android.gallery.watch.selection2

import android.view.View
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Utils
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.controller.delete.DeleteCmd
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.dialog.BluetoothDialog
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.listview.abstraction.BaseListPresenter
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.utils.NetworkUtils

class SelectionViewPresenter(blackboard : Blackboard, view : ISelectionView) : BaseListPresenter<ISelectionView>(blackboard, view), SelectableChecker {
    /**
     * The manager is given this presenter so it can ask isItemSelectable and report problems
     * through showErrorToast.
     */
    private var mSelectionManager : SelectionManager = SelectionManager(this)
    /**
     * -1 means no pending position; it is reset after use so a later enterSelectionMode does not
     * preselect again.
     */
    private var mPendingPosition = -1

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        mPendingPosition = ArgumentsUtil.getArgValue(mLocationKey, "position", -1)
    }

    // starts selection and preselects the position passed in the arguments
    fun enterSelectionMode() {
        mSelectionManager.startSelect(mView.getMaxCount())
        if (mPendingPosition >= 0) {
            val mediaItem = mView.getAllItems()?.get(mPendingPosition)
            if (mediaItem != null) {
                mSelectionManager.select(mPendingPosition, mediaItem.mediaId)
            }
            // The list scrolls to the pending position even when no item was found there to
            // select.
            mView.scrollListToPosition(mPendingPosition, 0)
            mPendingPosition = -1
        } else {
            Log.e(TAG, "no pending position")
        }
    }

    override fun onListItemClickInternal(viewHolder: ListViewHolder, position: Int, item: MediaItem) {
        // Toggles the item, then reads the checkbox state back from the manager, so the holder
        // shows whatever state the manager actually ended up with.
        if (mSelectionManager.isSelectedMediaId(item.mediaId)) {
            mSelectionManager.deselect(position, item.mediaId)
        } else {
            mSelectionManager.select(position, item.mediaId)
        }
        if (viewHolder is ImageSelectionViewHolder) {
            viewHolder.setChecked(mSelectionManager.isSelectedMediaId(item.mediaId))
        }
    }

    override fun notifyDataChanged(mediaData: MediaData?) {
        super.notifyDataChanged(mediaData)
        // A missing or empty data set closes the screen by publishing the finish command.
        if (mediaData == null || mediaData.count == 0) {
            mBlackboard.publishEvent("command://MoveCMD", "command://MoveCMD/FinishFragment")
        }
    }

    override fun updateToolbar(previousCount: Int) {
        mView.updateToolbar(previousCount, mSelectionManager.getSelectedCount())
    }

    fun getSelectedCount() : Int {
        return mSelectionManager.getSelectedCount()
    }

    fun onSelectAllButtonClicked(isAllSelected : Boolean) {
        // True means everything is currently selected, so the click clears the selection;
        // otherwise every non-null item's id is selected. Either way the view is redrawn through
        // the callback.
        if (isAllSelected) {
            mSelectionManager.deselectAll { notifySelectionRangeChanged() }
        } else {
            mView.getAllItems()?.let { items ->
                mSelectionManager.selectAll(items.filterNotNull().map{ it.mMediaId }) { notifySelectionRangeChanged() }
            }
        }
    }

    fun restoreSelectionOnDataChanged(items: List<Long>?) {
        mSelectionManager.restoreSelectionOnDataChange(items)
    }

    private fun notifySelectionRangeChanged() {
        mView.notifySelectionChanged()
    }

    fun onDoneButtonClicked() {
        mBlackboard.publishEvent("pickerItem/multi", selectedMediaItemList)
    }
    fun onDeleteButtonClicked() {
        // Deletion is started and the finish command is published right after, without waiting for
        // the delete to complete.
        DeleteCmd(mSelectionManager.getSelectedMediaIds()).execute(this)
        mBlackboard.publish("command://MoveCMD", "command://MoveCMD/FinishFragment")
    }

    fun onTransferButtonClicked() {
        // With no phone connection nothing is sent, a Bluetooth dialog is shown instead, and the
        // screen stays open.
        if (NetworkUtils.isPhoneConnected()) {
            mView.getActivity()?.let { activity ->
                FileSenderSession.start(activity,
                        selectedMediaItemList)
            }
            mBlackboard.publish("command://MoveCMD", "command://MoveCMD/FinishFragment")
        } else {
            mView.getContext()?.let { context -> BluetoothDialog(context).show() }
        }
    }

    private val selectedMediaItemList: List<MediaItem>
        get() {
            // Items are looked up by selected view position, not by media id, so the result
            // depends on the view's list still matching those positions; positions with no item
            // are skipped.
            val positions = mSelectionManager.getSelectedViewPosition()
            val items: MutableList<MediaItem> = ArrayList()
            for (position in positions) {
                val mediaItem = mView.getAllItems()?.get(position)
                mediaItem?.let { item -> items.add(item) }
            }
            return items
        }

    fun isSelected(position: Int): Boolean {
        return mSelectionManager.isSelectedViewPosition(position)
    }

    override fun isItemSelectable(mediaId: Long): Boolean {
        // Every item passes this check, so it never reports an item as unsupported.
        return true
    }

    override fun showErrorToast(type: SelectableChecker.SelectableType) {
        // Only the max-limit case shows a toast, formatted with the view's max count; the
        // unsupported case is just logged.
        if (type == SelectableChecker.SelectableType.MAX_LIMIT_REACHED) {
            mView.getContext()?.let { context ->
                Utils.showToast(context,
                        context.getString(R.string.max_size_reached,
                                mView.getMaxCount()))
            }
        } else if (type == SelectableChecker.SelectableType.UNSUPPORT) {
            Log.e(TAG, "unsupported file")
        }
    }
}
