/*
 * Declares the compatibility calls with defaults: unless overridden, EXIF reading returns null and
 * every activity counts as not resumed.
 */
package com.samsung.android.gallery.support.library.abstraction

import android.app.Activity
import androidx.exifinterface.media.ExifInterface
import java.io.IOException

interface SeApiCompatible {
    @Throws(IOException::class)
    fun getExifFromHeif(filePath: String?): ExifInterface? {
        return null
    }

    fun isActivityResumed(activity: Activity): Boolean {
        return false
    }
}
