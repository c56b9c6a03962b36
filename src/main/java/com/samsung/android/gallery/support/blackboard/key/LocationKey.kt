/*
 * Sorts location strings by their ending once ArgumentsUtil.removeArgs has stripped their
 * arguments, and supplies the pictures location key.
 */
package com.samsung.android.gallery.support.blackboard.key

import com.samsung.android.gallery.support.utils.ArgumentsUtil

import java.util.regex.Pattern

object LocationKey {
    const val picturesLocationKey = "location://pictures"

    private val patternContentType = Pattern.compile("([A-Za-z0-9]\\w+://)")

    fun isContentViewer(target: String): Boolean {
        // "viewer_select" does not end in "viewer", so select-mode targets are not content
        // viewers.
        return ArgumentsUtil.removeArgs(target).endsWith("viewer")
    }

    fun isViewerSelectMode(target: String): Boolean {
        return ArgumentsUtil.removeArgs(target).endsWith("viewer_select")
    }

    fun isSelectModeFromPicturesView(target: String): Boolean {
        return ArgumentsUtil.removeArgs(target).endsWith(getPicturesLocationKey() + "/" + "viewer_select")
    }

    // Returns the text unchanged
    fun filterPrivateLog(text: String?): String? {
        return text
    }

    fun getPicturesLocationKey(): String {
        return picturesLocationKey
    }
}
