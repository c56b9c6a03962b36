/*
 * Receives one file over a Wearable channel into a temp folder and then moves it into a
 * destination folder. startReceiverOperations registers this object as a channel callback, reads
 * the file name and index from the DataMap and sends the index out through ReceiverMessage. When a
 * channel opens whose path ends in that index, the file is streamed into mTempPath on an IO
 * coroutine. When its input closes, the file is renamed into mBasePath, size-checked,
 * media-scanned and reported to the session, and the channel is closed. The closed-channel
 * callback then unregisters this receiver. AutoFileReceiver sets mBasePath and TAG in its init
 * block, so both are set before any channel event arrives.
 */
package com.samsung.android.gallery.watch.satransfer.receiver

import android.content.Context
import android.net.Uri
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Wearable
import com.samsung.android.gallery.support.utils.FileUtils
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.MediaScanner
import com.samsung.android.gallery.support.utils.SecureFile
import com.samsung.android.gallery.watch.satransfer.utils.ReceiverMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Base file receiver.
 */
open class FileReceiver : ChannelClient.ChannelCallback {
    /**
     * Mutable and public so a subclass init block can replace it, as AutoFileReceiver does.
     */
    var TAG: String = "FileReceiver"
    private val mSession: IFileReceiverSession
    private val mContext: Context
    private var mFileName: String? = null
    private var mChannelClient: ChannelClient? = null
    /**
     * Read from the DataMap key "index" and 0 until initFileDetails runs. It is both the value
     * sent out at start and the suffix that picks which channel this receiver accepts.
     */
    private var mFileIndex: Int = 0
    /**
     * Destination folder assigned by the subclass. receiveFile, move and requestScan each join it
     * with mFileName.
     */
    var mBasePath: String? = null
    /**
     * Staging folder: the channel writes the file here, and move renames it out to mBasePath.
     */
    private val mTempPath: String?
    private val mDataMap: DataMap

    constructor(session: IFileReceiverSession, dataMap: DataMap, tempPath: String?) {
        mDataMap = dataMap
        mSession = session
        mContext = session.getContext()
        mTempPath = tempPath
    }

    /** Start receiver operations */
    fun startReceiverOperations() {
        // The callback is registered before the index goes out, so onChannelOpened is already
        // listening. initFileDetails must run before responseIndexToSender because the index it
        // sends stays 0 until then.
        registerChannelCallback()
        initFileDetails()
        responseIndexToSender(mContext)
    }

    private fun registerChannelCallback() {
        mChannelClient = Wearable.getChannelClient(mContext)
        mChannelClient?.registerChannelCallback(this)
    }

    private fun unregisterChannelCallback() {
        // Nulling the client turns any later closeChannel into a no-op.
        mChannelClient?.unregisterChannelCallback(this)
        mChannelClient = null
    }

    private fun initFileDetails() {
        // A missing name leaves mFileName null, and isValidFileName then rejects it in both
        // receiveFile and move.
        mFileName = mDataMap.getString("filename")
        mFileIndex = mDataMap.getInt("index")

        Log.i(TAG, "initFileDetails mFileName = $mFileName")
        Log.i(TAG, "initFileDetails mFileIndex = $mFileIndex")
    }

    private fun responseIndexToSender(context: Context) {
        ReceiverMessage.sendMessageSAGalleryImageTitle(mFileIndex, context)
    }

    override fun onChannelOpened(channel: ChannelClient.Channel) {
        Log.i(TAG, "onChannelOpened")
        super.onChannelOpened(channel)

        // A registered callback sees every channel, so only one path is accepted: with mFileIndex
        // 3 the path must be the channel prefix followed by "/3". Channels for other indexes are
        // ignored here.
        if (channel.path == (ReceiverConst.Events.C_GALLERY_SENDER_CHANNEL_PATH.value + "/" + mFileIndex)) {
            // Receiving is started off the callback thread, on the IO dispatcher.
            GlobalScope.launch(Dispatchers.IO) {
                receiveFile(channel)
            }
        }
    }

    override fun onChannelClosed(channel: ChannelClient.Channel, closeReason: Int, appCloseReason: Int) {
        super.onChannelClosed(channel, closeReason, appCloseReason)
        Log.i(TAG, "onChannelClosed")
        // After this the receiver gets no further channel events.
        unregisterChannelCallback()
    }

