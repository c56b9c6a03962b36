/*
 * Callback that SendToPhoneDialog invokes both on cancel and on dismissal.
 */
package com.samsung.android.gallery.watch.dialog

interface ISendToPhoneDialog {
    fun onDialogDismissed()
}
