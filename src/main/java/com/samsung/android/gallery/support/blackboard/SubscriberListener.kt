package com.samsung.android.gallery.support.blackboard

import android.os.Bundle

fun interface SubscriberListener {
    /**
     * Both key and args may be null, so implementations must handle either.
     */
    fun onNotify(key: Any?, args: Bundle?)
}
