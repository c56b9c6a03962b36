/*
 * Builds and sends Wearable Data Layer items. getDataMap starts an urgent request for an event
 * path with a time stamp, the put helpers add payload fields under fixed keys, and
 * dataItemSuccessStatus submits it through the data client. Callers create the map, fill it, and
 * then send it, because the request is built from the map only at send time.
 */
package com.samsung.android.gallery.watch.satransfer.utils

import android.content.Context

import com.google.android.gms.tasks.Task
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.samsung.android.gallery.support.utils.Log

import java.util.ArrayList
import java.util.Date

object DataMapRequest {

    fun getDataMap(name: String) = PutDataMapRequest.create(name).also {
        // The time stamp makes each request's contents differ from the previous item on the same
        // path.
        it.dataMap.putLong("time", Date().time)
        // Asks the Data Layer to deliver this item right away instead of batching it.
        it.setUrgent()
    }

    fun putIntoDataMapManualOrAutoRequest(
        dataMap: PutDataMapRequest,
        duplicateList: Array<String>,
        listName: String
    ) {
        dataMap.dataMap.apply {
            putStringArray(listName, duplicateList)
            putString("result", "success")
            // The result and sendDelay values are the same on every call; listsize is the array
            // length, 0 for an empty array.
            putInt("sendDelay", 3000)
            putInt("listsize", duplicateList.size)
        }
    }

    fun putIndexIntoDataMap(dataMap: PutDataMapRequest, index: Int) {
        dataMap.dataMap.putInt("index", index)
    }

    fun putImagePathListAndSize(
        dataMap: PutDataMapRequest,
        localSizeImages: LongArray,
        localImageArrayList: ArrayList<String>?
    ) {
        dataMap.dataMap.apply {
            putStringArrayList("listPathImage", localImageArrayList)
            putLongArray("listSizeImage", localSizeImages)
        }
    }

    fun putOneFilePath(dataMap: PutDataMapRequest, sendingChunkFilepath: String?) {
        dataMap.dataMap.putString("receiveOneFilePath", sendingChunkFilepath)
    }

    fun putCancelReason(dataMap: PutDataMapRequest, reason: String?) {
        dataMap.dataMap.putString("reason", reason)
    }

    fun putNumFileReceive(dataMap: PutDataMapRequest, numFilesReceived: Int) {
        dataMap.dataMap.putInt("numFileReceive", numFilesReceived)
    }

    fun dataItemSuccessStatus(
        dataMap: PutDataMapRequest,
        context: Context?,
        message: String,
        tag: String
    ) {
        // Throws on a null context; the put runs asynchronously, and only a successful put is
        // logged.
        val task: Task<DataItem> = Wearable.getDataClient(context!!).putDataItem(dataMap.asPutDataRequest())
        Log.i(tag, task.toString())
        task.addOnSuccessListener { dataItem -> Log.i(tag, "$message$dataItem") }
    }
}
