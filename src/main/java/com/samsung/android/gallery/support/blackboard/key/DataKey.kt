/*
 * Builds blackboard keys for a location. Maps viewer keys back to list keys by cutting a path
 * suffix from the key's base while keeping its arguments.
 */
package com.samsung.android.gallery.support.blackboard.key

import com.samsung.android.gallery.support.utils.ArgumentsUtil

object DataKey {
    /** Items published for a location (an array of media items). */
    fun DATA(locationKey: String) = "data://items/$locationKey"

    /** The cursor array published for a location. */
    fun DATA_CURSOR(locationKey: String) = "data://cursor/$locationKey"

    /** ".../viewer?args" gives the list key, with the arguments kept. */
    fun getViewerDataKey(locationKey: String?): String? = locationKey?.let { removePath(it, "/viewer") }

    /**
     * Cuts "/viewer_select" and then "/viewer"; for example "loc/viewer/viewer_select?x=1" becomes
     * "loc?x=1".
     */
    fun getViewerSelectDataKey(locationKey: String): String? =
            removePath(removePath(locationKey, "/viewer_select"), "/viewer")

    fun getViewerSelectFromPicturesViewDataKey(locationKey: String): String? = removePath(locationKey, "/viewer_select")

    private fun removePath(key: String, path: String): String {
        val base = ArgumentsUtil.removeArgs(key)
        // A base without the suffix comes back unchanged; for example ("a/viewer?id=5", "/viewer")
        // gives "a?id=5".
        return base.removeSuffix(path) + key.substring(base.length)
    }
}
