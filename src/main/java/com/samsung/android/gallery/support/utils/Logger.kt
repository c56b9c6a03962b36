/*
 * Formats values for logs: byte counts, bitmaps, objects, and strings hidden behind a hash unless
 * private logging is on.
 */
package com.samsung.android.gallery.support.utils

import android.graphics.Bitmap
import java.util.Locale

/**
 * Debug switches and log formatting. Paths and URIs are masked in logs unless private logging is
 * switched on ("setprop log.tag.GalleryPrivate VERBOSE").
 */
object Logger {
    const val THUMBNAIL = false

    fun isAllowPrivateLog() = android.util.Log.isLoggable("GalleryPrivate", android.util.Log.VERBOSE)

    fun getEncodedString(value: Any?): String {
        val text = value?.toString() ?: return "null"
        // For example "abc" logs as "#17862(3)", the hex of its hashCode and its length. The check
        // runs on every call.
        return if (isAllowPrivateLog()) text else "#" + Integer.toHexString(text.hashCode()) + "(" + text.length + ")"
    }

    fun format(bytes: Long): String {
        return when {
            // 1 shl 20 is 1048576, so 1536 gives "1.5KB" and 500 gives "500B". Locale.US keeps '.'
            // as the decimal mark.
            bytes >= 1 shl 20 -> String.format(Locale.US, "%.1fMB", bytes / 1048576.0)
            bytes >= 1 shl 10 -> String.format(Locale.US, "%.1fKB", bytes / 1024.0)
            else -> "${bytes}B"
        }
    }

    fun toString(bitmap: Bitmap?): String {
        return if (bitmap == null) "null" else "Bitmap{${bitmap.width}x${bitmap.height},${bitmap.config}}"
    }

    fun varsToString(obj: Any?): String {
        return if (obj == null) "null" else obj.javaClass.simpleName + "@" + Integer.toHexString(obj.hashCode())
    }
}
