/*
 * Reports device conditions from single system reads: whether free external storage is under a
 * fixed byte limit, whether battery charge is under a fixed percentage, and whether the device is
 * charging or in power-save mode. Nothing is cached between calls.
 */
package com.samsung.android.gallery.support.utils

import android.content.Context
import android.os.BatteryManager
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs

object DeviceInfo {
    private var TAG: String = "DeviceInfo"
    private var EXTERNAL_STORAGE_DIRECTORY: String = Environment.getExternalStorageDirectory().path
    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    private var LOW_STORAGE_THRESHOLD = 50 * 1024 * 1024
    /**
     * A battery percentage: a level of 14 counts as low, 15 does not.
     */
    private var LOW_BATTERY_THRESHOLD = 15

    fun checkLowStorage(): Boolean {
        val stat = StatFs(EXTERNAL_STORAGE_DIRECTORY)
        // Free bytes are the available block count times the block size, so 10,000 blocks of 4,096
        // bytes give 40,960,000 bytes, which is under the limit. The total is only logged.
        val remaining = stat.availableBlocksLong * stat.blockSizeLong
        val total = stat.blockCountLong * stat.blockSizeLong
        Log.i(TAG, "checkLowStorage remaining = $remaining || total = $total")
        return remaining < LOW_STORAGE_THRESHOLD
    }

    fun checkLowBattery(context: Context): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // The capacity property is the charge level as a percentage from 0 to 100.
        val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        Log.i(TAG, "checkLowBattery batLevel = $batLevel")
        return batLevel < LOW_BATTERY_THRESHOLD
    }

    fun checkBatteryCharging(context: Context): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return bm.isCharging
    }

    fun checkPowerSaving(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isPowerSaveMode
    }
}
