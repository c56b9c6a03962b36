/*
 * Tests an intent action string against the pick-and-crop action and the view action.
 */
package com.samsung.android.gallery.support.utils

import android.content.Intent

object IntentAction {
    fun isForPickAndCrop(action: String?): Boolean {
        // Exact, case-sensitive match; null gives false.
        return "com.samsung.android.gallery.watch.SEC_PICK_CROP".equals(action)
    }

    fun isForView(action: String?): Boolean {
        // Case-insensitive match.
        return Intent.ACTION_VIEW.equals(action, true)
    }
}
