/*
 * Callback through which ReplaceDialog reports the user's replace choice and its own dismissal.
 */
package com.samsung.android.gallery.watch.dialog

interface IReplaceDialog {

    fun replace(isApplyAll: Boolean)

    fun notReplace(isApplyAll: Boolean)

    fun onDialogDismissed()
}
