package com.samsung.android.gallery.support.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object RuntimePermissionUtil {
    /** The storage permission the gallery needs to start: read access to the pictures. */
    @JvmField
    val LAUNCH_PERMISSION_GROUP = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
    } else {
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    fun hasLaunchPermission(context: Context): Boolean {
        return LAUNCH_PERMISSION_GROUP.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
    }
}