    /**
     * Runs once the incoming stream has ended. The order matters: the file is moved before it is
     * scanned at its final path, and only after that is the auto copy cleaned up and the count
     * raised.
     */
    override fun onInputClosed(channel: ChannelClient.Channel, closeReason: Int, appCloseReason: Int) {
        super.onInputClosed(channel, closeReason, appCloseReason)
        Log.i(TAG, "onInputClosed")
        if (move()) {
            Log.i(TAG, "onInputClosed move completed")
            requestScan()
            // For a manual receive, a same-named copy recorded in the auto folder is removed once
            // the file is in place, so the file ends up only in the manual folder.
            if (mBasePath == ReceiverConst.PICTURES_PHONE_MANUAL_DIR) {
                mSession.checkIfNeedToDeleteFromAuto(mFileName)
            }
            // Only a successful move is counted, so failed files never reach the session's totals
            // or the auto-folder limit.
            mSession.increaseCount()
        }
        // The state returns to PROCESSING and the channel is closed whether or not the move
        // succeeded.
        mSession.setState(ReceiverConst.State.PROCESSING)
        closeChannel(channel)
    }

    /**
     * Returns true only when the name is valid, the temp file exists, the rename succeeds and the
     * sizes match and are non-zero. An existing target is not deleted first; replacing it is left
     * to renameTo.
     */
    private fun move(): Boolean {
        if (!isValidFileName(mFileName)) {
            Log.e(TAG, "move invalid file name")
            return false
        }
        val filePath = mTempPath + File.separator + mFileName
        val targetPath = mBasePath + File.separator + mFileName
        val file = SecureFile(filePath)
        val targetFile = SecureFile(targetPath)
        if (!file.exists()) {
            Log.i(TAG, "move source file not exist")
            return false
        } else if (targetFile.exists()) {
            Log.i(TAG, "move target file already exist, going to override")
        }

        // The destination folder is created first because renameTo does not create missing parent
        // folders.
        FileUtils.createDirectory(FileUtils.getDirectoryFromPath(targetPath, false))
        // The size is read before the rename because afterwards the source path no longer exists.
        val sourceSize = file.length()
        val moveResult = file.renameTo(targetFile)
        Log.i(TAG, "move result = $moveResult")
        val targetSize = targetFile.length()
        // The source path string is the extension receiver here and is used only in the failure
        // log.
        return moveResult && file.path.checkValidFileSize(sourceSize, targetFile.path, targetSize)
    }

    /**
     * For example, with a source of 1000 bytes, a 0-byte target fails and is deleted, while a
     * 999-byte target fails but is left in place.
     */
    private fun String.checkValidFileSize(sourceSize: Long, targetFilePath: String, targetSize: Long): Boolean {
        if (sourceSize != targetSize || targetSize == 0L) {
            Log.e(TAG, "file size check failed")
            val message = "[file size check failed]" +
                    "[s : ${Logger.getEncodedString(this)} : $sourceSize]" +
                    "[d : ${Logger.getEncodedString(targetFilePath)} : $targetSize]"
            val targetFile = SecureFile(targetFilePath)
            // Only an empty target is removed; the log gets a note only if that delete succeeded.
            val deleteLog = if (targetFile.exists() && targetFile.length() == 0L && targetFile.delete()) {
                " dst file is deleted because size is 0"
            } else ""
            Log.e(TAG, "checkValidFileSize fail = " + message + deleteLog)
            return false
        }
        return true
    }

    private fun closeChannel(channel: ChannelClient.Channel) {
        mChannelClient?.close(channel)
    }

    private fun receiveFile(channel: ChannelClient.Channel) {
        Log.i(TAG, "receiveFile mTempPath = $mTempPath")
        // The name is checked before it is joined into the URI, so the file lands directly inside
        // mTempPath.
        if (!isValidFileName(mFileName)) {
            Log.e(TAG, "receiveFile invalid file name")
            return
        }
        // The check covers the destination folder, not the temp folder, and creates it if absent.
        // If that fails, nothing is received.
        if (isValidFolder(mBasePath)) {
            val uri = Uri.fromFile(File(mTempPath + File.separator + mFileName))
            // With append false the write starts from the beginning of the file; the end of the
            // transfer is reported later through onInputClosed.
            mChannelClient?.receiveFile(channel, uri, false)
            mSession.setState(ReceiverConst.State.RECEIVING)
        } else {
            Log.e(TAG, "there is no target dir : mkdir error $mBasePath")
        }
    }

    private fun isValidFileName(name: String?): Boolean {
        // Rejects null, empty, "." and "..", as well as any name holding a slash or backslash. For
        // example, "img.jpg" passes and "a/b.jpg" fails.
        if (name.isNullOrEmpty() || name == "." || name == "..") {
            return false
        }
        return !name.contains('/') && !name.contains('\\') && !name.contains(File.separatorChar)
    }

    private fun isValidFolder(path: String?): Boolean {
        val dir = File(path)
        if (dir.exists() && dir.isDirectory) {
            return true
        } else {
            // Tries to create the folder and reports whether it is a directory afterwards. A
            // regular file at that path gives false.
            dir.mkdirs()
            return dir.exists() && dir.isDirectory
        }
    }

    private fun requestScan() {
        // Scans the final path in mBasePath, which is why it runs only after move succeeded.
        MediaScanner.scanFile(mBasePath + File.separator + mFileName, null)
    }
}
