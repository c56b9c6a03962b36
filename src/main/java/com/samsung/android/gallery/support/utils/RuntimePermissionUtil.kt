package com.samsung.android.gallery.support.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object RuntimePermissionUtil {
    /** The storage permissions the gallery needs to start. */
    @JvmField
    val LAUNCH_PERMISSION_GROUP = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    fun hasLaunchPermission(context: Context): Boolean {
        return LAUNCH_PERMISSION_GROUP.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
