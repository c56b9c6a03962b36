package com.samsung.android.gallery.support.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import java.io.Closeable
import java.io.IOException

object Utils {
    private const val TAG = "Utils"

    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            Log.w(TAG, "closeSilently failed", e)
        }
    }

    fun showToast(context: Context?, msg: String?) {
        context ?: return
        ThreadUtil.postOnUiThreadIfBG(Runnable { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() })
    }

    /** Starts the app's launcher activity again, as a new task. */
    fun restartGalleryActivity(context: Context?) {
        context ?: return
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
