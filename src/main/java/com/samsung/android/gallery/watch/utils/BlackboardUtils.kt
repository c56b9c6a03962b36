/*
 * Publishes and reads entries on a Blackboard, a store keyed by URI-like strings, to drive
 * navigation to the viewer and to request data loads. Opening the viewer follows one path: the
 * media item is published under a key derived from its hash, a private builder turns the list URI,
 * position and that key into a viewer URL, the URL goes out as a MoveURL event, and for images a
 * bitmap load is requested. The two data-request helpers differ in whether an existing cursor is
 * erased first or blocks the request.
 */
package com.samsung.android.gallery.watch.utils

import android.app.Activity
import android.content.Context

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.UriBuilder
import com.samsung.android.gallery.watch.data.MediaItem

object BlackboardUtils {
    fun readLocationKeyCurrent(bb: Blackboard): String? {
        return bb.read<String>("location://variable/currentv1")
    }

    fun readAppContext(bb: Blackboard): Context? {
        return bb.read<Context>("data://app_context")
    }

    fun readActivity(bb: Blackboard): Activity? {
        return bb.read<Activity>("data://activity")
    }

    /**
     * Sends the enable flag as an argument of a command URI, with no payload, so listeners switch
     * collection of external data-change events on or off.
     */
    fun collectExternalDataChangedEvent(bb: Blackboard, isCollect: Boolean) {
        val builder = UriBuilder("command://CollectExternalDataChangeEvent")
        builder.appendArg("enable", isCollect)
        bb.publishEvent(builder.build(), null)
    }

    // viewer
    fun publishViewerDataUrgent(bb: Blackboard, listUri: String?, position: Int, item: MediaItem?) {
        // Urgent path for plain viewing: the open is never marked as coming from an expand, and
        // the bitmap is asked for with the urgent request key.
        publishViewerData(bb, listUri, position, false, item, true)
    }

    fun publishViewerSelectDataUrgent(bb: Blackboard, listUri: String?, position: Int, item: MediaItem?) {
        // Same flow as the plain viewer, but routed to the selection viewer URL, with an urgent
        // bitmap request.
        publishViewerSelectData(bb, listUri, position, item, true)
    }

    fun publishViewerData(bb: Blackboard, listUri: String?, position: Int, fromExpand: Boolean,
                                 item: MediaItem?, isUrgent: Boolean) {
        // The item is published before the URL is built because the URL carries its key; a null
        // item gives a null key and so a null media_item argument.
        val mediaKey = publishMediaItem(bb, item)
        val builder = ViewerUriBuilder()
        builder.setListUri(listUri)
        builder.setItemKey(mediaKey)
        builder.setPosition(position)
        builder.setFromExpand(fromExpand)
        moveToViewer(bb, builder.build())
        requestViewerBitmap(bb, item, isUrgent)
    }

    private fun publishViewerSelectData(bb: Blackboard, listUri: String?, position: Int, item: MediaItem?,
                                         isUrgent: Boolean) {
        val mediaKey = publishMediaItem(bb, item)
        val builder = ViewerSelectUriBuilder()
        builder.setListUri(listUri)
        builder.setItemKey(mediaKey)
        builder.setPosition(position)
        builder.setIsForSelectionMode(true)
        moveToViewer(bb, builder.build())
        requestViewerBitmap(bb, item, isUrgent)
    }

    private fun requestViewerBitmap(bb: Blackboard, item: MediaItem?, isUrgent: Boolean) {
        // Only images get a viewer bitmap request; null items and other media return at once.
        if (item == null || !item.isImage) {
            return
        }
        val uri = "data://bitmap/viewer/${item.simpleHashCode}"
        // A bitmap already on the board needs no new request.
        if (!bb.isEmpty(uri)) {
            return
        }

        val key = if (isUrgent) CommandKey.DATA_REQUEST_URGENT(uri) else CommandKey.DATA_REQUEST(uri)
        // publishIfEmpty keeps repeated calls from stacking a second request under the same key;
        // the item travels as the payload.
        bb.publishIfEmpty(key, item)
    }

