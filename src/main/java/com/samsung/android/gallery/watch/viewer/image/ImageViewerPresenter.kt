/*
 * Presents one image page in the watch gallery viewer: it shows a small thumbnail first, then asks
 * the Blackboard for a decoded full-quality bitmap and shows it once that bitmap is published. The
 * subscription built in createSubscriberList routes bitmaps published under the bare decoded-image
 * key to onBitmapDecoded. mLoaded records that the page has been filled, so late thumbnail
 * callbacks no longer replace the image. onSlideIn issues the data request first and then either
 * restores the view or loads the photo, while recycling erases the bitmap entry and clears
 * mLoaded.
 */
package com.samsung.android.gallery.watch.viewer.image

import android.graphics.Bitmap
import android.view.HapticFeedbackConstants
import android.view.View

import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.key.CommandKey
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.ArgumentsUtil
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.abstraction.LaunchIntent
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.photoview.PhotoPreView
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailLoadedListener
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerPresenter

@Suppress("UNCHECKED_CAST")
open class ImageViewerPresenter<V : IImageViewerView, M : ImageViewerModel>(bb: Blackboard, view: V) :
    ContentViewerPresenter<V, M>(bb, view) {
    /**
     * Set by loadAndUpdatePhoto and cleared only in onViewRecycled; while true, thumbnail results
     * are ignored and onSlideIn restores view info instead of reloading.
     */
    internal var mLoaded = false

    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        super.createSubscriberList(list)

        var key = getDecodedImageKey()
        // The position argument added by getDecodedImageKey is stripped, so the subscription
        // matches the same bare key that loadAndUpdatePhoto reads and onViewRecycled erases.
        key = ArgumentsUtil.removeArgs(key)

        val info = SubscriberInfo(key, this::onBitmapDecoded)
        // Delivered on the UI thread because onBitmapDecoded calls mView.setImage.
        info.setWorkingOnUI()
        list.add(info)
    }

    fun onLongClick(view: View) {
        // Pages opened through an action-view launch ignore long clicks, with no haptic feedback.
        if (isActionView()) {
            Log.d(TAG, "ignore long click")
            return
        }
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        onLongClick(mModel.viewPosition, mModel.mediaItem)
    }

    override fun onViewRecycled() {
        var key = getDecodedImageKey()
        key = ArgumentsUtil.removeArgs(key)
        // Dropping the decoded bitmap and clearing mLoaded makes the next bind and slide-in load
        // the new item from scratch rather than show a stale image.
        mBlackboard.erase(key)
        mLoaded = false
        super.onViewRecycled()
    }

    override fun onBindView(item: MediaItem?, position: Int) {
        TAG.setTag(position)
        if (item != null) {
            loadThumbnail(item)
        }
        super.onBindView(item, position)
    }

    private fun loadThumbnail(item: MediaItem) {
        ThumbnailLoader.getInstance().getOrLoad(item, ThumbKind.SMALL_KIND, object : UniqueKey {
            override fun getKey(): Int {
                return item.simpleHashCode
            }
        }, ThumbnailLoadedListener { bitmap, key, kind ->
            if (key != null && !mLoaded && key.getKey() == item.simpleHashCode) {
                // Applies only when the loaded key matches this item's hash. mLoaded is checked
                // again on the UI thread because the full image may have been set while the post
                // was queued.
                ThreadUtil.postOnUiThreadIfBG(Runnable {
                    if (bitmap != null && !mLoaded) {
                        mView.setImage(item, bitmap)
                    }
                })
            }
        })
    }

    /**
     * Same lookup as the private overload, but it feeds the transition preview with the bitmap and
     * the item's orientation, and null bitmaps are dropped before posting.
     */
    open fun loadThumbnail(item: MediaItem, transitionView: PhotoPreView) {
        ThumbnailLoader.getInstance().getOrLoad(item, ThumbKind.SMALL_KIND, object : UniqueKey {
            override fun getKey(): Int {
                return item.simpleHashCode
            }
        }, ThumbnailLoadedListener { bitmap, key, kind ->
            if (key != null && !mLoaded && key.getKey() == item.simpleHashCode) {
                if (bitmap == null) {
                    return@ThumbnailLoadedListener
                }
                ThreadUtil.postOnUiThreadIfBG(Runnable {
                    transitionView.setBasicInfo(bitmap, item.mOrientation)
                })
            }
        })
    }

    override fun createModel(): M {
        return ImageViewerModel() as M
    }

    private fun isActionView(): Boolean {
        var intent = mBlackboard.read("launch_intent") as LaunchIntent
        return intent.isActionView
    }

    private fun onLongClick(index: Int, item: MediaItem?) {
        // A negative position means no valid page. Selection is also skipped while the
        // location-moving flag is true.
        if (index < 0) {
            return
        }
        if (mBlackboard.read("data://on_location_moving", false) == true) {
            Log.e(TAG, "skip OnListItemClick. on location moving")
            return
        }
        BlackboardUtils.publishViewerSelectDataUrgent(mBlackboard, mView.getLocationKey(), index, item)
    }

    private fun getDecodedImageKey(): String {
        var item = mModel.mediaItem
        if (item == null) {
            Log.e(TAG, "getDecodedImageKey null item > wrong state")
            // Every caller still gets a usable key when no item is bound.
            return "data://bitmap/viewer/dummy"
        }
        var key = "data://bitmap/viewer/" + item.simpleHashCode
        return ArgumentsUtil.appendArgs(key, "position", mModel.viewPosition.toString())
    }

    override fun onPause() {
        super.onPause()
        mBlackboard.erase(getDecodedImageKey())
    }

    override fun onSlideIn() {
        super.onSlideIn()
        // A request is published before the branch, so a decode is requested whenever neither the
        // key nor the command already holds a value.
        preloadHighQualityBitmap()
        if (mLoaded) {
            mView.restoreViewInfo()
        } else {
            loadAndUpdatePhoto()
        }
    }

    fun loadAndUpdatePhoto() {
        Log.d(TAG, "loadAndUpdatePhoto $mLoaded")
        if (mLoaded) {
            Log.d(TAG, "loadAndUpdatePhoto already loaded")
            return
        }

        var key = getDecodedImageKey()
        var decodedImage =
            mBlackboard.read(ArgumentsUtil.removeArgs(key)) as Bitmap?
        Log.d(TAG, "decodedImage: $decodedImage")

        // A cached bitmap is shown at once. Otherwise the original is requested, and the model's
        // original image, else its preview, is shown meanwhile.
        if (decodedImage != null) {
            onBitmapDecoded(decodedImage, null)
        } else {
            requestOriginalBitmap()
            val item = mModel.mediaItem
            if (item != null) {
                val image = mModel.originalImage
                if (image != null) {
                    mView.setImage(item, image)
                } else {
                    val previewImage = mModel.previewImage
                    if (previewImage != null) {
                        mView.setImage(item, previewImage)
                    }
                }
            }
        }
        // Set even when nothing was shown. The requested bitmap still arrives through the
        // subscription, which does not check mLoaded.
        mLoaded = true
    }

    open fun preloadHighQualityBitmap() {
        val item = mModel.mediaItem
        if (item == null || item.isBroken) {
            Log.w(TAG, "preloadHighQualityBitmap skip { ${item == null} }")
            return
        }
        val key = getDecodedImageKey()
        // This requests only when the decoded key holds nothing, and publishIfEmpty avoids
        // stacking a second request on a pending command.
        if (mBlackboard.isEmpty(key) && mBlackboard.publishIfEmpty(
                CommandKey.DATA_REQUEST(key),
                item
            )
        ) {
            Log.d(TAG, "preloadHighQualityBitmap request ${item.simpleHashCode}")
        }
    }

    private fun requestOriginalBitmap() {
        var item = mModel.mediaItem
        if (item != null) {
            var command = CommandKey.DATA_REQUEST(getDecodedImageKey())
            // publishIfEmpty returns false when the same command is already pending, so repeated
            // calls issue a single request.
            if (mBlackboard.publishIfEmpty(command, item)) {
                Log.p(TAG, "requestOriginalBitmap : $command")
            } else {
                Log.d(TAG, "requestOriginalBitmap : already requested $command")
            }
        }
    }

    private fun onBitmapDecoded(data: Any?, args: Any?) {
        var bitmap = data as Bitmap?
        var item = mModel.mediaItem
        Log.d(TAG, "onBitmapDecoded $bitmap")
        // A null result for a broken item is replaced by the error placeholder. A null result for
        // any other item is only logged.
        if (bitmap == null && item != null && item.isBroken) {
            bitmap = getBrokenBitmap()
        }
        if (bitmap != null && item != null) {
            mView.setImage(item, bitmap)
        } else {
            Log.d(TAG, "item null")
        }
    }

    protected fun getBrokenBitmap(): Bitmap? {
        // Gray-tinted decode-error drawable built by the thumbnail loader.
        return ThumbnailLoader.getInstance().getReplacedThumbnail(
            AppResources.getContext(),
            R.drawable.gallery_ic_thumb_decode_error,
            R.color.gray
        )
    }
}
