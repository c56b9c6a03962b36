/*
 * Loads a medium thumbnail for the media item stored on the blackboard, shows it in the crop view,
 * and on "done" crops and saves it on a thread pool before returning the result to the calling
 * activity. onAttach must run first, because it sets mMediaItem, which every later step
 * dereferences. mBitmap and mViewCreated together decide whether the bitmap is pushed to the view
 * by onBitmapLoaded or later by onViewCreated. The save job builds a result intent through a
 * CropResult. mMainHandler then turns that intent into RESULT_OK, or a null intent into
 * RESULT_CANCELED with an error toast.
 */
package com.samsung.android.gallery.watch.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.Toast
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.threadpool.Future
import com.samsung.android.gallery.support.threadpool.FutureListener
import com.samsung.android.gallery.support.threadpool.ThreadPool
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.base.MvpBasePresenter
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey

class CropImagePresenter constructor(blackboard: Blackboard, view: ICropImageView) :
        MvpBasePresenter<ICropImageView>(blackboard, view) {
    /**
     * Set once the view exists; onBitmapLoaded's posted runnable reads it to decide whether it can
     * push the bitmap now.
     */
    private var mViewCreated: Boolean = false
    private var mMediaItem: MediaItem? = null
    private var mBitmap: Bitmap? = null

    // what 0: crop saved, obj holds the result intent; what 1: saving failed
    private val mMainHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // The message may arrive after the activity is gone, because saving runs on the thread
            // pool; in that case it is dropped with only a log line.
            val activity = activity
            if (activity == null) {
                Log.e(this@CropImagePresenter.TAG, "fail handle msg : " + msg.what)
                return
            }
            when (msg.what) {
                0 -> {
                    val data = msg.obj as Intent
                    // Adds the source item's content uri to the intent produced by the save job,
                    // so the caller receives both.
                    data.putExtra("src_uri", mMediaItem!!.contentUri)
                    activity.setResult(Activity.RESULT_OK, data)
                    mView.finishCropViewer()
                }
                1 -> {
                    activity.setResult(Activity.RESULT_CANCELED)
                    Toast.makeText(context, context!!.getString(R.string.save_error), Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }
    }

    fun onAttach() {
        // If the blackboard holds no item, the !! on the next line throws a NullPointerException.
        // onBitmapLoaded compares the key's value with the item's hash code to reject a thumbnail
        // delivered for another item.
        mMediaItem = mBlackboard.read("data://crop_media_item", null) as MediaItem?
        ThumbnailLoader.getInstance().loadThumbnail(mMediaItem!!, ThumbKind.MEDIUM_KIND, UniqueKey(mMediaItem::hashCode)) { bitmap: Bitmap?, uniqueKey: UniqueKey?, thumbKind: ThumbKind? -> onBitmapLoaded(bitmap, uniqueKey, thumbKind) }
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        // Covers the case where the thumbnail arrived before the view was created; otherwise the
        // runnable posted by onBitmapLoaded applies it.
        if (mBitmap != null) {
            mView.setBitmap(mMediaItem!!, mBitmap)
        }
        mViewCreated = true
    }

    private fun onBitmapLoaded(bitmap: Bitmap?, uniqueKey: UniqueKey?, thumbKind: ThumbKind?) {
        // A missing bitmap, a missing item or a key mismatch closes the screen through
        // request_suicide. In the log tag, a lowercase letter means null: "bM" means no bitmap but
        // an item is present.
        if (bitmap == null || mMediaItem == null || mMediaItem.hashCode() != uniqueKey?.getKey()) {
            Log.d(TAG, (if (bitmap == null) 'b' else 'B').toString() + (if (mMediaItem == null) 'm' else 'M') + ". finish activity")
            mBlackboard.publishEvent("command://request_suicide", null)
            return
        }
        mBitmap = bitmap
        // Checked on the UI thread, where onViewCreated sets the flag, so neither side misses the
        // other.
        ThreadUtil.postOnUiThread(Runnable {
            if (mViewCreated) {
                mView.setBitmap(mMediaItem!!, mBitmap)
            }
        })
    }

    fun onDoneButtonClicked() {
        saveCropImageFile()
    }

    private fun saveCropImageFile() {
        // Pressing done before the thumbnail has loaded only logs. A null crop rectangle also does
        // nothing.
        if (mBitmap == null) {
            Log.e(TAG, "fail to save crop. bitmap is null")
            return
        }
        val cropRect = mView.getCropWindowRect()
        if (cropRect != null) {
            ThreadPool.getInstance().submit(SaveOutput(cropRect), object : FutureListener<Intent?> {
                override fun onFutureDone(future: Future<Intent?>) {
                    // A cancelled job closes the viewer without setting any activity result.
                    if (future.isCancelled) {
                        mView.finishCropViewer()
                        return
                    }
                    val data = future.get()
                    // A null intent from SaveOutput, for example when no CropResult could be
                    // built, becomes message 1, the save-error path.
                    if (data != null) {
                        mMainHandler.sendMessage(mMainHandler.obtainMessage(0, data))
                    } else {
                        mMainHandler.sendEmptyMessage(1)
                    }
                }
            })
        }
    }

    private inner class SaveOutput(private val mCropRect: RectF) : ThreadPool.Job<Intent?> {
        private val TAG: String = "CropImagePresenter"

        override fun run(jc: ThreadPool.JobContext): Intent? {
            // Returns before doing any work if the job was cancelled while it was queued.
            if (jc.isCancelled()) {
                return null
            }
            Log.i(TAG, "saveCropImageFile CropRect{" + mCropRect.left + "," + mCropRect.top + "," + mCropRect.right + "," + mCropRect.bottom + "}")
            val data = Intent()
            // Evaluated on each run, so it is null unless the launching intent carries an "output"
            // Uri.
            val result: CropResult? = croppedResult
            if (result != null) {
                // Orientation falls back to 0 when there is no item.
                val orientation = if (mMediaItem == null) 0 else mMediaItem!!.orientation
                // Reads mBitmap into a local once, so the null check and the later use see the
                // same reference.
                val bitmap = mBitmap
                if (bitmap != null) {
                    result.setCurrentImageInfo(bitmap, orientation)
                    return result.setResultIntent(jc, data, mCropRect)
                }
            }
            return null
        }
    }

    /**
     * Builds a new ReturnFileCropResult on every access. This requires the launching intent to
     * have extras with a parcelable "output" Uri and a loaded media item.
     */
    private val croppedResult: CropResult?
        private get() {
            var result: CropResult? = null
            val intent = getIntent()
            if (intent != null) {
                val extra: Bundle? = intent.extras
                if (extra != null && extra.getParcelable<Uri>("output") != null && mMediaItem != null) {
                    result = ReturnFileCropResult(applicationContext, intent, mMediaItem!!)
                }
            }
            return result
        }

    /**
     * The presenter subscribes to no blackboard events.
     */
    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {}
}
