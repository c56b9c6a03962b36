package com.samsung.android.gallery.watch.activity.external

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.key.DataKey
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.SimpleThreadPool
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.support.utils.Utils
import com.samsung.android.gallery.watch.activity.IGalleryWatchActivityView
import com.samsung.android.gallery.watch.activity.ViewNavigatorController
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.data.UriItemLoader
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class QuickViewNavigatorController(blackboard: Blackboard, view: IGalleryWatchActivityView) : ViewNavigatorController(blackboard, view) {

    /**
     * Set on the first load and never cleared, so any later onRequestQuickViewItem call does
     * nothing.
     */
    private var mViewerLaunched: Boolean = false
    private var mMediaData: MediaData? = null

    override fun onDestroy() {
        mMediaData?.let {
            it.close()
            mMediaData = null
        }
    }

    override fun onNavigatorCreated() {
        if (hasUriData()) {
            loadQuickViewUriItem()
        } else {
            Log.e(TAG, "onNavigatorCreated no uri")
            finishActivityOnUiThread()
        }

        // Runs whether or not a URI was found, and only fills the key if nothing is published
        // there yet.
        mBlackboard.publishIfEmpty("lifecycle://on_thumbnail_load_done", ThumbnailLoader.getInstance().getElapsedTime())
    }

    private fun loadQuickViewUriItem() {
        if (!mViewerLaunched) {
            mViewerLaunched = true
            val uri: Uri = mLaunchIntent.uriData
            val startTime = System.currentTimeMillis()
            Log.d(TAG, "loadQuickViewCommon {${Logger.getEncodedString(uri)}}")

            // Counted down in finally, so await returns as soon as the worker ends, whether it
            // succeeded, failed or threw.
            val latch = CountDownLatch(1)
            // A one-element array lets the Runnable hand the loaded item back to this thread once
            // await returns.
            val currentItem = arrayOfNulls<MediaItem>(1)
            val position = intArrayOf(mLaunchIntent.uriItemPosition())
            SimpleThreadPool.execute(object : Runnable {
                override fun run() {
                    try {
                        val list = ArrayList<MediaItem>()
                        if (loadQuickViewItem(list)) {
                            // If the intent's position is past the end of the list (for example
                            // position 3 with two items), this throws and the catch below shows
                            // "Access denied" and finishes.
                            currentItem[0] = list[position[0]]
                            mBlackboard.publish(DataKey.DATA("location://quickView"), list.toTypedArray())
                        } else {
                            Log.e(TAG, "loadQuickViewCommon failed. no uri")
                            if (uri.toString() == "content://media/external/images/media" && mLaunchIntent.type == "image/*") {
                                finishActivityOnUiThread(false)
                            } else {
                                finishActivityOnUiThread()
                            }
                        }
                    } catch (e: Exception) {
                        val activity = mActivityView.getActivity()
                        Log.e(TAG, "loadQuickViewCommon failed {${activity?.referrer}}", e)
                        Utils.showToast(activity, "Access denied")
                        finishActivityOnUiThread(false)
                    } finally {
                        latch.countDown()
                    }
                }
            })
            // wait briefly so the viewer can open with the current item already loaded
            try {
                // On timeout await returns false instead of throwing, so currentItem can still be
                // null below while the worker goes on to publish the list later.
                latch.await(2, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                Log.e(TAG, "loadQuickViewCommon time-out")
            }

            Log.d(TAG, "loadQuickViewCommon ViewerData{${currentItem[0] != null}} +${System.currentTimeMillis() - startTime}")
            if (currentItem[0] != null) {
                // Uses the same location key and position as the list published by the worker, so
                // the viewer opens at that list entry.
                BlackboardUtils.publishViewerData(mBlackboard, "location://quickView", position[0], false, currentItem[0], true)
            }
        }
    }

    override fun onRequestQuickViewItem(item: Any?, extra: Bundle?) {
        loadQuickViewUriItem()
    }

    private fun loadQuickViewItem(list: ArrayList<MediaItem>): Boolean {
        // Returns true whenever the loader succeeds, even if it loaded several items.
        if (UriItemLoader.loadMediaItemFromUris(context, getUriList(), list)) {
            // The intent's MIME type is applied only when exactly one item was loaded.
            val item = if (list.size == 1) list[0] else null
            item?.let {
                val type: String = mLaunchIntent.type
                it.setMimeType(type)
                it.setMediaType(UriItemLoader.getMediaType(type, mLaunchIntent.isActionView))
            }
            if (isFromCamera) {
                setIsCameraControllerVideoType(mLaunchIntent.videoTypeList, list)
            }
            return true
        }
        return false
    }

    /**
     * Indices of videoTypeList match those of list: an entry equal to 1 flags the item at the same
     * index, and null or other values leave it unchanged.
     */
    private fun setIsCameraControllerVideoType(videoTypeList: ArrayList<Int?>, list: ArrayList<MediaItem>) {
        val size = videoTypeList.size
        for (i in 0 until size) {
            if (videoTypeList[i] != null && videoTypeList[i] == 1) {
                list[i].isCameraControllerVideoType = true
            }
        }
    }

    private fun getUriList(): ArrayList<Uri> {
        return mLaunchIntent.uriList
    }

    /**
     * Posted to the UI thread because it is called from the worker; the toast shows unless
     * showMessage is false.
     */
    private fun finishActivityOnUiThread(showMessage: Boolean = true) {
        ThreadUtil.postOnUiThread(object : Runnable {
            override fun run() {
                if (showMessage) {
                    Toast.makeText(context, "Unsupported file", Toast.LENGTH_SHORT).show()
                }
                mBlackboard.publishEvent("command://request_suicide", null)
                // Camera launches only finish, without restarting the gallery.
                if (!isFromCamera) {
                    Utils.restartGalleryActivity(context)
                }
            }
        })
    }

    private val isFromCamera: Boolean get() = mLaunchIntent.isFromCamera

    private fun hasUriData(): Boolean {
        return mLaunchIntent.uriData != null
    }
}
