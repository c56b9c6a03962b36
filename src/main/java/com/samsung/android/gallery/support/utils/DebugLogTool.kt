/*
 * Reads the external storage root path once, when the object is first used.
 */
package com.samsung.android.gallery.support.utils

import android.os.Environment

object DebugLogTool {
    @JvmField
    val EXTERNAL_STORAGE_DIRECTORY: String = Environment.getExternalStorageDirectory().path
}
