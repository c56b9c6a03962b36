/*
 * Shared base for the watch dialogs: onCreate hides the title, lets the subclass build its views,
 * then registers the dialog as its own dismiss listener, so each dismissal reaches the
 * onDialogDismissed hook until clearOnDismissListener removes it.
 */
package com.samsung.android.gallery.watch.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Window

import com.samsung.android.gallery.support.utils.Log

abstract class BaseDialog(context: Context) : Dialog(context), DialogInterface.OnDismissListener {
    abstract val TAG: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i(TAG, "onCreate")
        // This must run before initLayoutAndViews, because window features can only be requested
        // before setContentView is called.
        setNoTitle()
        initLayoutAndViews()
        setOnDismissListener(this)
    }

    private fun setNoTitle() = requestWindowFeature(Window.FEATURE_NO_TITLE)

    abstract fun initLayoutAndViews()
    override fun onDismiss(dialogInterface: DialogInterface?) {
        Log.i(TAG, "onDismiss")
        onDialogDismissed()
    }

    open fun onDialogDismissed() {}

    fun clearOnDismissListener() {
        Log.i(TAG, "clearOnDismissListener")
        setOnDismissListener(null)
    }
}
