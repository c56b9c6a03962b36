package com.samsung.android.gallery.watch.satransfer.receiver

import android.content.Context

/**
 * Implemented by the session that owns the receivers.
 */
interface IFileReceiverSession {
    fun getContext(): Context
    fun setState(state: ReceiverConst.State)
    fun checkIfNeedToDeleteFromAuto(fileName: String?)
    fun increaseCount()
}
