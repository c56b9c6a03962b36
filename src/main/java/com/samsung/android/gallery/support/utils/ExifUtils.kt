/*
 * Reads EXIF from a stream and returns it only when it records a positive width and length;
 * missing tags read as 0.
 */
package com.samsung.android.gallery.support.utils

import androidx.exifinterface.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifUtils {
    private const val TAG = "ExifUtils"

    /** Null when the stream has no EXIF size. */
    fun getExif(input: InputStream): ExifInterface? {
        return try {
            // Only IOException is caught, and the stream is left open for the caller.
            ExifInterface(input).takeIf { getWidth(it) > 0 && getHeight(it) > 0 }
        } catch (e: IOException) {
            Log.w(TAG, "getExif failed " + e.message)
            null
        }
    }

    fun getWidth(exif: ExifInterface) = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)

    fun getHeight(exif: ExifInterface) = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

    /** In degrees. */
    fun getOrientation(exif: ExifInterface) = exif.rotationDegrees
}
