/*
 * Forwards HEIF EXIF reads and activity-resumed checks to one lazily created GedApiCompatImpl,
 * seen through the SeApiCompatible interface.
 */
package com.samsung.android.gallery.support.library

import android.app.Activity
import androidx.exifinterface.media.ExifInterface
import com.samsung.android.gallery.support.library.abstraction.SeApiCompatible
import com.samsung.android.gallery.support.library.v0.GedApiCompatImpl
import java.io.IOException

object SeApiCompat {
    private val sApiCompat: SeApiCompatible by lazy {
        GedApiCompatImpl()
    }

    @Throws(IOException::class)
    fun getExifFromHeif(filePath: String?): ExifInterface? {
        return sApiCompat.getExifFromHeif(filePath)
    }

    fun isActivityResumed(activity: Activity?): Boolean {
        // A null activity yields false at once, so the delegate only ever receives a non-null
        // Activity.
        return activity != null && sApiCompat.isActivityResumed(activity)
    }
}
