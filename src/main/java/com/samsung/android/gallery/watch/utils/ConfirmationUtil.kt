package com.samsung.android.gallery.watch.utils

import android.app.Activity

import androidx.wear.widget.ConfirmationOverlay

import com.samsung.android.gallery.support.utils.ThreadUtil

object ConfirmationUtil {
    /**
     * The overlay work is handed to ThreadUtil for the UI thread; type is a ConfirmationOverlay
     * type constant.
     */
    fun showConfirmationOverlay(activity: Activity, type: Int, msg: String) {
        ThreadUtil.postOnUiThreadIfBG(Runnable {
            val confirmationOverlay = ConfirmationOverlay()
            confirmationOverlay.setMessage(msg)
            confirmationOverlay.setType(type)
            confirmationOverlay.showOn(activity)
        })
    }
}
