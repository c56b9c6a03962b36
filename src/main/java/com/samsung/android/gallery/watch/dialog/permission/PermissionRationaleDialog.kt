/*
 * Shows a dialog that lists the requested permissions and gives two ways out: the settings button
 * opens the app's detail settings screen, and the cancel button finishes the hosting activity.
 * initLayoutAndViews sets the content view before initView looks up the list and buttons, so those
 * lookups depend on that order. Each button dismisses the dialog after its action.
 */
package com.samsung.android.gallery.watch.dialog.permission

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.dialog.BaseDialog
import com.samsung.android.gallery.watch.utils.PermissionHelper

class PermissionRationaleDialog(
    context: Context,
    private val mActivity: Activity,
    permissions: Array<String>
) : BaseDialog(context) {
    override val TAG = "PermissionRationaleDialog"
    private val requestList = permissions
    private var mSettingButton: ImageButton? = null
    private var mCancelButton: ImageButton? = null

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_request_permission_rationale)
        initView()
    }

    private fun initView() {
        initAdapter()
        initCancelButton()
        initSettingButton()
    }

    private fun initAdapter() {
        val listView = findViewById<ListView>(R.id.request_permission_rationale_list)
        // The !! throws if the layout has no view with this id. The adapter gets the same array
        // that was passed to the constructor.
        listView!!.adapter = PermissionRationaleDialogAdapter(context, requestList)
        listView.divider = null
        listView.isFocusable = false
    }

    private fun onClickPositive() {
        PermissionHelper.launchApplicationDetailSettings(context)
        dismiss()
    }

    private fun onClickNegative() {
        finishActivity()
        dismiss()
    }

    private fun initSettingButton() {
        mSettingButton = findViewById(R.id.setting_button)
        // If the layout has no button with this id, the safe call skips the listener and raises no
        // error.
        mSettingButton?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onClickPositive()
                }
            })
        }
    }

    private fun initCancelButton() {
        mCancelButton = findViewById(R.id.cancel_button)
        mCancelButton?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onClickNegative()
                }
            })
        }
    }

    /**
     * Logs and returns false instead of throwing if finish fails. The cancel path ignores this
     * result and dismisses the dialog either way.
     */
    private fun finishActivity(): Boolean {
        return try {
            mActivity.finish()
            true
        } catch (e: Exception) {
            Log.e(TAG, "finishActivity failed $e")
            false
        }
    }
}
