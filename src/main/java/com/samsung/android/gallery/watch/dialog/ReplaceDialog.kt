/*
 * Asks whether to replace an image on the phone, naming it by a position number the owner can
 * change while the dialog is open. Accept and reject forward the apply-all checkbox state to the
 * IReplaceDialog callback without dismissing, and dismissal is forwarded to the callback's
 * onDialogDismissed.
 */
package com.samsung.android.gallery.watch.dialog

import android.content.Context
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R

class ReplaceDialog(
    context: Context,
    private val mCallback: IReplaceDialog,
    private var mPosition: Int
) : BaseDialog(context) {

    override val TAG = "ReplaceDialog"

    private var mReplaceText: TextView? = null
    private var mAcceptButton: ImageButton? = null
    private var mRejectButton: ImageButton? = null
    private var mApplyAllCheckbox: CheckBox? = null

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_replace)
        initView()
    }

    private fun initView() {
        initAcceptButton()
        initRejectButton()
        initReplaceTextView()
        initApplyAllCheckbox()
    }

    private fun initAcceptButton() {
        mAcceptButton = findViewById(R.id.accept_button)
        // If the layout lacks this view, no listener is attached.
        mAcceptButton?.setOnClickListener {
            onAcceptButtonClicked()
        }
    }

    private fun initRejectButton() {
        mRejectButton = findViewById(R.id.reject_button)
        mRejectButton?.setOnClickListener {
            onRejectButtonClicked()
        }
    }

    private fun initReplaceTextView() {
        mReplaceText = findViewById(R.id.replace_text)
        updateReplaceText()
    }

    /**
     * If this is called before onCreate, only mPosition changes, and the stored value is displayed
     * once initReplaceTextView runs.
     */
    fun updatePosition(position: Int) {
        Log.i(TAG, "updatePosition position = $position")
        mPosition = position
        updateReplaceText()
    }

    private fun updateReplaceText() {
        // mPosition fills the format argument of replace_image_on_phone; for example, position 3
        // yields that string with 3 substituted.
        mReplaceText?.text = context.getString(R.string.replace_image_on_phone, mPosition)
    }

    private fun initApplyAllCheckbox() {
        mApplyAllCheckbox = findViewById(R.id.apply_all_checkbox)
    }

    private fun onAcceptButtonClicked() {
        // This does not dismiss the dialog, so closing it is left to the callback.
        mCallback.replace(mApplyAllCheckbox!!.isChecked)
    }

    private fun onRejectButtonClicked() {
        mCallback.notReplace(mApplyAllCheckbox!!.isChecked)
    }

    override fun onDialogDismissed() {
        Log.i(TAG, "onDialogDismissed")
        mCallback.onDialogDismissed()
    }
}
