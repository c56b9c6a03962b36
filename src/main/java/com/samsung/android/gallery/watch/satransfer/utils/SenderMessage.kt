/*
 * Sends sender-side event data items, each on a SenderConst event path, through DataMapRequest.
 * Every method follows the same order: build a time-stamped urgent map with getDataMap, add any
 * payload, then submit it with dataItemSuccessStatus, which logs only success. Six of the methods
 * add no payload, so the event path and the time stamp form the whole message.
 * AutoSyncJobScheduler calls sendMsgAutoSyncRequest once its sync conditions pass.
 */
package com.samsung.android.gallery.watch.satransfer.utils

import android.content.Context

import com.google.android.gms.wearable.Wearable
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst

import java.util.ArrayList

object SenderMessage {

    private val TAG = "WGalleryTransferSendMessageGearToPhone"

    /**
     * Paths and sizes travel together in one item, under "listPathImage" and "listSizeImage",
     * stored exactly as passed.
     */
    fun sendListPathImage(
        localSizeImages: LongArray,
        localImageArrayList: ArrayList<String>?,
        context: Context?
    ) {
        Log.i(TAG, "sendListPathImage")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_TRANSFER_START.value)
        DataMapRequest.putImagePathListAndSize(dataMap, localSizeImages, localImageArrayList)
        Log.d(TAG, localImageArrayList?.size.toString() + "aaa")
        // Throws here on a null context, before anything is sent; otherwise a data client is
        // fetched for this log line and fetched again when sending.
        Log.d(TAG, "data client: " + Wearable.getDataClient(context!!).toString())

        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendListPathImage was successful: ",
            TAG
        )
    }

    /**
     * The count goes under "numFileReceive" exactly as passed, with no range check.
     */
    fun sendTransferCnt(numFilesReceived: Int, context: Context?) {
        Log.i(TAG, "sendTransferCnt($numFilesReceived)")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_TRANSFER_COUNT.value)
        DataMapRequest.putNumFileReceive(dataMap, numFilesReceived)

        // data item success status
        DataMapRequest.dataItemSuccessStatus(dataMap, context, "Sending message sendTransferCnt was successful: ", TAG)
    }

    fun sendOneFilepath(filepath: String?, context: Context?) {
        // The log shows the path only through Logger.getEncodedString, while the map carries it
        // unchanged under "receiveOneFilePath".
        Log.i(TAG, "sendOneFilepath " + Logger.getEncodedString(filepath))
        Log.i(TAG, "Path: " + SenderConst.Events.W_GALLERY_SENDER_FILE_PATH_TO_SEND.value)
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_FILE_PATH_TO_SEND.value)
        DataMapRequest.putOneFilePath(dataMap, filepath)

        // data item success status
        DataMapRequest.dataItemSuccessStatus(dataMap, context, "Sending message sendOneFilepath was successful: ", TAG)
    }

    /**
     * This method and the five after it send items whose only content is the time stamp; the event
     * path alone tells the receiver which event this is.
     */
    fun sendMsgTransferDoneToPhone(context: Context?) {
        Log.i(TAG, "sendMsgTransferDoneToPhone")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_TRANSFER_DONE.value)

        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendMsgTransferDoneToPhone was successful: ",
            TAG
        )
    }

    fun sendMsgTransferReqToPhone(context: Context?) {
        Log.i(TAG, "sendMsgTransferReqToPhone")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_OPEN_ADD_IMAGES_PAGE.value)
        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendMsgTransferReqToPhone was successful: ",
            TAG
        )
    }

    fun sendMsgTransferCancelToPhone(context: Context?) {
        Log.i(TAG, "sendMsgTransferCancelToPhone")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_TRANSFER_STOP.value)
        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendMsgTransferCancelToPhone was successful: ",
            TAG
        )
    }

    /**
     * Called by AutoSyncJobScheduler.sendTriggerSyncMsg once isTriggerAllowed returns true; the
     * time stamp keeps repeated requests distinct.
     */
    fun sendMsgAutoSyncRequest(context: Context?) {
        Log.i(TAG, "SendMsgAutoSyncRequest")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_REQUEST_AUTO_SYNC.value)
        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendMsgAutoSyncRequest was successful: ",
            TAG
        )
    }

    fun sendWelcomeMessageRequest(context: Context?) {
        Log.i(TAG, "sendWelcomeMessageRequest")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_REQUEST_WELCOME_MESSAGE.value)
        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendWelcomeMessageRequest was successful: ",
            TAG
        )
    }

    fun sendAllowPermissionOnPhoneMessage(context: Context?) {
        Log.i(TAG, "sendAllowPermissionOnPhoneMessage")
        val dataMap = DataMapRequest.getDataMap(SenderConst.Events.W_GALLERY_SENDER_ALLOW_PERMISSION_MESSAGE.value)

        // data item success status
        DataMapRequest.dataItemSuccessStatus(
            dataMap,
            context,
            "Sending message sendAllowPermissionOnPhoneMessage was successful: ",
            TAG
        )
    }
}
