/*
 * Runs a receiving session: it answers a sender's file list, creates one FileReceiver per file and
 * keeps the auto-sync folder within a count limit. A list request is first checked against the
 * sending state and device conditions. Its file names are then compared with the manual and auto
 * folders: auto requests are answered with the files still to send, manual ones with the names
 * that already exist. startReceivingFile picks the receiver type from isAuto, and that receiver
 * calls back setState, increaseCount and checkIfNeedToDeleteFromAuto. A list is only answered
 * while mState is PROCESSING, and stop returns it to IDLE and posts a notification with the count.
 */
package com.samsung.android.gallery.watch.satransfer.receiver

import android.content.Context
import android.database.Cursor
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.samsung.android.gallery.support.utils.DeviceInfo
import com.samsung.android.gallery.support.utils.FileUtils
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.SimpleThreadPool
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.data.MediaItemLoader
import com.samsung.android.gallery.watch.data.MediaUri
import com.samsung.android.gallery.watch.database.CompletionListner
import com.samsung.android.gallery.watch.database.DeleteQueryUtil
import com.samsung.android.gallery.watch.database.PicturesApi
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst
import com.samsung.android.gallery.watch.satransfer.utils.AutoSyncJobScheduler
import com.samsung.android.gallery.watch.satransfer.utils.ReceiverMessage
import com.samsung.android.gallery.watch.utils.NotificationUtil
import java.io.File
import java.io.IOException

/**
 * Call to initiates the session to receive files.
 */
class FileReceiverSession(context: Context) : IFileReceiverSession {
    private val TAG = "FileReceiverSession"
    /**
     * Only checkAutoAndRespond assigns it. It chooses the receiver type, the response kind and
     * whether received files count toward the auto folder.
     */
    var isAuto = false
        private set
    private var mFileReceiver: FileReceiver? = null
    private var mTempPath: String? = null
    private var mState = ReceiverConst.State.IDLE
    /**
     * Counts files moved successfully; stop uses it for the notification.
     */
    private var mTotalReceived = 0
    /**
     * Entries believed to be in the auto folder. It is seeded by getAutoFileCountPresent and
     * raised once per auto file received.
     */
    private var mAutoFileCountPresent = 0
    private var mContext: Context = context
    /**
     * Stays 200 until an auto request carries "sync-limit".
     */
    private var mAutoSyncLimitCount = 200

    /**
     * Names from a requested list that already exist in the auto folder. They are recorded while
     * checking a list, read by checkIfNeedToDeleteFromAuto and cleared by stop.
     */
    private val mAlreadyExistImageListInAuto: ArrayList<String> = ArrayList()
    private val mSyncDeleteCompletionListener: CompletionListner = object : CompletionListner {
        override fun onComplete(isSuccess: Boolean) {
            // Only logs; a failed delete is not reported.
            if (isSuccess) Log.i(TAG, "onComplete: successful delete from AutoSyncImages")
        }
    }

    /** Starts receiving */
    fun start(event: DataEvent) {
        // The list handlers do nothing unless the state is PROCESSING, so this must run before a
        // list request is answered.
        mState = ReceiverConst.State.PROCESSING
    }

    /**
     * The path is resolved once and reused afterwards. The result is true whenever the path is
     * non-null; whether the folder exists is not checked here.
     */
    private fun verifyTempPath(): Boolean {
        if (mTempPath == null) {
            mTempPath = FileUtils.getPrivatePath("TEMP")
            Log.i(TAG, "verifyTempPath mTempPath = $mTempPath")
        }
        val exist = mTempPath != null

        Log.i(TAG, "verifyTempPath exist = $exist")
        return exist
    }

    /** Delete temp files */
    fun deleteTemp() {
        Log.i(TAG, "deleteTemp mTempPath = $mTempPath")
        if (verifyTempPath()) {
            FileUtils.deleteDirectoryFiles(File(mTempPath))
        }
    }

    /** Stops the session */
    fun stop(event: DataEvent) {
        val dataMapItem = DataMapItem.fromDataItem(event.dataItem)
        // The reason is read only for the log.
        val reason = dataMapItem.dataMap.getString("reason")
        Log.i(TAG, "stop reason = $reason, count = $mTotalReceived")
        stop()
    }


    /** Stops the session */
    fun stop() {
        mState = ReceiverConst.State.IDLE
        // Clearing the list keeps auto-folder names from one session out of the next.
        mAlreadyExistImageListInAuto.clear()
        if (isAuto) AutoSyncJobScheduler.scheduleJob(2)

        if (mTotalReceived > 0) {
            // The plural form follows the count, for example one image versus three. No
            // notification is posted when nothing was received.
            val message = getContext().resources.getQuantityString(R.plurals.images_received_notification, mTotalReceived, mTotalReceived)
            NotificationUtil.createNotification(message)
        }
    }

