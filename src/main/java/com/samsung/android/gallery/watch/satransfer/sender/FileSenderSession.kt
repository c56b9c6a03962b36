/*
 * A singleton runs the sending of selected watch media to the phone as a state machine driven by
 * messages. start() stores the activity, shows a progress dialog and sends the list of paths and
 * sizes. The phone's replies arrive in parseResponseFromPhone, sendFilePath and sendFile, and each
 * is ignored unless the state is PROCESSING. When the phone reports paths it already has, a
 * ReplaceDialog goes through them one by one and drops skipped paths before the final count is
 * sent. sendFile hands one path to a FileSender and switches to SENDING. onTransferCompleted
 * switches back, and each finishing or cancelling path shown ends in stop(), which resets every
 * field.
 */
package com.samsung.android.gallery.watch.satransfer.sender

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.IntentFilter
import androidx.wear.widget.ConfirmationOverlay
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataMapItem
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.broadcasts.BluetoothStateReceiver
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.dialog.IReplaceDialog
import com.samsung.android.gallery.watch.dialog.ISendToPhoneDialog
import com.samsung.android.gallery.watch.dialog.PhonePermissionDialog
import com.samsung.android.gallery.watch.dialog.ReplaceDialog
import com.samsung.android.gallery.watch.dialog.SendToPhoneDialog
import com.samsung.android.gallery.watch.satransfer.utils.SenderMessage
import com.samsung.android.gallery.watch.utils.ConfirmationUtil
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Being an object, all of its state is shared by every caller, so only one transfer can run at a
 * time.
 */
object FileSenderSession : IFileSenderSession, IReplaceDialog, ISendToPhoneDialog {
    private const val TAG = "FileSenderSession"

    private var mContext: Activity? = null
    /**
     * IDLE means no transfer; PROCESSING means messages are being exchanged with the phone;
     * SENDING means a FileSender is streaming one file.
     */
    private var mState = SenderConst.State.IDLE
    private var mSelectedMediaList: List<MediaItem>? = null
    /**
     * Filled on an IO coroutine after start(), so it stays null until then. It holds only items
     * whose path is non-null, and notReplace removes entries from it, so the indices the phone
     * sends refer to this shrunken list.
     */
    private var mSelectedPathList: ArrayList<String>? = null
    /**
     * Holds one size per selected media item, in the same order as mSelectedMediaList, so it can
     * be longer than the path list.
     */
    private var mSizeArray: LongArray? = null
    private var mSendToPhoneDialog: SendToPhoneDialog? = null
    private var mSendingIndex: Int = 0
    private var mReplaceDialog: ReplaceDialog? = null
    private var mBluetoothStateReceiver: BluetoothStateReceiver? = null

    /**
     * Holds the paths the phone reports as already present; mFileIndex walks this list while
     * replace dialogs are shown.
     */
    private var mExistInPhonePathList: ArrayList<String>? = null
    private var mFileIndex: Int = 0
    private var mFileSender: FileSender? = null

    internal val state: SenderConst.State
        get() {
            return mState
        }

    fun start(context: Activity, list: List<MediaItem>) {
        Log.i(TAG, "start mState = $mState")
        // A second start while a transfer runs is dropped rather than queued.
        if (mState != SenderConst.State.IDLE) {
            Log.i(TAG, "Transfer already ongoing, ignore new request")
            return
        }
        mContext = context
        mState = SenderConst.State.PROCESSING
        mSelectedMediaList = list
        registerBluetoothStateReceiver()
        showSendToPhoneDialog()
        // The list is sent asynchronously, so the progress dialog is already showing before the
        // paths exist.
        sendListToPhone()
    }

    private fun registerBluetoothStateReceiver() {
        mBluetoothStateReceiver = BluetoothStateReceiver()
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        mContext?.registerReceiver(mBluetoothStateReceiver, intentFilter)
    }

    private fun unregisterBluetoothStateReceiver() {
        mContext?.unregisterReceiver(mBluetoothStateReceiver)
    }

