/*
 * Asks the user to grant storage permission on the paired phone. While its views are built, it
 * looks up the platform storage permission group to show that group's themed icon and label. Allow
 * sends a message to the phone through SenderMessage, shows an open-on-phone confirmation overlay
 * with a check-your-phone text, and dismisses the dialog. Cancel only dismisses.
 */
package com.samsung.android.gallery.watch.dialog

import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.wear.widget.ConfirmationOverlay

import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.satransfer.utils.SenderMessage
import com.samsung.android.gallery.watch.utils.ConfirmationUtil

/**
 * The Activity supplies the package manager and theme, and it is also passed to SenderMessage and
 * to the confirmation overlay.
 */
class PhonePermissionDialog(private val context: Activity) : BaseDialog(context) {

    override val TAG = "PhonePermissionDialog"
    private val permissionGroupName = "android.permission-group.STORAGE"

    override fun initLayoutAndViews() {
        setContentView(R.layout.dialog_phone_permission)

        setDescription()
        initAllowButton()
        initCancelButton()
    }

    private fun setDescription() {
        val packageManager = context.packageManager
        // getPermissionGroupInfo throws NameNotFoundException for an unknown group name, and
        // nothing here catches it, so the exception would propagate out of onCreate.
        val permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionGroupName,
            PackageManager.GET_META_DATA)

        val icon = permissionGroupInfo.loadIcon(packageManager)
        // applyTheme resolves theme attributes the drawable may reference, using the activity's
        // theme.
        icon.applyTheme(context.theme)

        val label = permissionGroupInfo.loadLabel(packageManager).toString()

        val iconImageView = findViewById<ImageView>(R.id.permission_icon)
        val labelTextView = findViewById<TextView>(R.id.permission_label)
        iconImageView!!.setImageDrawable(icon)
        labelTextView!!.text = label
    }

    private fun initAllowButton() {
        findViewById<Button>(R.id.allow_button)!!.setOnClickListener {
            onAllowButtonClicked()
        }
    }

    private fun initCancelButton() {
        findViewById<Button>(R.id.cancel_button)!!.setOnClickListener {
            onCancelButtonClicked()
        }
    }

    private fun onAllowButtonClicked() {
        Log.i(TAG, "onAllowButtonClicked")
        // The message goes out before the overlay is shown, and dismiss afterwards runs the base
        // onDismiss.
        SenderMessage.sendAllowPermissionOnPhoneMessage(context)
        val confirmationMessage = AppResources.getString(R.string.check_your_phone)
        ConfirmationUtil.showConfirmationOverlay(
            context,
            ConfirmationOverlay.OPEN_ON_PHONE_ANIMATION,
            confirmationMessage)
        dismiss()
    }

    private fun onCancelButtonClicked() {
        Log.i(TAG, "onCancelButtonClicked")
        dismiss()
    }
}
