/*
 * Holds constants for the receiver side: two picture folders under external storage, the receiver
 * states and the path strings that name transfer events.
 */
package com.samsung.android.gallery.watch.satransfer.receiver

import android.os.Environment

import java.io.File

object ReceiverConst {
    /**
     * Both paths are computed once, on first access to the object, by joining the external storage
     * root with a fixed relative folder.
     */
    val PICTURES_PHONE_MANUAL_DIR =
        Environment.getExternalStorageDirectory().path + File.separator + "Pictures/PhoneManual"
    val PICTURES_PHONE_AUTOSYNC_DIR =
        Environment.getExternalStorageDirectory().path + File.separator + "Pictures/PhoneAutoSync"

    enum class State {
        IDLE,
        PROCESSING,
        RECEIVING
    }

    /**
     * The C_GALLERY_SENDER entries are incoming requests and the W_GALLERY_RESPONSE entries are
     * replies; four replies share the last path segment of a request: transfer_stop,
     * auto_transfer_start, manual_transfer_start and file_name.
     */
    enum class Events(val value: String) {
        C_GALLERY_SENDER_TRANSFER_STOP("/c_gallery/sender/transfer_stop"),
        C_GALLERY_SENDER_AUTO_TRANSFER_START("/c_gallery/sender/auto_transfer_start"),
        W_GALLERY_RESPONSE_AUTO_TRANSFER_START("/w_gallery/response/auto_transfer_start"),
        C_GALLERY_SENDER_MANUAL_TRANSFER_START("/c_gallery/sender/manual_transfer_start"),
        W_GALLERY_RESPONSE_MANUAL_TRANSFER_START("/w_gallery/response/manual_transfer_start"),
        C_GALLERY_SENDER_FILE_NAME("/c_gallery/sender/file_name"),
        W_GALLERY_RESPONSE_FILE_NAME("/w_gallery/response/file_name"),
        W_GALLERY_RESPONSE_TRANSFER_STOP("/w_gallery/response/transfer_stop"),
        C_GALLERY_SENDER_CHANNEL_PATH("/c_gallery/sender/channel_path"),
        C_GALLERY_SENDER_WELCOME_MESSAGE("/c_gallery/sender/welcome_message")
    }
}
