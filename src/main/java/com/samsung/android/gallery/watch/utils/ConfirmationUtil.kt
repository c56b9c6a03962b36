/*
 * Shows a Wear ConfirmationOverlay with a message on the given activity, building and showing it
 * inside a runnable handed to ThreadUtil.postOnUiThreadIfBG, and maps overlay types above
 * OPEN_ON_PHONE_ANIMATION to the failure animation.
 */
package com.samsung.android.gallery.watch.utils

import android.app.Activity

import androidx.wear.widget.ConfirmationOverlay

import com.samsung.android.gallery.support.utils.ThreadUtil

object ConfirmationUtil {
    fun showConfirmationOverlay(activity: Activity, type: Int, msg: String) {
        ThreadUtil.postOnUiThreadIfBG(Runnable {
            val confirmationOverlay = ConfirmationOverlay()
            confirmationOverlay.setMessage(msg)
            // Type 3 (a message without success) is not in this ConfirmationOverlay: failure shows it.
            confirmationOverlay.setType(if (type > ConfirmationOverlay.OPEN_ON_PHONE_ANIMATION) ConfirmationOverlay.FAILURE_ANIMATION else type)
            confirmationOverlay.showOn(activity)
        })
    }
}
