/*
 * A FileReceiver whose init block, which runs after the FileReceiver constructor, sets its log tag
 * and base path to the manual pictures directory.
 */
package com.samsung.android.gallery.watch.satransfer.receiver

import com.google.android.gms.wearable.DataMap

class ManualFileReceiver(session: IFileReceiverSession, dataMap: DataMap, tempPath: String?) : FileReceiver(session, dataMap, tempPath) {
    init {
        TAG = "ManualFileReceiver"
        mBasePath = ReceiverConst.PICTURES_PHONE_MANUAL_DIR
    }
}