    fun parseResponseFromPhone(event: DataEvent) {
        Log.i(TAG, "parseResponseFromPhone mState = $mState")
        if (mState != SenderConst.State.PROCESSING) {
            return
        }
        val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
        mExistInPhonePathList = dataMap.getStringArrayList("listExistInPhoneImages")
        // A null list and an empty list both skip the replace dialogs and go straight to sending
        // the count.
        if (mExistInPhonePathList != null && mExistInPhonePathList?.size != 0) {
            // Starts at -1 because checkShowReplaceDialog pre-increments it, so the first dialog
            // covers index 0.
            mFileIndex = -1
            checkShowReplaceDialog()
        } else {
            sendFinalCountToPhone()
        }
    }

    fun sendFilePath(event: DataEvent) {
        Log.i(TAG, "sendFilePath mState = $mState")
        if (mState != SenderConst.State.PROCESSING) {
            return
        }
        val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
        val index = dataMap.getInt("indexFileReceive")
        // The lookup and the existence check run on IO. A missing file cancels the whole transfer
        // from that background thread, and stop() then posts its reset to the UI thread.
        GlobalScope.launch(Dispatchers.IO) {
            val path: String = mSelectedPathList!![index]
            if (isValidFile(path)) {
                SenderMessage.sendOneFilepath(path, mContext)
            } else {
                Log.i(TAG, "sendFilePath file path doesn't exist " + Logger.getEncodedString(path))
                onCancelClicked()
            }
        }
    }

    private fun isValidFile(path: String): Boolean {
        val file = File(path)
        return file.exists()
    }

    fun sendFile(event: DataEvent) {
        Log.i(TAG, "sendFile mState = $mState")
        if (mState != SenderConst.State.PROCESSING) {
            return
        }
        val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
        // Kept so that onTransferCompleted can tell whether this was the last path; the dialog
        // shows it one-based, so index 2 appears as 3.
        mSendingIndex = dataMap.getInt("indexFileReceive2")
        val path: String = mSelectedPathList!![mSendingIndex]
        if (isValidFile(path)) {
            mFileSender = FileSender(this, mSendingIndex, path)
            mFileSender?.startSendingFile()
            // Until onTransferCompleted resets the state, messages arriving from the phone are
            // ignored because they require PROCESSING.
            mState = SenderConst.State.SENDING
            updateSendToPhoneDialog(mSendingIndex + 1)
        } else {
            Log.i(TAG, "sendFile file path doesn't exist " + Logger.getEncodedString(path))
            onCancelClicked()
        }
    }

    private fun showSendToPhoneDialog() {
        mSendToPhoneDialog = SendToPhoneDialog(mContext!!, this, mSelectedMediaList!!.size)
        mSendToPhoneDialog?.show()
    }

    private fun updateSendToPhoneDialog(sentCount: Int) {
        ThreadUtil.postOnUiThreadIfBG {
            // The total is the current path list size, which already excludes paths the user chose
            // not to replace.
            mSendToPhoneDialog?.updateCount(sentCount, mSelectedPathList!!.size)
        }
    }

    private fun dismissSendToPhoneDialog() {
        // The dismiss listener is cleared first, so dismissing the dialog from code does not go
        // through that listener.
        mSendToPhoneDialog?.clearOnDismissListener()
        mSendToPhoneDialog?.dismiss()
        mSendToPhoneDialog = null
    }

    private fun sendListToPhone() {
        Log.i(TAG, "sendListToPhone")
        GlobalScope.launch(Dispatchers.IO) {
            updatePathAndSizeArray()
            // Paths and sizes go out together; the size array keeps an entry even for items
            // without a path.
            SenderMessage.sendListPathImage(mSizeArray!!, mSelectedPathList, mContext)
        }
    }

