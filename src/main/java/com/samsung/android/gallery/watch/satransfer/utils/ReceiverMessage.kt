/*
 * Sends response data items, each on its own ReceiverConst event path. Each method builds a
 * time-stamped map with DataMapRequest.getDataMap, adds its payload, and hands the map to
 * dataItemSuccessStatus, so a null context throws only at send time, after the logging has run.
 */
package com.samsung.android.gallery.watch.satransfer.utils

import android.content.Context

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.receiver.ReceiverConst

import java.util.ArrayList
import java.util.Date

object ReceiverMessage {
    private val TAG = "WGalleryReceiveSendMessagePhoneToGear"

    fun sendMessageManualStartRespond(
        duplicateList: ArrayList<String>,
        context: Context?
    ) {
        Log.i(TAG, "sendMessageManualStartRespond")
        Log.i(TAG, "sendMessageManualStartRespond (duplicateList size: " + duplicateList.size + ")")

        // Making variables
        val duplicateArray = duplicateList.toTypedArray()

        // Dispatching message
        val dataMap = DataMapRequest.getDataMap(ReceiverConst.Events.W_GALLERY_RESPONSE_MANUAL_TRANSFER_START.value)
        // The list is first copied into an array and stored under "list-duplicate"; the
        // auto-transfer response writes "list-accept" with the same result, sendDelay and listsize
        // fields.
        DataMapRequest.putIntoDataMapManualOrAutoRequest(dataMap, duplicateArray, "list-duplicate")

        // data item success status
        DataMapRequest.dataItemSuccessStatus(dataMap, context, "sendMessageManualStartRespond successful: ", TAG)
    }

    fun sendMessageSAGalleryImageTitle(index: Int, context: Context?) {
        Log.i(TAG, "sendMessageSAGalleryImageTitle (index: $index)")
        val dataMap = DataMapRequest.getDataMap(ReceiverConst.Events.W_GALLERY_RESPONSE_FILE_NAME.value)
        // The map carries only the time stamp and this index.
        DataMapRequest.putIndexIntoDataMap(dataMap, index)
        Log.i(TAG, "time " + Date().time)

        // data item success status
        DataMapRequest.dataItemSuccessStatus(dataMap, context, "sendMessageSAGalleryImageTitle successful: ", TAG)
    }

    fun sendMessageAutoSendRequest(
        acceptedList: ArrayList<String>,
        context: Context?
    ) {
        Log.i(TAG, "sendMessageAutoSendRequest")
        Log.i(TAG, "sendMessageAutoSendRequest (acceptedList size: " + acceptedList.size + ")")
        // Converts the list and delegates, so both overloads send identical items.
        sendMessageAutoSendRequest(acceptedList.toTypedArray(), context)
    }

    fun sendMessageAutoSendRequest(acceptedArray: Array<String>?, context: Context?) {
        val dataMapRequest = DataMapRequest.getDataMap(ReceiverConst.Events.W_GALLERY_RESPONSE_AUTO_TRANSFER_START.value)
        // Throws on a null array before any item is built or sent.
        DataMapRequest.putIntoDataMapManualOrAutoRequest(dataMapRequest, acceptedArray!!, "list-accept")

        // data item success status
        DataMapRequest.dataItemSuccessStatus(dataMapRequest, context, "sendMessageAutoSendRequest successful: ", TAG)
    }

    fun sendMsgCancelRequest(context: Context?, reason: String?) {
        Log.i(TAG, "sendMessageCancelRequest")
        val dataMap = DataMapRequest.getDataMap(ReceiverConst.Events.W_GALLERY_RESPONSE_TRANSFER_STOP.value)
        // The reason is the only payload besides the time stamp.
        DataMapRequest.putCancelReason(dataMap, reason)
        DataMapRequest.dataItemSuccessStatus(dataMap, context, "sendMessageCancelRequest successful: ", TAG)
    }
}
