/*
 * A list row for a selectable image that tints its thumbnail and ticks its checkbox when checked,
 * and builds spoken descriptions for accessibility. prepareSharedTransition reads an item and a
 * view from the list view's blackboard, shows a separate transition image named by the media id,
 * and starts a small-thumbnail load into it. It then releases the postponed enter transition.
 * onTransitionComplete clears the transition names and swaps the normal image back. The listener
 * given to setSelectListener supplies the selected count for announcements and is dropped on
 * recycle.
 */
package com.samsung.android.gallery.watch.selection2

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatCheckBox

import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.databinding.RecyclerItemSelectionImageLayoutBinding
import com.samsung.android.gallery.watch.listview.ImageViewHolder
import com.samsung.android.gallery.watch.photoview.PhotoPreView
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.thumbnail.type.ThumbnailLoadedListener
import com.samsung.android.gallery.watch.thumbnail.type.UniqueKey
import com.samsung.android.gallery.watch.utils.ViewUtils

class ImageSelectionViewHolder(binding: RecyclerItemSelectionImageLayoutBinding, viewType: Int) :
    ImageViewHolder(binding.root, viewType) {

    /**
     * Returns the current selected count; null after recycle or before a listener is set.
     */
    private var mSelectListener: (() -> Int?)? = null
    private var mImageViewForTransition: ImageView? = null
    /**
     * View taken from the blackboard whose transition name is cleared when the transition
     * completes.
     */
    private var mPhotoView: ImageView? = null
    private val mCheckbox: AppCompatCheckBox = binding.checkBox

    init {
        mImageViewForTransition = binding.imageViewForTransition
    }

    /**
     * SRC_ATOP draws the filter color only over the image's own pixels. Unchecked uses a
     * transparent filter, which replaces any earlier tint and leaves the image unchanged.
     */
    fun setChecked(checked: Boolean) {
        mCheckbox.isChecked = checked
        if (checked) {
            mImageView?.colorFilter = IMAGE_TINT_COLOR
        } else {
            mImageView?.colorFilter = IMAGE_TRANSPARENT_COLOR
        }
    }

    override fun recycle() {
        super.recycle()
        // Dropping the listener keeps a recycled holder from announcing counts through a stale
        // callback.
        mSelectListener = null
    }

    override fun setSelectListener(listener: () -> Int) {
        mSelectListener = listener
    }

    fun prepareSharedTransition(fragmentView: ISelectionView) {
        mImageViewForTransition?.let {
            ViewUtils.setViewShape(it, 0, 0.0f)
        }
        val blackboard = fragmentView.getBlackboard()
        val item: MediaItem? = blackboard.pop("data://MEDIA_ITEM_BY_POSITION") as MediaItem?
        mPhotoView = blackboard.pop("data://shared_view/remove") as ImageView?
        mImageViewForTransition?.transitionName = item?.mediaId.toString()
        mImageViewForTransition?.visibility = View.VISIBLE
        mImageView?.visibility = View.GONE

        item?.let {
            // The transition image must be a PhotoPreView for this cast to succeed.
            loadThumbnail(it, mImageViewForTransition as PhotoPreView)
        }

        // Runs right after the load is requested, not after it finishes, so the transition can
        // start before the bitmap is shown.
        fragmentView.startPostponedEnterTransition()
    }

    private fun loadThumbnail(item: MediaItem, view: PhotoPreView) {
        ThumbnailLoader.getInstance().getOrLoad(item, ThumbKind.SMALL_KIND, object : UniqueKey {
            override fun getKey(): Int {
                return item.simpleHashCode
            }
        }, object : ThumbnailLoadedListener {
            override fun onLoaded(bmp: Bitmap?, key: UniqueKey?, kind: ThumbKind?) {
                ThreadUtil.postOnUiThread(Runnable {
                    // Skips bitmaps for a different key and failed loads, so a late result for
                    // another item never lands in this view.
                    if (key != null && key.getKey() == item.simpleHashCode && bmp != null) {
                        view.setBasicInfo(bmp, item.orientation)
                    }
                })
            }
        })
    }

    /**
     * Clearing the names keeps these views from pairing in later shared transitions.
     */
    fun onTransitionComplete() {
        mImageViewForTransition?.transitionName = null
        mImageView?.transitionName = null
        mPhotoView?.transitionName = null

        mImageViewForTransition?.visibility = View.GONE
        mImageView?.visibility = View.VISIBLE
    }

    override fun setContentDescriptionAfterClicked(eventType: Int) {
        if (mSelectListener == null) {
            Log.d(TAG, "null select listener")
            return
        }
        // Only a click announces the selected count. A null count from the listener leaves the
        // description unchanged.
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED && mSelectListener != null) {
            // The count both picks the plural form and fills the placeholder in the string.
            val count = mSelectListener?.invoke()
            count?.let {
                val speakStr: String? = getContext().resources.getQuantityString(
                    R.plurals.speak_item_selected_quantity_string,
                    it,
                    it
                )
                itemView.contentDescription = speakStr
            }
        }
    }

    /**
     * Builds "checked state, date description, checkbox label". With no media item or an empty
     * date description, the previous description stays.
     */
    override fun setContentDescription() {
        val item = mMediaItem
        if (item != null) {
            val prefixDesc: String? = if (mCheckbox.isChecked)
                itemView.context.getString(R.string.checked)
            else
                itemView.context.getString(R.string.not_checked)

            val dateDesc = getContentDescription()
            if (!TextUtils.isEmpty(dateDesc)) {
                itemView.contentDescription ="$prefixDesc, $dateDesc, ${
                    itemView.context.getString(R.string.checkbox)
                }"
            }
        }
    }

    companion object {
        /**
         * Lazy, so the color resource is resolved on first use; both filters are shared by every
         * holder.
         */
        val IMAGE_TINT_COLOR by lazy {
            PorterDuffColorFilter(AppResources.getColor(R.color.selected_image_tint_color), PorterDuff.Mode.SRC_ATOP)
        }

        val IMAGE_TRANSPARENT_COLOR by lazy {
            PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_ATOP)
        }
    }

    override fun isLongClickEnabled(): Boolean {
        return false
    }

    /**
     * Long clicks are disabled for this row; if one still arrives, it is consumed with no action.
     */
    override fun onLongClick(v: View): Boolean {
        return true
    }

    override fun isSelection(): Boolean = true
}
