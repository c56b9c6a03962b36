package com.samsung.android.gallery.support.blackboard

import android.os.Bundle

fun interface SubscriberListener {
    /**
     * Both data and args may be null, so implementations must handle either.
     */
    fun onNotify(data: Any?, args: Bundle?)
}
