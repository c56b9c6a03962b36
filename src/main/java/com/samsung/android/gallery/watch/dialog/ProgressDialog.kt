/*
 * Shows a progress layout with a caption fixed at construction; during the base onCreate the
 * caption is written into the layout's text view, which is then made visible.
 */
package com.samsung.android.gallery.watch.dialog

import android.content.Context
import android.view.View
import android.widget.TextView

import com.samsung.android.gallery.watch.R

class ProgressDialog(context: Context, private val mText: String) : BaseDialog(context) {

    override val TAG = "ProgressDialog"

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_progress)
        setText()
    }

    private fun setText() {
        if (mText != null) {
            val textView = findViewById<TextView>(R.id.textView)!!
            textView.text = mText
            textView.visibility = View.VISIBLE
        }
    }
}
