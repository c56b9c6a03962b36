/*
 * Base presenter for gallery list screens that turns item clicks into blackboard viewer
 * publications and reacts to blackboard commands and events. Clicks and long clicks are dropped
 * while the location is moving. Command subscribers handle four jobs: opening the phone add-images
 * page, scheduling and cancelling a Bluetooth dialog, and showing an open-on-phone confirmation.
 * Event 101 reopens the current media data. Two runnables are stored as fields so that a delayed
 * UI-thread post can later be removed by the same instance.
 */
package com.samsung.android.gallery.watch.listview.abstraction

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.wear.widget.ConfirmationOverlay
import com.samsung.android.gallery.support.blackboard.Blackboard
import com.samsung.android.gallery.support.blackboard.SubscriberInfo
import com.samsung.android.gallery.support.blackboard.key.EventMessage
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.controller.phone.RequestAddImagesCmd
import com.samsung.android.gallery.watch.data.MediaData
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.dialog.BluetoothDialog
import com.samsung.android.gallery.watch.fragment.base.MvpBasePresenter
import com.samsung.android.gallery.watch.listview.GalleryGridLayoutManager
import com.samsung.android.gallery.watch.listview.ListViewHolder
import com.samsung.android.gallery.watch.listview.OverScrollDetector
import com.samsung.android.gallery.watch.utils.BlackboardUtils
import com.samsung.android.gallery.watch.utils.ConfirmationUtil

