/*
 * Receives the phone's replies to an outgoing transfer and follows the phone's connection state.
 * Changed data items are routed by path to FileSenderSession steps (start response, file count,
 * file index, cancel) or to Blackboard commands once the phone's page has opened. On connect,
 * changes to the gallery capability mark the link up, load the phone id and schedule an auto-sync
 * job if none is pending. On loss, they cancel an active send and reset the receive session.
 */
package com.samsung.android.gallery.watch.satransfer.service

import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst.Events
import com.samsung.android.gallery.watch.satransfer.utils.AutoSyncJobScheduler
import com.samsung.android.gallery.watch.utils.NetworkUtils

class WGalleryTransferService : WearableListenerService() {
    override fun onCreate() {
        super.onCreate()
        Log.i("WGalleryTransferService", "onCreate")
    }

    override fun onDataChanged(dataEventBuffer: DataEventBuffer) {
        for (event in dataEventBuffer) {
            // Deleted events are skipped, so only newly written items trigger a step.
            if (event.type == DataEvent.TYPE_CHANGED) {
                val path = event.dataItem.uri.path
                Log.i("WGalleryTransferService", "onDataChanged() msg path : ($path)")
                when {
                    (path == Events.C_GALLERY_RESPONSE_TRANSFER_START.value) -> {
                        FileSenderSession.parseResponseFromPhone(event)
                    }

                    (path == Events.C_GALLERY_RESPONSE_TRANSFER_COUNT.value) -> {
                        // The count reply leads to sending file paths, and each index reply leads
                        // to sending that file, so the steps follow the order of the phone's
                        // answers.
                        FileSenderSession.sendFilePath(event)
                    }

                    (path == Events.C_GALLERY_RESPONSE_FILE_INDEX.value) -> {
                        FileSenderSession.sendFile(event)
                    }

                    (path == Events.C_GALLERY_RESPONSE_OPEN_PAGE_DONE.value) ->{
                        // The dialog-cancel command is published on the global Blackboard before
                        // the page-done notice.
                        Blackboard.getGlobalInstance().publish("command://CancelBluetoothDialogShow", null)
                        Blackboard.getGlobalInstance().publish("command://GalleryResponseOpenPageDone", null)
                    }

                    (path == Events.C_GALLERY_RESPONSE_TRANSFER_CANCEL.value) -> {
                        // A missing reason key yields null, which goes straight to cancelTransfer.
                        val reason = DataMapItem.fromDataItem(event.dataItem)
                            .dataMap.getString("reason")
                        FileSenderSession.cancelTransfer(reason)
                    }

                    else -> {
                        Log.i("WGalleryTransferService", "onDataChanged    msg id : not operation : ")
                    }
                }
            }
        }
    }

    override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
        val connectedNodes = capabilityInfo.nodes
        Log.i("WGalleryTransferService", "onCapabilityChanged: called, "
                + " CapabilityInfo: " + capabilityInfo.name
                + " Nodes: " + connectedNodes)

        if (capabilityInfo.name == "/c_gallery/capability") {
            when {
                (connectedNodes.isNotEmpty() && connectedNodes.all { it.isNearby }) -> {
                    Log.i("WGalleryTransferService", "onCapabilityChanged: connected with phone")
                    NetworkUtils.setCapabilityConnected(true)
                    NetworkUtils.initPhoneDeviceId()
                    val isPendingJobExist = AutoSyncJobScheduler.isPendingJobExist(AppResources.getContext())
                    // Scheduling only when no job is pending keeps each reconnect from adding
                    // another auto-sync job.
                    if (!isPendingJobExist) {
                        AutoSyncJobScheduler.scheduleJob(1)
                    }
                    Log.i("WGalleryTransferService", "onCapabilityChanged: isPendingJobExist = " +
                            isPendingJobExist + ", auto sync time left = " +
                            AutoSyncJobScheduler.getSyncTimeDiff())
                }

                else -> {
                    Log.i("WGalleryTransferService", "onCapabilityChanged: disconnected from phone")
                    NetworkUtils.setCapabilityConnected(false)
                    // Only a send in progress is cancelled, and an idle sender is left alone. The
                    // receive session is stopped and cleared in every case.
                    if (FileSenderSession.state != SenderConst.State.IDLE) {
                        FileSenderSession.onCancelClicked()
                    }
                    WGalleryReceiveService.stopAndReset()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i("WGalleryTransferService", "onDestroy")
    }
}
