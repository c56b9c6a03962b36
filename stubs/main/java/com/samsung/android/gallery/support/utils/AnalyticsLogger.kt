// Stand-in for the vendor's usage analytics service (see the object comment below).
package com.samsung.android.gallery.support.utils

import android.content.Context

/**
 * Stand-in for the vendor's usage analytics service, which is not rebuilt: it records nothing
 * anywhere else and only writes each event to the verbose log.
 */
object AnalyticsLogger {
    private const val TAG = "AnalyticsLogger"

    fun initialize(context: Context) {
    }

    fun open() {
    }

    fun close() {
    }

    fun postLog(screenId: String, eventId: String) {
        Log.v(TAG, "postLog $screenId $eventId")
    }
}
