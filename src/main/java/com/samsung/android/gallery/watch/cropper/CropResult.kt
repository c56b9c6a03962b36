/*
 * Base class for crop outputs. The save job first passes it the source bitmap through
 * setCurrentImageInfo. It then calls setResultIntent with its job context to produce the result
 * intent, or null on failure. makeFolderForOutput prepares the directory for an output uri.
 */
package com.samsung.android.gallery.watch.cropper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import com.samsung.android.gallery.support.threadpool.ThreadPool
import com.samsung.android.gallery.support.utils.FileUtils

abstract class CropResult constructor(val context: Context?, val mIntent: Intent) {

    protected val TAG: String = this.javaClass.simpleName
    var mBitmap: Bitmap? = null

    fun setCurrentImageInfo(bitmap: Bitmap, orientation: Int) {
        mBitmap = bitmap
        bitmap.width
        bitmap.height
    }

    abstract fun setResultIntent(jc: ThreadPool.JobContext, data: Intent, cropRect: RectF): Intent?

    fun makeFolderForOutput(uri: Uri) {
        val uriString = uri.toString()
        val parts = uriString.split("content://").toTypedArray()
        var filePath = ""
        if (parts.size == 2) {
            filePath = parts[1].substring(0, 1 + parts[1].lastIndexOf("/"))
        }
        FileUtils.createDirectory(filePath)
    }
}
