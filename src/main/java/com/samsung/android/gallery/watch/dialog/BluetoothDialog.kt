/*
 * Shows a Bluetooth message whose single OK button only dismisses the dialog, which then runs the
 * base class's empty onDialogDismissed hook.
 */
package com.samsung.android.gallery.watch.dialog

import android.content.Context
import android.content.DialogInterface
import android.widget.Button

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R

class BluetoothDialog(context: Context) : BaseDialog(context) {

    override val TAG = "BluetoothDialog"

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_bluetooth)

        initOkButton()
    }

    private fun initOkButton() {
        // The !! throws if the layout has no ok_button view.
        findViewById<Button>(R.id.ok_button)!!.setOnClickListener {
            onOkButtonClicked()
        }
    }

    private fun onOkButtonClicked() {
        Log.i(TAG, "onOkButtonClicked")

        dismiss()
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(listener)
    }
}