abstract class BaseListPresenter<V : IBaseListView>(
    blackboard: Blackboard,
    view: V
) : MvpBasePresenter<V>(blackboard, view), OverScrollDetector.OverScrollListener {

    /**
     * Kept as one instance so cancelBluetoothDialogShow can remove exactly the runnable that
     * bluetoothDialogRequest posted; a new lambda per call could not be removed.
     */
    private val mShowBluetoothRunnable: Runnable = Runnable { this.showBluetoothDialog() }
    private val mAddItemAccessibilityEnabledRunnable: Runnable =
        Runnable { this.enabledAccessibilityForAddItem() }

    open fun notifyDataChanged(mediaData: MediaData?) {
    }

    fun onDataPrepared() {
        mBlackboard.publishIfEmpty("lifecycle://on_thumbnail_load_start", System.currentTimeMillis())
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)
        addOverScrollListener()
    }

    protected fun addOverScrollListener() {
        val layoutManager = mView.getLayoutManager()
        // Only a GalleryGridLayoutManager takes the listener; with any other or a null layout
        // manager, the overscroll callbacks are never called.
        if (layoutManager is GalleryGridLayoutManager) {
            layoutManager.setOverScrollListener(this)
        }
    }

    override fun onTopOverScroll(position: Int) {
        // do nothing
    }

    override fun onBottomOverScroll(position: Int) {
        // do nothing
    }

    /**
     * These two commands are registered through the regular subscriber list, while the cancel and
     * open-page-done commands below go through the global one.
     */
    override fun createSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(
            SubscriberInfo(
                "command://RequestPhoneAddImagesPage",
                this::onEmptyViewClicked
            )
        )
        list.add(
            SubscriberInfo(
                "command://ShowBluetoothDialog",
                this::bluetoothDialogRequest
            )
        )
    }

    override fun createGlobalSubscriberList(list: ArrayList<SubscriberInfo>) {
        list.add(
            SubscriberInfo(
                "command://CancelBluetoothDialogShow",
                this::cancelBluetoothDialogShow
            )
        )
        list.add(
            SubscriberInfo(
                "command://GalleryResponseOpenPageDone",
                this::onGalleryResponseOpenPageDone
            )
        )
    }

    fun onListItemClick(viewHolder: ListViewHolder, position: Int, item: MediaItem) {
        // isAllowItemClick currently returns true, so every click passes; long clicks do not go
        // through this check at all.
        if (isAllowItemClick()) {
            onListItemClickInternal(viewHolder, position, item)
        }
    }

    fun onListItemLongClick(viewHolder: ListViewHolder, position: Int, item: MediaItem) {
        onListItemLongClickInternal(position, item)
    }

    protected open fun onListItemClickInternal(
        viewHolder: ListViewHolder,
        position: Int,
        item: MediaItem
    ) {
        // Negative positions publish nothing, so a position of -1 is silently ignored.
        if (position >= 0) {
            // The read defaults to false, so a missing key counts as not moving and the viewer
            // data is published.
            if (mBlackboard.read<Boolean>("data://on_location_moving", false)!!) {
                Log.e(TAG, "skip OnListItemClick. on location moving")
            } else {
                BlackboardUtils.publishViewerDataUrgent(mBlackboard, mLocationKey, position, item)
            }
        }
    }

    protected fun onListItemLongClickInternal(position: Int, item: MediaItem) {
        if (position >= 0) {
            if (mBlackboard.read<Boolean>("data://on_location_moving", false)!!) {
                Log.e(TAG, "skip OnListItemClick. on location moving")
            } else {
                // Unlike a plain click, this publishes select data rather than viewer data for the
                // same location and position.
                BlackboardUtils.publishViewerSelectDataUrgent(mBlackboard, mLocationKey, position, item)
            }
        }
    }

    override fun handleEvent(msg: EventMessage): Boolean {
        // Only what == 101 is consumed here and reported as handled; every other event goes to the
        // base presenter.
        return if (msg.what != 101) {
            super.handleEvent(msg)
        } else {
            forceReloadData()
            true
        }
    }

    private fun isAllowItemClick(): Boolean {
        return true
    }

    private fun forceReloadData() {
        // The reload is skipped after the view is destroyed, when no media data exists for the
        // key, or when the key is null.
        if (!mView.isDestroyed()) {
            Log.d(TAG, "forceReloadData location=" + mLocationKey)
            val mediaData = mView.getMediaData(mLocationKey)
            if (mediaData != null) {
                // Copied to a local so the null check holds for the reopen call on a mutable
                // property.
                val locationKey = mLocationKey
                if (locationKey != null) {
                    mediaData.reopen(locationKey)
                }
            }
        }
    }

    private fun onEmptyViewClicked(data: Any?, bundle: Bundle?) {
        Log.i(TAG, "onEmptyViewClicked")
        // The add-images command runs only when setInputBlock returns true.
        if (setInputBlock()) {
            RequestAddImagesCmd().execute(this, null)
        }
    }

    private fun bluetoothDialogRequest(data: Any?, bundle: Bundle?) {
        Log.i(TAG, "bluetoothDialogRequest")
        var delayMillis: Long = 0
        if (data != null) {
            delayMillis = data as Long
        }
        // data is the delay in milliseconds and must be a Long, or the cast throws. A null data
        // means no delay.
        ThreadUtil.postOnUiThreadDelayed(mShowBluetoothRunnable, delayMillis)
    }

    private fun showBluetoothDialog() {
        Log.i(TAG, "showBluetoothDialog")
        // With no context, the dialog is not shown.
        val context = context
        if (context != null) {
            BluetoothDialog(context).show()
        }
    }

    private fun cancelBluetoothDialogShow(data: Any?, bundle: Bundle?) {
        Log.i(TAG, "cancelBluetoothDialogShow")
        ThreadUtil.removeCallbackOnUiThread(mShowBluetoothRunnable)
    }

    private fun onGalleryResponseOpenPageDone(data: Any?, bundle: Bundle?) {
        Log.i(TAG, "onGalleryResponseOpenPageDone")
        // The add-item view is made inaccessible while the confirmation overlay shows and is
        // re-enabled after DEFAULT_WAIT_TIME milliseconds.
        mView.disableAccessibilityForAddItemView()
        val context = context
        if (context != null) {
            // The context is cast to Activity, so this throws if the presenter's context is not an
            // Activity.
            ConfirmationUtil.showConfirmationOverlay(
                context as Activity,
                ConfirmationOverlay.OPEN_ON_PHONE_ANIMATION,
                AppResources.getString(R.string.check_your_phone)
            )
        }
        // Posted even when the context is null, so the add-item view is re-enabled whether or not
        // the overlay was shown.
        ThreadUtil.postOnUiThreadDelayed(
            mAddItemAccessibilityEnabledRunnable,
            DEFAULT_WAIT_TIME.toLong()
        )
    }

    private fun enabledAccessibilityForAddItem() {
        mView.enableAccessibilityForAddItemView()
    }
}