    private fun checkShowReplaceDialog() {
        // With 3 existing paths, indices 0, 1 and 2 show the dialog at positions 1, 2 and 3; when
        // the index reaches 3 the loop ends.
        if (++mFileIndex < mExistInPhonePathList!!.size) {
            showReplaceDialog(mFileIndex + 1)
        } else {
            dismissReplaceDialog()
            // No file has been sent at this stage, so mSendingIndex is still 0 and the progress
            // shows 1.
            updateSendToPhoneDialog(mSendingIndex + 1)
            sendFinalCountToPhone()
        }
    }

    private fun showReplaceDialog(count: Int) {
        ThreadUtil.postOnUiThreadIfBG {
            createOrUpdateReplaceDialog(count)
        }
    }

    private fun createOrUpdateReplaceDialog(count: Int) {
        // The dialog is created once and then reused for each later position.
        if (mReplaceDialog == null) {
            mReplaceDialog = ReplaceDialog(mContext!!, this, count)
            mReplaceDialog?.show()
        } else {
            mReplaceDialog?.updatePosition(count)
        }
    }

    private fun dismissReplaceDialog() {
        mReplaceDialog?.clearOnDismissListener()
        mReplaceDialog?.dismiss()
        mReplaceDialog = null
    }

    private fun sendFinalCountToPhone() {
        Log.i(TAG, "sendFinalCountToPhone size = " + mSelectedPathList!!.size)
        // If "not replace" removed every path, nothing is sent to the phone; the transfer ends
        // with the canceled overlay.
        if (mSelectedPathList!!.size != 0) {
            GlobalScope.launch(Dispatchers.IO) {
                SenderMessage.sendTransferCnt(mSelectedPathList!!.size, mContext)
            }
        } else {
            ConfirmationUtil.showConfirmationOverlay(mContext!!, 3,
                mContext!!.getString(R.string.canceled_adding_images))
            stop()
        }
    }

    private fun updatePathAndSizeArray() {
        mSelectedPathList = ArrayList()
        mSizeArray = LongArray(mSelectedMediaList!!.size)
        for (i in 0 until mSelectedMediaList!!.size) {
            val item = mSelectedMediaList?.get(i)
            item?.path?.let {
                mSelectedPathList!!.add(it)
            }
            mSizeArray!![i] = item!!.mFileSize
        }
    }

    private fun stop() {
        // The reset runs inside the posted block, so mState keeps its old value until that block
        // runs on the UI thread.
        ThreadUtil.postOnUiThreadIfBG {
            Log.i(TAG, "stop")
            dismissSendToPhoneDialog()
            dismissReplaceDialog()
            unregisterBluetoothStateReceiver()
            mContext = null
            mState = SenderConst.State.IDLE
            mSendingIndex = 0
            mFileIndex = 0
            mSelectedMediaList = null
            mSizeArray = null
            mSelectedPathList = null
            mExistInPhonePathList = null
            mFileSender = null
        }
    }

    override fun replace(applyToAll: Boolean) {
        if (applyToAll) {
            // Moving to the last index makes the next check end the loop, which keeps every
            // remaining path for replacement.
            mFileIndex = mExistInPhonePathList!!.size - 1
        }
        checkShowReplaceDialog()
    }

    override fun notReplace(applyToAll: Boolean) {
        if (applyToAll) {
            // Removes from the current entry to the end; with 4 existing paths at index 1, entries
            // 1 through 3 are dropped.
            removeFromSelectedList(mFileIndex, mExistInPhonePathList!!.size - 1)
            mFileIndex = mExistInPhonePathList!!.size - 1
        } else {
            removeFromSelectedList(mFileIndex, mFileIndex)
        }
        checkShowReplaceDialog()
    }

    /**
     * Closing the replace or progress dialog by the user is treated as a cancel.
     */
    override fun onDialogDismissed() {
        onCancelClicked()
    }

    private fun removeFromSelectedList(startIndex: Int, lastIndex: Int) {
        for (i in startIndex..lastIndex) {
            // The removal is by value, so only the first matching path in the selected list is
            // removed.
            mSelectedPathList?.remove(mExistInPhonePathList!![i])
        }
    }

