package com.samsung.android.gallery.watch.listview.abstraction

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.samsung.android.gallery.watch.listview.ListViewHolder
import java.lang.ref.WeakReference

/**
 * Runs an adapter's item loads and thumbnail requests on its looper, and binds loaded thumbnails
 * on the main looper. Work for a holder that shows another position by then is dropped.
 */
class ListViewAdapterHandler<T : BaseListViewAdapter<*>>(looper: Looper?, adapter: T) : Handler(looper!!) {
    private val mAdapter = WeakReference(adapter)

    fun sendMessage(what: Int, arg1: Int, arg2: Int, obj: Any?) {
        sendMessage(obtainMessage(what, arg1, arg2, obj))
    }

    fun sendThumbLoadDoneMessage(holder: ThumbnailRequestHolder) {
        sendMessage(obtainMessage(THUMB_LOAD_DONE, holder))
    }

    override fun handleMessage(msg: Message) {
        val adapter = mAdapter.get() ?: return
        when (msg.what) {
            LOAD_ITEM -> {
                val holder = msg.obj as ListViewHolder
                if (BaseListViewAdapter.isViewSame(holder, msg.arg1)) {
                    adapter.getMediaItemSync(msg.arg1)
                    adapter.mFgHandler.sendMessage(BIND_ITEM, msg.arg1, msg.arg2, holder)
                }
            }
            BIND_ITEM -> {
                val holder = msg.obj as ListViewHolder
                if (BaseListViewAdapter.isViewSame(holder, msg.arg1)) {
                    adapter.onBindViewHolder(holder, msg.arg1, msg.arg2)
                }
            }
            REQUEST_THUMBNAIL -> {
                val holder = msg.obj as ListViewHolder
                if (BaseListViewAdapter.isViewSame(holder, msg.arg1)) {
                    adapter.requestThumbnail(holder)
                }
            }
            THUMB_LOAD_DONE -> {
                val request = msg.obj as ThumbnailRequestHolder
                if (request.checkImageUid()) {
                    request.bindResult()
                }
            }
        }
    }

    companion object {
        const val LOAD_ITEM = 0
        private const val BIND_ITEM = 1
        const val REQUEST_THUMBNAIL = 2
        private const val THUMB_LOAD_DONE = 3
    }
}
