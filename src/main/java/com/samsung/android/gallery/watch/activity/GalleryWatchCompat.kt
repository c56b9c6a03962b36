/*
 * Requests the launch permission group when it is missing, either through a rationale dialog or
 * through the system permission prompt. The caller passes an activity, and all decisions are made
 * from the current grant and rationale state of that group.
 */
package com.samsung.android.gallery.watch.activity

import android.app.Activity
import androidx.core.app.ActivityCompat
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.RuntimePermissionUtil
import com.samsung.android.gallery.watch.dialog.permission.PermissionRationaleDialog

@Suppress("UNUSED_PARAMETER")
class GalleryWatchCompat(blackboard: Blackboard) {

    fun onResume() {
    }

    /**
     * Does nothing when the permission is already held. When no permission in the group needs a
     * rationale, the rationale dialog is shown; otherwise the system prompt is raised with request
     * code 101, which returns in the activity's permission result callback.
     */
    fun acquireLaunchPermission(activity: Activity) {
        val launchPerm = RuntimePermissionUtil.LAUNCH_PERMISSION_GROUP
        if (!RuntimePermissionUtil.hasLaunchPermission(activity)) {
            if (!shouldShowRequestPermission(activity, launchPerm)) {
                showRationaleDialog(activity, launchPerm)
            } else {
                showPermissionRequestDialog(activity, launchPerm)
            }
        }
    }

    private fun showRationaleDialog(activity: Activity, perm: Array<String>) {
        // Any exception from building or showing the dialog is logged and swallowed, so the caller
        // carries on.
        try {
            PermissionRationaleDialog(activity, activity, perm).show()
        } catch (e: Exception) {
            Log.e(TAG, "exception : $e")
        }
    }

    private fun shouldShowRequestPermission(activity: Activity, perm: Array<String>): Boolean {
        // Returns true at the first permission that needs a rationale; an empty array gives false.
        perm.forEach {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, it)) {
                Log.d(TAG, "shouldShowRequestPermissionRationale $it=true")
                return true
            }
        }
        return false
    }

    private fun showPermissionRequestDialog(activity: Activity, perm: Array<String>) {
        ActivityCompat.requestPermissions(activity, perm, 101)
    }

    fun onPause() {
    }

    companion object {
        private const val TAG = "GalleryWatchCompat"
    }
}