    override fun getContext(): Context {
        return mContext!!
    }

    override fun onTransferCompleted() {
        if (mState != SenderConst.State.SENDING) {
            return
        }
        mState = SenderConst.State.PROCESSING
        // Only completion of the last index finishes the transfer. With 3 paths, indices 0 and 1
        // just return to PROCESSING and wait for the next sendFile; index 2 reports done and
        // stops.
        if (mSendingIndex == mSelectedPathList!!.size - 1) {
            SenderMessage.sendMsgTransferDoneToPhone(mContext)
            ConfirmationUtil.showConfirmationOverlay(mContext!!, ConfirmationOverlay.SUCCESS_ANIMATION,
                mContext!!.getString(R.string.images_copied_to_phone))
            stop()
        }
    }

    fun cancelTransferOnActivityDestroy(context: Context) {
        // Only the activity that started the transfer can cancel it this way; other activities
        // being destroyed leave it running.
        if (mContext != null && context == mContext) {
            cancelTransfer("activity_destroy")
        }
    }

    /**
     * Cancels the transfer and stops the sending of file (if ongoing) by sender
     *
     * @param reason indicates why transfer is cancelled
     */
    fun cancelTransfer(reason: String?) {
        // A cancel with no transfer running is a no-op, so repeated cancels are harmless.
        if (mState == SenderConst.State.IDLE) {
            return
        }
        Log.i(TAG, "cancel Transfer reason = $reason")
        if (mFileSender != null) {
            mFileSender?.cancelSending()
        }
        // The reason picks the user-facing result: a wait or space overlay, the permission dialog,
        // nothing on activity destroy, or the generic canceled overlay otherwise.
        when (reason) {
            "bg-auto-transfer-from-phone-in-progress" -> if (mContext != null) {
                ConfirmationUtil.showConfirmationOverlay(mContext!!, 3,
                    mContext!!.getString(R.string.wait_for_auto_sync))
            }
            "user-auto-transfer-from-phone-in-progress",
            "manual-transfer-from-phone-in-progress" -> if (mContext != null) {
                ConfirmationUtil.showConfirmationOverlay(mContext!!, 3,
                    mContext!!.getString(R.string.wait_for_previous_image_transfer))
            }
            "permissions-not-granted" -> showPhonePermissionDialog()
            "no-space" -> if (mContext != null) {
                ConfirmationUtil.showConfirmationOverlay(mContext!!, ConfirmationOverlay.OPEN_ON_PHONE_ANIMATION,
                    mContext!!.getString(R.string.not_enough_space))
            }
            "activity_destroy" ->
                // This path is executed whenever there is an activity destroy
                // Hence there is no confirmationOverlay shown in this case
                {
                }
            else -> if (mContext != null) {
                ConfirmationUtil.showConfirmationOverlay(mContext!!, 3,
                    mContext!!.getString(R.string.canceled_adding_images))
            }
        }
        // Called here to ensure reset of all state and variables if any
        stop()
    }

    fun onCancelClicked() {
        Log.i(TAG, "onCancelClicked: called")
        mFileSender?.cancelSending()
        // Unlike cancelTransfer, this path also notifies the phone that the transfer was
        // cancelled.
        SenderMessage.sendMsgTransferCancelToPhone(mContext)
        if (mContext != null) {
            ConfirmationUtil.showConfirmationOverlay(mContext!!, 3,
                mContext!!.getString(R.string.canceled_adding_images))
        }
        // Called here to ensure reset of all state and variables if any
        stop()
    }

    private fun showPhonePermissionDialog() {
        // The context is captured before posting, because a following stop() clears mContext
        // before the dialog would be created.
        mContext?.let { context ->
            ThreadUtil.postOnUiThreadIfBG {
                PhonePermissionDialog(context).show()
            }
        }
    }
}
