package com.samsung.android.gallery.watch.satransfer.receiver

import com.google.android.gms.wearable.DataMap

class ManualFileReceiver(iFRS: IFileReceiverSession, dataMap: DataMap, path: String?) : FileReceiver(iFRS, dataMap, path) {
    init {
        TAG = "ManualFileReceiver"
        // Manual transfers are stored under Pictures/PhoneManual, apart from the auto-sync folder.
        mBasePath = ReceiverConst.PICTURES_PHONE_MANUAL_DIR
    }
}
