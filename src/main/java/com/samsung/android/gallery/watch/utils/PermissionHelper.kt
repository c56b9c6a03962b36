/*
 * Opens the system app-details settings page for this package as a new task, passing fragment
 * arguments that point it at permission settings; a missing settings activity is logged rather
 * than thrown.
 */
package com.samsung.android.gallery.watch.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.samsung.android.gallery.support.utils.Log

object PermissionHelper {

    private const val TAG: String = "PermissionHelper"

    private const val PERMISSION_SETTINGS: String = "permission_settings"

    fun launchApplicationDetailSettings(context: Context?) {
        try {
            // open the app details page with the permission settings fragment
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // NEW_TASK lets a non-activity context start it; CLEAR_TASK clears any existing task
            // for it first.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.data = Uri.fromParts("package", "com.samsung.android.gallery.watch", null)
            val bundle = Bundle()
            bundle.putString(":settings:fragment_args_key", PERMISSION_SETTINGS)
            intent.putExtra(":settings:show_fragment_args", bundle)
            // A null context makes this a no-op.
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "error=" + e.message)
        }
    }
}
