/*
 * Builds command keys by putting a prefix before a uri, so the uri's arguments stay at the end
 * where Blackboard strips them.
 */
package com.samsung.android.gallery.support.blackboard.key

object CommandKey {
    /** A request to load the data of uri; its arguments stay at the end. */
    fun DATA_REQUEST(uri: String) = "command://DataRequest/$uri"

    fun DATA_REQUEST_URGENT(uri: String) = "command://DataRequestUrgent/$uri"
}
