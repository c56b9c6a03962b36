/*
 * Two subscriptions, normal and urgent, feed onRequest. onRequest keeps a queue without duplicates
 * under its own lock and posts one decodeNext per request to a HandlerThread at display priority.
 * Each decodeNext takes whatever is at the head of the queue, so decodes run in queue order, not
 * post order. The thread exists only from onCreate to onDestroy; a request arriving outside that
 * span is queued but never run. A broken item or a failed decode is still answered, with a null
 * bitmap.
 */
package com.samsung.android.gallery.watch.publisher

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.Subscriber
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.SubscriberListener
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.graphics.BitmapOptions
import com.samsung.android.gallery.watch.graphics.BitmapUtils
import com.samsung.android.gallery.watch.graphics.ImageDecoder
import java.util.ArrayList

/**
 * Answers the viewer's bitmap requests: the item's image is decoded at display size on a worker
 * thread and published under "data://bitmap/viewer/<hash>", and the request is erased. A request
 * already waiting is not queued twice; urgent ones go first.
 */
class BitmapDataPublisher(bb: Blackboard) : Subscriber(bb) {
    /**
     * Guarded by its own monitor, because requests add to it on subscriber threads while the
     * worker thread takes from it.
     */
    private val mQueue = ArrayDeque<MediaItem>()
    private var mThread: HandlerThread? = null
    private var mHandler: Handler? = null

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(SubscriberInfo(CommandKey.DATA_REQUEST(KEY_PREFIX) + "*",
                SubscriberListener { data, _ -> onRequest(data, false) }).apply { setWorkingCurrent() })
        list.add(SubscriberInfo(CommandKey.DATA_REQUEST_URGENT(KEY_PREFIX) + "*",
                SubscriberListener { data, _ -> onRequest(data, true) }).apply { setWorkingCurrent() })
    }

    override fun onCreate() {
        super.onCreate()
        mThread = HandlerThread("BitmapDataPublisher", Process.THREAD_PRIORITY_DISPLAY).also {
            it.start()
            mHandler = Handler(it.looper)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        synchronized(mQueue) { mQueue.clear() }
        mThread?.quitSafely()
        mThread = null
        mHandler = null
    }

    private fun onRequest(data: Any?, urgent: Boolean) {
        val item = data as? MediaItem ?: return
        synchronized(mQueue) {
            // Items are matched by reference, so two distinct but equal MediaItem objects are both
            // queued.
            val pending = mQueue.indexOfFirst { it === item }
            if (pending >= 0) {
                // A repeated normal request is dropped. A repeated urgent one moves its item to
                // the front.
                if (!urgent) return
                mQueue.removeAt(pending)
            }
            if (urgent) mQueue.addFirst(item) else mQueue.addLast(item)
        }
        // Extra posts are harmless: a decodeNext that finds the queue empty just returns.
        mHandler?.post { decodeNext() }
    }

    private fun decodeNext() {
        // The lock is held only to take the item, so decoding does not block new requests.
        val item = synchronized(mQueue) { mQueue.removeFirstOrNull() } ?: return
        val key = getKey(item)
        val bitmap = if (item.isBroken) null else decode(item)
        Log.d(TAG, "decoded $key ${BitmapUtils.getSimpleLog(bitmap)}")
        // The key is published even with a null bitmap, so whoever asked always gets an answer.
        mBlackboard.publish(key, bitmap)
        // Both request forms are erased, whichever one arrived.
        mBlackboard.erase(CommandKey.DATA_REQUEST(key))
        mBlackboard.erase(CommandKey.DATA_REQUEST_URGENT(key))
    }

    /**
     * Decoded with the largest sample size that keeps the image at least as big as the display.
     */
    private fun decode(item: MediaItem): Bitmap? {
        val path = item.path ?: return null
        val context = AppResources.getContext() ?: return null
        val metrics = context.resources.displayMetrics
        return try {
            // A content stream is opened twice, once for the bounds and once for the pixels,
            // because the first read uses it up.
            if (item.isUriItem) {
                val uri = Uri.parse(path)
                val options = BitmapOptions()
                options.inJustDecodeBounds = true
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
                options.setDecodable()
                options.inSampleSize = BitmapUtils.calculateInSampleSizeLower(options, metrics.widthPixels, metrics.heightPixels)
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            } else {
                val options = BitmapOptions(path)
                options.inSampleSize = BitmapUtils.calculateInSampleSizeLower(options, metrics.widthPixels, metrics.heightPixels)
                ImageDecoder.decodeFile(path, options)
            }
        } catch (e: Exception) {
            Log.e(TAG, "decode failed. e=" + e.message)
            null
        }
    }

    companion object {
        private const val KEY_PREFIX = "data://bitmap/viewer/"

        /**
         * The key rests only on simpleHashCode, so items with the same hash share one key.
         */
        fun getKey(item: MediaItem): String = KEY_PREFIX + item.simpleHashCode
    }
}
