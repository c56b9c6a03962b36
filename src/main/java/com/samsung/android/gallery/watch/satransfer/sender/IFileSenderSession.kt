/*
 * Lets a FileSender get a Context and report each closed channel.
 */
package com.samsung.android.gallery.watch.satransfer.sender

import android.content.Context

interface IFileSenderSession {
    fun getContext(): Context
    fun onTransferCompleted()
}
