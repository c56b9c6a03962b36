/*
 * Specializes FileReceiver by renaming its log tag and setting
 * ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR as the folder received files are moved into.
 */
package com.samsung.android.gallery.watch.satransfer.receiver

import com.google.android.gms.wearable.DataMap

/**
 * Auto-file receiver
 */
class AutoFileReceiver(session: IFileReceiverSession, dataMap: DataMap, tempPath: String?) : FileReceiver(session, dataMap, tempPath) {

    init {
        TAG = "AutoFileReceiver"
        mBasePath = ReceiverConst.PICTURES_PHONE_AUTOSYNC_DIR
    }
}
