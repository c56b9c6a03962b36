/*
 * Asks the watch's paired phone to send images and tells the UI to show a Bluetooth dialog.
 * onExecute hands the work to an IO coroutine. If the phone is connected, the transfer request is
 * sent and the dialog gets a 5000 ms duration; otherwise nothing is sent and the duration is null.
 */
package com.samsung.android.gallery.watch.controller.phone

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.controller.BaseCommand
import com.samsung.android.gallery.watch.controller.EventContext
import com.samsung.android.gallery.watch.satransfer.utils.SenderMessage
import com.samsung.android.gallery.watch.utils.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RequestAddImagesCmd : BaseCommand() {
    override fun onExecute(handler: EventContext, vararg args: Any?) {
        GlobalScope.launch(Dispatchers.IO) {
            checkBluetoothAndSendMessage()
        }
    }

    private fun checkBluetoothAndSendMessage() {
        Log.i(TAG, "checkBluetoothAndSendMessage")
        if (NetworkUtils.isPhoneConnected()) {
            SenderMessage.sendMsgTransferReqToPhone(context)
            // The request was sent, so the dialog is published with a 5000 ms duration.
            showConnectToBluetoothDialog(5000L)
        } else {
            // No phone connection: no request is sent, and the duration is null.
            showConnectToBluetoothDialog(null)
        }
    }

    private fun showConnectToBluetoothDialog(duration: Long?) {
        // The duration travels as the payload of the blackboard command.
        blackboard.publish("command://ShowBluetoothDialog", duration)
    }
}
