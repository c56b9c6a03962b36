/*
 * Requests a scan of one path with the application context, passing a null MIME type.
 */
package com.samsung.android.gallery.support.utils

import android.media.MediaScannerConnection

object MediaScanner {
    fun scanFile(path: String, listener: MediaScannerConnection.OnScanCompletedListener?) {
        MediaScannerConnection.scanFile(AppResources.getContext(), arrayOf(path), null, listener)
    }
}
