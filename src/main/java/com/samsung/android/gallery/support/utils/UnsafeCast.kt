/*
 * Parses a string as an Int, returning the given default when the string is null or not a valid
 * number.
 */
package com.samsung.android.gallery.support.utils

object UnsafeCast {
    fun toInt(value: String?, defVal: Int): Int {
        value?.let {
            return try {
                it.toInt()
            } catch (e: NumberFormatException) {
                // Logs the failure before falling back.
                Log.e(TAG, "toInt failed e=${e.message}")
                defVal
            }
        }
        return defVal
    }

    private const val TAG = "UnsafeCast"
}
