/*
 * Shows a send-to-phone counter as processed/total, with a cancel button. The owner pushes new
 * counts through updateCount, and both cancel and dismissal notify the ISendToPhoneDialog callback
 * through onDialogDismissed.
 */
package com.samsung.android.gallery.watch.dialog

import android.content.Context
import android.widget.Button
import android.widget.TextView

import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R

class SendToPhoneDialog(context: Context, private val mCallback: ISendToPhoneDialog,
    private var mTotalCount: Int) : BaseDialog(context) {

    override val TAG = "SendToPhoneDialog"

    private var mProgressTextView: TextView? = null
    /**
     * Starts at 1, so the first text reads 1/total before any update arrives.
     */
    private var mProcessingCount: Int = 1

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_send_to_phone)
        initViews()
    }

    private fun initViews() {
        initProgressTextView()
        initCancelButton()
    }

    private fun initProgressTextView() {
        mProgressTextView = findViewById(R.id.progress_text)
        updateProgressText()
    }

    private fun initCancelButton() {
        findViewById<Button>(R.id.cancel_button)!!.setOnClickListener {
            onCancelButtonClicked()
        }
    }

    private fun onCancelButtonClicked() {
        Log.i(TAG, "onCancelButtonClicked")
        // Cancel notifies the callback without dismissing; if the owner then dismisses the dialog
        // while the listener is still set, the callback's onDialogDismissed runs a second time.
        mCallback.onDialogDismissed()
    }

    override fun onDialogDismissed() {
        Log.i(TAG, "onDialogDismissed")
        mCallback.onDialogDismissed()
    }

    /**
     * Counts passed in before onCreate are only stored, and they are shown once the text view
     * exists.
     */
    fun updateCount(processingCount: Int, totalCount: Int) {
        Log.i(TAG, "updateCount = $processingCount/$totalCount")
        mProcessingCount = processingCount
        mTotalCount = totalCount
        updateProgressText()
    }

    private fun updateProgressText() {
        mProgressTextView?.text = getProgressText()
    }

    /**
     * For example, processing 2 and total 5 give "2/5".
     */
    private fun getProgressText() = "$mProcessingCount/$mTotalCount"
}
