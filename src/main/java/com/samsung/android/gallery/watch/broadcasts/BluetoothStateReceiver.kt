/*
 * Cancels an active file-sending session when Bluetooth is switched off. onReceive reacts only to
 * adapter state-change broadcasts reporting STATE_OFF. cancelTransfer then checks the shared
 * FileSenderSession state, so a session that is already idle is left untouched.
 */
package com.samsung.android.gallery.watch.broadcasts

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst

class BluetoothStateReceiver : BroadcastReceiver() {

    private val TAG: String = BluetoothStateReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        if(intent != null && intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // A missing extra gives ERROR, which never equals STATE_OFF, so such broadcasts are
            // ignored.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_OFF) {
                cancelTransfer()
            }
        }
    }

    private fun cancelTransfer() {
        if(FileSenderSession.state != SenderConst.State.IDLE) {
            Log.d(TAG, "Bluetooth turned off, cancelTransfer")
            FileSenderSession.onCancelClicked()
        }
    }
}