    private fun moveToViewer(bb: Blackboard, uri: String?) {
        // Navigation is sent as an event carrying the built URL rather than stored as a value.
        bb.publishEvent("command://MoveURL", uri)
    }

    fun publishMediaItem(bb: Blackboard, item: MediaItem?): String? {
        if (item != null) {
            val key = "data://mediaItem/${item.simpleHashCode}"
            bb.publish(key, item)
            return key
        }
        return null
    }

    fun publishDataRequestForce(blackboard: Blackboard, uri: String?): Boolean {
        // Acts only when no request for this exact uri is pending; returns true only when it
        // issued one, so a null uri or a pending request gives false.
        if (uri != null && blackboard.isEmpty(CommandKey.DATA_REQUEST(uri))) {
            // Unlike publishDataRequest, an existing cursor does not stop the request here; it is
            // erased first.
            blackboard.erase(DataKey.DATA_CURSOR(uri))
            blackboard.publish(CommandKey.DATA_REQUEST(uri), null)
            return true
        }
        return false
    }

    fun publishDataRequest(blackboard: Blackboard, uri: String?) {
        if (uri != null) {
            // The cursor is looked up under the uri with its arguments stripped, while the request
            // is filed under the full uri, so any argument variant of a list that already has a
            // cursor requests nothing.
            val removedUri = ArgumentsUtil.removeArgs(uri)
            val bbKey = CommandKey.DATA_REQUEST(uri)
            if (blackboard.isEmpty(DataKey.DATA_CURSOR(removedUri))) {
                blackboard.publishIfEmpty(bbKey, null)
            }
        }
    }

    /**
     * Collects viewer parameters through chained setters; build must come last and needs a
     * non-null list URI, since the !! throws NullPointerException otherwise.
     */
    private class ViewerUriBuilder {
        private var mListUri: String? = null
        private var mItemKey: String? = null
        private var mPosition = 0
        private var mIsFromExpand = false
        fun setListUri(listUri: String?): ViewerUriBuilder {
            mListUri = listUri
            return this
        }

        fun setPosition(position: Int): ViewerUriBuilder {
            mPosition = position
            return this
        }

        fun setItemKey(itemKey: String?): ViewerUriBuilder {
            mItemKey = itemKey
            return this
        }

        fun setFromExpand(fromExpand: Boolean): ViewerUriBuilder {
            mIsFromExpand = fromExpand
            return this
        }

        fun build(): String {
            // Arguments are appended in a fixed order: position, then media_item, then from_expand
            // as the text true or false.
            val url = ArgumentsUtil.appendUriKey(mListUri!!, "/viewer", true)
            val urlWithPos = ArgumentsUtil.appendArgs(url, "position", mPosition.toString())
            val urlWithKey = ArgumentsUtil.appendArgs(urlWithPos, "media_item", mItemKey)
            return ArgumentsUtil.appendArgs(urlWithKey, "from_expand", mIsFromExpand.toString())
        }
    }

    /**
     * Same shape as ViewerUriBuilder with /viewer_select in place of /viewer; the list URI must be
     * set to a non-null value before build.
     */
    private class ViewerSelectUriBuilder {
        private var mListUri: String? = null
        private var mItemKey: String? = null
        private var mPosition = 0
        private var mIsFromExpand = false
        fun setListUri(listUri: String?): ViewerSelectUriBuilder {
            mListUri = listUri
            return this
        }

        fun setPosition(position: Int): ViewerSelectUriBuilder {
            mPosition = position
            return this
        }

        fun setItemKey(itemKey: String?): ViewerSelectUriBuilder {
            mItemKey = itemKey
            return this
        }

        fun setIsForSelectionMode(enable: Boolean): ViewerSelectUriBuilder {
            return this
        }

        fun build(): String {
            val url = ArgumentsUtil.appendUriKey(mListUri!!, "/viewer_select", true)
            val urlWithPos = ArgumentsUtil.appendArgs(url, "position", mPosition.toString())
            val urlWithKey = ArgumentsUtil.appendArgs(urlWithPos, "media_item", mItemKey)
            return ArgumentsUtil.appendArgs(urlWithKey, "from_expand", mIsFromExpand.toString())
        }
    }
}
