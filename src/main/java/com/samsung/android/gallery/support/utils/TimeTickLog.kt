package com.samsung.android.gallery.support.utils

/**
 * Measures from its creation and logs the elapsed time.
 */
class TimeTickLog(private val mName: String) {
    private val mStart = System.currentTimeMillis()

    /** Logs only when thresholdMillis is passed. */
    fun tock(thresholdMillis: Long) {
        val elapsed = System.currentTimeMillis() - mStart
        if (elapsed > thresholdMillis) {
            Log.w(TAG, "$mName +$elapsed")
        }
    }

    /** Always logs, as a warning when thresholdMillis is passed. */
    fun tockWithLog(thresholdMillis: Long) {
        val elapsed = System.currentTimeMillis() - mStart
        if (elapsed > thresholdMillis) Log.w(TAG, "$mName +$elapsed") else Log.d(TAG, "$mName +$elapsed")
    }

    companion object {
        private const val TAG = "TimeTickLog"
    }
}
