/*
 * Listens for data items from the phone's sender and drives one FileReceiverSession kept in the
 * companion object, so it outlives a single service instance and can be reset from outside. An
 * auto or manual start event replaces the session, starts it, clears temp files and sends a reply.
 * File-name events go to the current session, and a stop event stops and drops it. The welcome
 * message only records the phone's device id.
 */
package com.samsung.android.gallery.watch.satransfer.service

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.receiver.FileReceiverSession
import com.samsung.android.gallery.watch.satransfer.receiver.ReceiverConst.Events
import com.samsung.android.gallery.watch.utils.NetworkUtils

class WGalleryReceiveService : WearableListenerService() {
    companion object {
        /**
         * Shared by every instance and by stopAndReset; null means no transfer is active, so
         * file-name events are ignored.
         */
        private var mFileReceiverSession : FileReceiverSession? = null

        /**
         * WGalleryTransferService calls this when the phone disconnects; it stops any session and
         * clears it so the next start event begins fresh.
         */
        fun stopAndReset() {
            mFileReceiverSession?.stop()
            mFileReceiverSession = null
        }
    }

    override fun onCreate() {
        Log.i("WGalleryReceiveService", "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i("WGalleryReceiveService", "onDestroy")
        super.onDestroy()
    }

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (dataEvent in dataEvents) {
            val path = dataEvent.dataItem.uri.path
            Log.i("WGalleryReceiveService", "onDataChanged path = $path")

            when {
                (path == Events.C_GALLERY_SENDER_AUTO_TRANSFER_START.value) -> {
                    // Each start event creates a new session in place of any earlier one. It is
                    // started before temp files are cleared and the reply is sent.
                    mFileReceiverSession = FileReceiverSession(applicationContext).apply {
                        start(dataEvent)
                    }
                    mFileReceiverSession?.deleteTemp()
                    // A disconnect on another thread may clear the session at any point; the file
                    // count is fetched only when the auto check returns true.
                    if (mFileReceiverSession?.checkAutoAndRespond(dataEvent) == true) {
                        mFileReceiverSession?.getAutoFileCountPresent()
                    }
                }

                (path == Events.C_GALLERY_SENDER_MANUAL_TRANSFER_START.value) -> {
                    mFileReceiverSession = FileReceiverSession(applicationContext).apply {
                        start(dataEvent)
                    }
                    mFileReceiverSession?.deleteTemp()
                    mFileReceiverSession?.checkManualAndRespond(dataEvent)
                }

                (path == Events.C_GALLERY_SENDER_FILE_NAME.value) -> {
                    // With no session (no start yet, or after a stop or disconnect), the file name
                    // is dropped.
                    mFileReceiverSession?.let {
                        val dataMapItem = DataMapItem.fromDataItem(dataEvent.dataItem)
                        it.startReceivingFile(dataMapItem.dataMap)
                    }

                }

                (path == Events.C_GALLERY_SENDER_TRANSFER_STOP.value) -> {
                    // Clearing the reference after stop turns later file-name events into no-ops
                    // until a new start.
                    mFileReceiverSession?.stop(dataEvent)
                    mFileReceiverSession = null
                }

                (path == Events.C_GALLERY_SENDER_WELCOME_MESSAGE.value) -> {
                    // getString yields null when the key is absent, and that null is passed on
                    // unchanged.
                    val deviceId = DataMapItem.fromDataItem(dataEvent.dataItem)
                        .dataMap.getString("phone_device_id")
                    NetworkUtils.updatePhoneDeviceId(deviceId)
                }

                else -> {
                    Log.i("WGalleryReceiveService", "onDataChanged msg id : not operation : ")
                }
            }
        }
    }
}
