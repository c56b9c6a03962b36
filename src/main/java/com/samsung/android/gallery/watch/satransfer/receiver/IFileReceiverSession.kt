package com.samsung.android.gallery.watch.satransfer.receiver

import android.content.Context

/**
 * Implemented by the session that owns the receivers; its context may be null.
 */
interface IFileReceiverSession {
    val context: Context?
    fun setState(state: ReceiverConst.State?)
    fun checkIfNeedToDeleteFromAuto(path: String?)
    fun increaseCount()
}
