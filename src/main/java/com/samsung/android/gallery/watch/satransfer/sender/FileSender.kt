/*
 * Sends one file to each reachable node that advertises the gallery capability, over one channel
 * per node. startSendingFile runs the capability query on an IO coroutine and then opens a channel
 * to each node id it finds. Each successful open registers this object as the channel callback and
 * sends the file. mOpenChannels counts the channels that are still open, so the callback is
 * registered once and removed only when the last one closes. Every close seen by the callback also
 * reports completion to the session.
 */
package com.samsung.android.gallery.watch.satransfer.sender

import android.content.Context
import android.net.Uri

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.ChannelClient
import com.google.android.gms.wearable.Wearable
import com.samsung.android.gallery.support.utils.Log

import java.io.File
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FileSender(
    session: IFileSenderSession, private val mIndex: Int,
    private val mPath: String
) : ChannelClient.ChannelCallback() {
    private val TAG = "FileSender"
    private val mSession: IFileSenderSession = session
    private val mContext: Context = session.getContext()
    private var mChannelClient: ChannelClient? = Wearable.getChannelClient(mContext)
    /**
     * Counts channels opened by this sender and not yet closed; it goes up in
     * registerChannelCallback and down in unregisterChannelCallback.
     */
    private var mOpenChannels = 0

    fun startSendingFile() {
        Log.i(TAG, "startSendingFile mIndex = $mIndex")
        GlobalScope.launch(Dispatchers.IO) {
            // Blocks this IO thread until the query returns; if the list is empty, no channel is
            // opened and the session is never notified.
            val nodeIds = capabilityNodes
            for (node in nodeIds) {
                openChannel(node)
            }
        }
    }

    // blocks until the reachable nodes with the gallery capability are known
    private val capabilityNodes: ArrayList<String>
        get() {
            val results = ArrayList<String>()
            val capabilityInfo = try {
                Tasks.await(
                    Wearable.getCapabilityClient(mContext)
                        .getCapability("/c_gallery/capability", CapabilityClient.FILTER_REACHABLE)
                )
            } catch (e: ExecutionException) {
                // A failed query, for example with no connection, gives no nodes.
                return results
            } catch (e: InterruptedException) {
                return results
            }
            for (node in capabilityInfo.nodes) {
                results.add(node.id)
            }
            return results
        }

    private fun openChannel(node: String) {
        Log.i(TAG, "openChannel node = $node")
        // For example, index 3 and a 2048-byte file give /w_gallery/sender/channel_path/3/2048;
        // File.length() returns 0 for a missing file.
        val channelPath =
            (SenderConst.Events.W_GALLERY_SENDER_CHANNEL_PATH.value + "/" + mIndex
                    + "/" + File(mPath).length())
        // Only success is handled, so a failed open registers no callback and sends nothing.
        mChannelClient!!.openChannel(node, channelPath)
            .addOnSuccessListener { channel: ChannelClient.Channel ->
                openChannelSuccess(
                    channel
                )
            }
    }

    private fun openChannelSuccess(channel: ChannelClient.Channel) {
        // The callback is registered before the send starts, so the close of this channel is
        // counted.
        registerChannelCallback()
        sendFile(channel)
    }

    private fun sendFile(channel: ChannelClient.Channel) {
        val fileUri = Uri.fromFile(File(mPath))
        Log.i(TAG, "sendFile fileUri $fileUri")
        mChannelClient!!.sendFile(channel, fileUri)
    }

    private fun registerChannelCallback() {
        // Registered once while any channel is open, so the close of every node's channel is seen.
        if (mOpenChannels++ == 0) mChannelClient!!.registerChannelCallback(this)
    }

    private fun unregisterChannelCallback() {
        // Unregistered only when the last open channel closes.
        if (--mOpenChannels == 0) {
            mChannelClient!!.unregisterChannelCallback(this)
        }
    }

    override fun onChannelClosed(channel: ChannelClient.Channel, closeReason: Int, errorCode: Int) {
        super.onChannelClosed(channel, closeReason, errorCode)
        Log.i(TAG, "onChannelClosed channel.path = " + channel.path)
        // Runs once for each closed channel, so with two nodes the session gets two completion
        // calls for the same file.
        unregisterChannelCallback()
        mSession.onTransferCompleted()
    }

    fun cancelSending() {
        Log.i(TAG, "cancelSending")
    }

}
