/*
 * Binds a media item to a viewer page that holds a PhotoView, a thumbnail copy used for the shared
 * enter transition and a video play icon. During the enter transition the copy is visible and the
 * PhotoView hidden. setImage and readyTransition each set one ready flag, and the views swap back
 * only after both are set. A long press publishes the item and the PhotoView on the fragment's
 * blackboard, so prepareSharedTransition can pop the item and give the copy a matching transition
 * name. Binding installs gesture listeners, and recycling clears them.
 */
package com.samsung.android.gallery.watch.viewer.image

import android.graphics.Bitmap
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView

import com.samsung.android.gallery.support.utils.AnalyticsLogger
import com.samsung.android.gallery.support.utils.StringCompat
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.photoview.OnViewerExitGestureListener
import com.samsung.android.gallery.watch.photoview.PhotoPreView
import com.samsung.android.gallery.watch.photoview.PhotoView
import com.samsung.android.gallery.watch.utils.ViewUtils
import com.samsung.android.gallery.watch.viewer.abstraction.ContentViewerHolder
import com.samsung.android.gallery.watch.viewer.container.IViewerView

open class ImageViewerHolder<V : IImageViewerView, P : ImageViewerPresenter<V, M>, M : ImageViewerModel>(
    private val view: View,
    private val mFragmentView: IViewerView
) : ContentViewerHolder<V, P, M>(view), IImageViewerView {
    override val TAG: StringCompat = StringCompat("ImageViewerHolder")

    /**
     * Public so subclasses can draw into it, as GifViewHolder2 does with animation frames.
     */
    val mPhotoView: PhotoView = view.findViewById(R.id.image_view)!!
    private val mImageViewForTransition: PhotoPreView
    private val mImageViewerVideoPlayIcon: ImageView
    private var mItem: MediaItem? = null
    /**
     * Both flags must be true before changeVisibility swaps the views; they are set in either
     * order.
     */
    private var readyFromBitmap = false
    private var readyFromTransition = false

    /**
     * The content description is set only when accessibility focus arrives, from the currently
     * bound item's title.
     */
    private val mAccessibilityDelegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
        public override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onPopulateAccessibilityEvent(host, event)
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                setContentDescription()
            }
        }
    }

    init {
        mImageViewForTransition = view.findViewById(R.id.image_view_for_transition)!!
        mImageViewerVideoPlayIcon = view.findViewById(R.id.viewer_video_play_icon)!!
        if (mPhotoView != null) {
            mPhotoView.accessibilityDelegate = mAccessibilityDelegate
        }
    }

    /**
     * The item is published under the key that prepareSharedTransition pops. The PhotoView's
     * transition name uses the same mediaId string that the transition copy receives there.
     */
    private fun onLongPress() {
        AnalyticsLogger.postLog("WGAL002", "GDT0003")
        mFragmentView.getBlackboard().publish("data://MEDIA_ITEM_BY_POSITION", mItem)
        mPhotoView.transitionName = mItem?.mediaId.toString()
        saveSharedTransitionData()
        mPresenter!!.onLongClick(view)
    }

    /**
     * Listeners are installed on every bind because onViewRecycled removes the long-press
     * listener.
     */
    override fun onBindView(item: MediaItem?, position: Int) {
        super.onBindView(item, position)
        mItem = item
        mPhotoView.setLogTag(position)
        mPhotoView.setMotionControl(mPhotoView.createDefaultMotionControl(mPhotoView.parent), object : OnViewerExitGestureListener {
            // Both gesture flags are ignored; every exit gesture publishes the same finish
            // command.
            override fun onExitGesture(multiPointer: Boolean, exitSwipe: Boolean) {
                // A pinch-in at fit scale leaves the viewer.
                mFragmentView.getBlackboard().publish("command://MoveCMD", "command://MoveCMD/FinishFragment")
            }
        })
        mPhotoView.setOnLongPressListener {
            onLongPress()
        }
        // The play icon is shown only for camera-controller video items and hidden otherwise, so a
        // reused holder never keeps the previous state.
        if (item?.isCameraControllerVideoType!!) {
            mImageViewerVideoPlayIcon.visibility = View.VISIBLE
        } else {
            mImageViewerVideoPlayIcon.visibility = View.GONE
        }
        ViewUtils.setViewShape(mPhotoView, 0, 0f)
        ViewUtils.setViewShape(mImageViewForTransition, 0, 0f)
    }

    override fun onViewRecycled() {
        super.onViewRecycled()
        // The bitmap, listener and ready flags are dropped so a recycled holder never shows or acts
        // on the previous item.
        readyFromBitmap = false
        readyFromTransition = false
        mPhotoView.clearBitmap()
        mPhotoView.setOnLongPressListener(null)
        mPhotoView.setLogTag(null)
    }

    /**
     * Builds a plain ImageViewerPresenter through unchecked casts to P and V. Subclasses with a
     * specialised presenter override this, as GifViewHolder2 does.
     */
    public override fun createPresenter(): P {
        return ImageViewerPresenter<V, M>(
            mFragmentView.getBlackboard(), this as V
        ) as P
    }

    /**
     * Pop removes the item that onLongPress published. With no item, no thumbnail is loaded, but
     * the copy is still shown and the transition still started.
     */
    override fun prepareSharedTransition() {
        val item =
            mFragmentView.getBlackboard().pop("data://MEDIA_ITEM_BY_POSITION") as MediaItem?
        if (mImageViewForTransition != null) {
            mImageViewForTransition.transitionName = item?.mediaId.toString()
        }
        // The thumbnail copy is shown during the transition while the PhotoView stays hidden until
        // changeVisibility.
        if (mPhotoView != null) {
            mPhotoView.visibility = View.GONE
        }
        if (mImageViewForTransition != null) {
            mImageViewForTransition.visibility = View.VISIBLE
        }
        if (item != null) {
            mPresenter!!.loadThumbnail(
                item, mImageViewForTransition
            )
        }
        // Called in every case, so the fragment's postponed enter transition is always released
        // here.
        mFragmentView.startPostponedEnterTransition()
    }

    override fun getLocationKey(): String? {
        return mFragmentView.getLocationKey()
    }

    /**
     * Marks the bitmap side ready. If the transition side is already ready, the views swap now.
     */
    override fun setImage(item: MediaItem, bitmap: Bitmap) {
        mPhotoView.setImage(item, bitmap)
        readyFromBitmap = true
        changeVisibility()
    }

    override fun restoreViewInfo() {
        // Region decoding is prepared first, so the redraw from invalidate can use it.
        mPhotoView.readyRegionDecoding()
        mPhotoView.invalidate()
    }

    override fun preloadHighQualityBitmap() {
        mPresenter!!.preloadHighQualityBitmap()
    }

    override fun readyTransition() {
        readyFromTransition = true
        changeVisibility()
    }

    /**
     * The swap is posted to the UI thread. Each call made after both flags are true posts it
     * again, and a repeat leaves the same state.
     */
    private fun changeVisibility() {
        if (readyFromBitmap && readyFromTransition) {
            ThreadUtil.postOnUiThread {
                mImageViewForTransition.visibility = View.GONE
                // Clearing the name keeps the hidden copy out of later shared transitions, which
                // match the PhotoView by the same mediaId name.
                mImageViewForTransition.transitionName = null
                mPhotoView?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Open so subclasses can change which views are shared.
     */
    open fun saveSharedTransitionData() {
        // The previous sharing list is dropped first. The PhotoView is published for removal, then
        // republished as the only shared view.
        mFragmentView.getBlackboard().pop("data://shared_view/sharing")
        mFragmentView.getBlackboard().publish("data://shared_view/remove", mPhotoView)
        mFragmentView.getBlackboard().publish(
            "data://shared_view/sharing", getSharedTransitionViews()
        )
    }

    private fun getSharedTransitionViews(): ArrayList<View> {
        return ArrayList<View>().apply {
            add(mPhotoView)
        }
    }

    private fun setContentDescription() {
        // Needs a bound item, because mItem is dereferenced with !!.
        mPhotoView.contentDescription = mItem!!.mTitle
        mPhotoView.isClickable = false
    }
}