    /** Receives the files info from sender and send ACCEPT or REJECT */
    fun checkAutoAndRespond(event: DataEvent): Boolean {
        // The flag is set before the checks, so a refused auto request still leaves the session in
        // auto mode. The first failing check decides the reason: with both low battery and low
        // storage, "low-battery" is sent.
        isAuto = true
        if (FileSenderSession.state == SenderConst.State.PROCESSING || FileSenderSession.state == SenderConst.State.SENDING) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "image-transfer-from-watch-in-progress")
            return false
        } else if (DeviceInfo.checkLowBattery(mContext)) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "low-battery")
            return false
        } else if (DeviceInfo.checkLowStorage()) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "low-storage")
            return false
        } else if (DeviceInfo.checkPowerSaving(mContext)) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "power-saving-on")
            return false
        }
        parseFilesAndRespondForAuto(event)
        return true
    }

    /** Receives the files info from sender and send ACCEPT or REJECT */
    fun checkManualAndRespond(event: DataEvent) {
        // A manual request is refused only for an active send or low storage, with the reason
        // "no-space". Battery and power saving are not checked.
        if (FileSenderSession.state == SenderConst.State.PROCESSING || FileSenderSession.state == SenderConst.State.SENDING) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "image-transfer-from-watch-in-progress")
        } else if (DeviceInfo.checkLowStorage()) {
            ReceiverMessage.sendMsgCancelRequest(mContext, "no-space")
        } else {
            parseFilesAndRespondForManual(event)
        }
    }

    private fun parseFilesAndRespondForAuto(event: DataEvent) {
        if (mState == ReceiverConst.State.PROCESSING) {
            val dataMapItem = DataMapItem.fromDataItem(event.dataItem)
            val mapAuto = dataMapItem.dataMap
            val dataFilePathsAuto = mapAuto.getStringArray("list-filepaths")
            // The limit is replaced for the rest of the session and is used by every later limit
            // check.
            mAutoSyncLimitCount = mapAuto.getInt("sync-limit")
            val filePathsAuto = ArrayList<String>()
            dataFilePathsAuto.toCollection(filePathsAuto)
            sendResponse(filePathsAuto, findExistingImages(filePathsAuto))
        }
    }

    private fun parseFilesAndRespondForManual(event: DataEvent) {
        if (mState == ReceiverConst.State.PROCESSING) {
            val dataMapItem = DataMapItem.fromDataItem(event.dataItem)
            val dataFilePaths = dataMapItem.dataMap.getStringArray("list-filepaths")
            val filePaths = ArrayList<String>()
            dataFilePaths.toCollection(filePaths)
            sendResponse(filePaths, findExistingImages(filePaths))
        }
    }

    /** Sends response to sender. */
    private fun sendResponse(filePaths: ArrayList<String>, existingFiles: ArrayList<String>) {
        Log.i(TAG, "sendResponse total count " + filePaths.size)
        // For example, if [a, b, c] arrives and b exists, auto sends back [a, c] to be transferred
        // and manual sends back [b].
        if (isAuto) {
            // The match is on whole path strings, so it only removes entries that
            // findExistingImages copied from this same list.
            filePaths.removeAll(existingFiles)
            Log.i(TAG, "sendResponse accepted count " + filePaths.size)
            ReceiverMessage.sendMessageAutoSendRequest(filePaths, mContext)
        } else {
            Log.i(TAG, "sendResponse rejected count " + existingFiles.size)
            ReceiverMessage.sendMessageManualStartRespond(existingFiles, mContext)
        }
    }

    private fun findExistingImages(filePaths: ArrayList<String>): ArrayList<String> {
        val existingFiles = ArrayList<String>()
        for (path in filePaths) {
            // lastIndexOf returns -1 when there is no slash, so the whole string is used. For
            // example, "/x/y/IMG_1.jpg" gives "IMG_1.jpg".
            val index = path.lastIndexOf("/") + 1
            val fileName = path.substring(index)
            if (isAuto && checkSameFileNameExistForAuto(fileName)) {
                existingFiles.add(path)
            } else if (checkSameFileNameExistForManual(fileName)) {
                existingFiles.add(path)
            }
        }
        return existingFiles
    }

    private fun checkSameFileNameExistForAuto(fileName: String): Boolean {
        val manualFile = File(ReceiverConst.PICTURES_PHONE_MANUAL_DIR + File.separator + fileName)
        val autoFile = File(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR + File.separator + fileName)
        // Both folders are checked, so an auto request skips names already received manually.
        return manualFile.exists() || autoFile.exists()
    }

    private fun checkSameFileNameExistForManual(fileName: String): Boolean {
        val manualFile = File(ReceiverConst.PICTURES_PHONE_MANUAL_DIR + File.separator + fileName)
        val autoFile = File(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR + File.separator + fileName)
        // Besides answering, this records auto-folder copies so that a manual receive of the same
        // name can delete them later.
        if (autoFile.exists()) mAlreadyExistImageListInAuto.add(fileName)
        return manualFile.exists() || autoFile.exists()
    }

    override fun checkIfNeedToDeleteFromAuto(fileName: String?) {
        // Only names recorded while checking the list are deleted. The result of delete is not
        // checked.
        if (mAlreadyExistImageListInAuto.contains(fileName)) {
            val autoFile = File(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR + File.separator + fileName)
            if (autoFile.exists()) {
                try {
                    autoFile.delete()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** Receives the complete details about one file and starts receiving. */
    fun startReceivingFile(dataMap: DataMap) {
        // The refusal reason depends on the mode, as in the two list checks.
        if (!verifyTempPath()) {
            Log.i(TAG, "Temp path is not created, as storage is not ready")
            // Refused with the same storage reasons as the start checks.
            ReceiverMessage.sendMsgCancelRequest(mContext, if (isAuto) "low-storage" else "no-space")
            return
        }

        // Each call replaces mFileReceiver. The previous receiver is not stopped here and stays
        // registered until its own channel closes.
        mFileReceiver = if (isAuto) {
            // mTempPath is non-null here because verifyTempPath returned true.
            AutoFileReceiver(this, dataMap, mTempPath!!)
        } else {
            ManualFileReceiver(this, dataMap, mTempPath!!)
        }
        mFileReceiver!!.startReceiverOperations()
    }

    override fun getContext(): Context {
        return mContext
    }

    override fun setState(state: ReceiverConst.State) {
        // Receivers set RECEIVING when a transfer starts and PROCESSING after each file.
        mState = state
    }

    // In this method we have to keep the track of files count in folder and delete images if needed
    override fun increaseCount() {
        // Only files received into the auto folder add to the auto count and the limit check.
        mTotalReceived++
        if (isAuto) {
            // For example, with a limit of 200 and 200 present, a new auto file makes 201 and
            // triggers deleting one.
            mAutoFileCountPresent++
            checkAutoSyncImageDelete()
        }
    }

    /**
     * Returns nothing; it recounts entries in the auto folder, subfolders included. The old count
     * is kept if the folder is missing or cannot be listed, and the limit is then enforced.
     */
    fun getAutoFileCountPresent() {
        val autoFile = File(ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR)
        if (autoFile.exists() && autoFile.isDirectory) {
            if (autoFile.list() != null) mAutoFileCountPresent = autoFile.list()!!.size
        }
        checkAutoSyncImageDelete()
    }

    private fun checkAutoSyncImageDelete() {
        Log.i(TAG, "SyncImage Present Count : $mAutoFileCountPresent Limit Set On Phone : $mAutoSyncLimitCount")
        // For example, with 205 present and a limit of 200, five are deleted. The count becomes
        // 200 at once, before the queued delete finishes.
        if (mAutoFileCountPresent > mAutoSyncLimitCount) {
            if (deleteAutoSyncImages(mAutoFileCountPresent - mAutoSyncLimitCount)) {
                mAutoFileCountPresent = mAutoSyncLimitCount
            }
        }
    }

    // To delete an images from "AUTO" album based on count received
    @Suppress("SameParameterValue")
    private fun deleteAutoSyncImages(count: Int): Boolean {
        // Returns true as soon as the delete is queued, not when it completes.
        if (count > 0) {
            operateDelete(getSyncedImages(count))
            return true
        }
        return false
    }

    // Returns list of item ids based on with count
    private fun getSyncedImages(count: Int): List<Long> {
        // Walks the cursor from its first row and collects mediaId values until count ids are
        // gathered or the rows run out. Rows that fail to load are skipped and not counted. With
        // count 2, the first two loadable rows in the cursor's order are chosen.
        var itemCount = 0
        var mediaItem: MediaItem?
        val syncCursor: Cursor? = PicturesApi.getSyncImageCursor()
        val ids: MutableList<Long> = ArrayList()
        if (syncCursor != null && syncCursor.moveToFirst()) {
            do {
                mediaItem = MediaItemLoader.load(syncCursor)
                if (mediaItem != null) {
                    ids.add(mediaItem.mediaId)
                    itemCount++
                }
            } while (syncCursor.moveToNext() && itemCount < count)
        }
        syncCursor?.close()
        return ids
    }

    private fun operateDelete(ids: List<Long>) {
        // The delete runs on SimpleThreadPool against the image URI, and the listener above
        // receives the outcome.
        SimpleThreadPool.execute { DeleteQueryUtil.deleteItems(null, getContext(), MediaUri.getImageUri(), ids, mSyncDeleteCompletionListener) }
    }
}
