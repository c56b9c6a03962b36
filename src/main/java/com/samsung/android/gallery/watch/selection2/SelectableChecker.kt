package com.samsung.android.gallery.watch.selection2

interface SelectableChecker {

    enum class SelectableType {
        SUPPORT,
        UNSUPPORT,
        MAX_LIMIT_REACHED
    }

    fun isItemSelectable(mediaId: Long): Boolean

    fun showErrorToast(type: SelectableType)

    /**
     * previousCount is the count before the change that triggered the update.
     */
    fun updateToolbar(previousCount: Int)
}
