/*
 * Reacts to any broadcast it is registered for by reading the current battery state, logging it,
 * and asking the auto-sync scheduler to run when the device is charging or full on AC power.
 * onReceive ignores the incoming intent and fetches the sticky battery-changed intent instead. It
 * turns the status and plug codes into log labels through two lookup helpers, then passes the raw
 * codes to checkTriggerNeeded, which alone decides on a sync request. Any exception on this path
 * is logged and swallowed.
 */
package com.samsung.android.gallery.watch.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.utils.AutoSyncJobScheduler

class BatteryInfoReceiver : BroadcastReceiver() {
    private val TAG: String = "BatteryInfoReceiver"

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver only returns the last sticky battery intent and
            // registers nothing; a null context yields null, so the let block is skipped.
            val batteryStatus: Intent? = context?.registerReceiver(null, filter)

            batteryStatus?.let { batteryIntent ->
                val level: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val status: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val chargePlug: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                // Codes outside the five known statuses map to null and are logged as "null".
                val batteryStatusStr = getBatteryStatus(status)
                val chargePlugStr = getChargeType(chargePlug)
                val batteryLevel = level.toString()
                Log.i(
                    TAG,
                    "Battery Info : Charging Status :" + batteryStatusStr + ", Charging Type :" + chargePlugStr + ", Battery % :" + batteryLevel
                )
                checkTriggerNeeded(status, chargePlug, level)

            }
        } catch (ex: Exception) {
            Log.i(TAG, "Battery Info Error");
        }
    }


    private fun checkTriggerNeeded(status: Int, chargePlug: Int, level: Int) {
        // Both conditions must hold, for example CHARGING on AC requests a sync, while CHARGING on
        // USB or FULL on battery does not.
        if (status == BatteryManager.BATTERY_STATUS_FULL
            || status == BatteryManager.BATTERY_STATUS_CHARGING
        ) {
            if (chargePlug == BatteryManager.BATTERY_PLUGGED_AC) {
                AutoSyncJobScheduler.requestSyncIfAllowed()
            }
        }
    }

    private fun getBatteryStatus(status: Int): String? {
        return when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> {
                "Charging"
            }
            BatteryManager.BATTERY_STATUS_DISCHARGING -> {
                "Discharging"
            }
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> {
                "Not Charging"
            }
            BatteryManager.BATTERY_STATUS_FULL -> {
                "Full"
            }
            BatteryManager.BATTERY_STATUS_UNKNOWN -> {
                "Unknown"
            }
            else -> {
                null
            }
        }
    }


    /**
     * Only AC and USB are labelled; any other plug value, including -1, gives null.
     */
    private fun getChargeType(chargePlug: Int): String? {
        return when (chargePlug) {
            BatteryManager.BATTERY_PLUGGED_AC -> {
                "AC"
            }
            BatteryManager.BATTERY_PLUGGED_USB -> {
                "USB"
            }
            else -> {
                null
            }
        }
    }
}
