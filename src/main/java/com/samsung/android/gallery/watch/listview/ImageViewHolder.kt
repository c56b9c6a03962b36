/*
 * Shows one media item's thumbnail in an ImageView drawn through an image matrix, and turns clicks
 * and accessibility events on the item view into base-class callbacks and spoken descriptions. The
 * base constructor calls bindView, which looks up the image view by id. bind then registers this
 * holder for layout changes and, when enabled, for clicks. bindImage swaps in the new bitmap (or a
 * broken-item placeholder), applies the matrix and notifies the image bind listener.
 * onLayoutChange reapplies the matrix when the view size changes, and recycle undoes all of this
 * before the holder is reused.
 */
package com.samsung.android.gallery.watch.listview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import com.samsung.android.gallery.support.utils.ImageMatrix
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.thumbnail.ThumbnailLoader
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind
import com.samsung.android.gallery.watch.utils.ResourceUtil

open class ImageViewHolder : ListViewHolder, View.OnClickListener, View.OnLongClickListener, View.OnLayoutChangeListener {
    /**
     * On accessibility focus the item view's description is refreshed to the item title; on click
     * or long click the subclass hook decides what is announced.
     */
    private val mAccessibilityDelegate: View.AccessibilityDelegate = object : View.AccessibilityDelegate() {
        override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {
            super.onPopulateAccessibilityEvent(host, event)
            if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                Log.v(TAG, "Populating accessibility event")
                setContentDescription()
            } else if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED || event.eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
                setContentDescriptionAfterClicked(event.eventType)
            }
        }
    }
    /**
     * Thumbnail currently shown; bindImage compares against it to skip rebinding the same
     * instance, recycles it on replacement, and onLayoutChange only reapplies the matrix while it
     * is set.
     */
    private var bitmap: Bitmap? = null
    /**
     * When false, bind attaches no click or long-click listeners at all.
     */
    private var mClickEnabled = true
    var mImageView: ImageView? = null
        private set
    private var mThumbKind = ThumbKind.SMALL_KIND

    /**
     * A null view fails here with a NullPointerException before the holder exists.
     */
    constructor(view: View?, viewType: Int, clickEnabled: Boolean = true) : super(view!!, viewType) {
        this.mClickEnabled = clickEnabled
        itemView.setAccessibilityDelegate(mAccessibilityDelegate)
    }

    protected fun tryViewBind(parent: View) {
        mImageView = parent.findViewById(R.id.my_image_view)
    }

    override fun bindView(view: View?) {
        if (view != null) {
            tryViewBind(view)
        }
    }

    override fun setImageUid(imageUid: String?) {
        if (mImageView != null) {
            mImageView!!.tag = imageUid
        }
    }

    /**
     * Clears everything bind and bindImage set so a reused holder carries nothing from its
     * previous item.
     */
    override fun recycle() {
        if (mImageView != null) {
            mImageView!!.tag = null
            mImageView!!.removeOnLayoutChangeListener(this)
            mImageView!!.setImageDrawable(null)
            mImageView!!.setImageMatrix(null)
            mImageView!!.transitionName = null
            // A reused holder starts visible; bindImage logs an error if it is not.
            mImageView!!.visibility = View.VISIBLE
        }
        // recycleBitmap needs mMediaItem, so it must run before super.recycle() clears the item;
        // otherwise the bitmap would not be returned to ThumbnailLoader.
        recycleBitmap(bitmap)
        bitmap = null
        mThumbKind = ThumbKind.SMALL_KIND
        super.recycle()
    }

    override fun onClick(view: View) {
        onItemClickInternal(getViewItemId(view))
    }

    override fun onLongClick(view: View): Boolean {
        return onItemLongClickInternal(getViewItemId(view))
    }

    /**
     * The matrix depends on the view size, so a change such as 0x0 to 120x120 after the first
     * layout reapplies it; a move that keeps the size does not.
     */
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, leftWas: Int, topWas: Int, rightWas: Int, bottomWas: Int) {
        if (isChangedViewSize(rightWas - leftWas, bottomWas - topWas, right - left, bottom - top) && bitmap != null) {
            setViewMatrix()
        }
    }

    /**
     * Maps the view that raised the event to the id passed to the listeners: 100 for the image
     * view, -1 for any other view.
     */
    private fun getViewItemId(view: View): Int {
        return if (view == mImageView) 100 else -1
    }

    /**
     * super.bind stores the item first, so the listeners attached below always see a bound item.
     * Long click is registered only when isLongClickEnabled() allows it.
     */
    override fun bind(mediaItem: MediaItem) {
        super.bind(mediaItem)
        mImageView?.addOnLayoutChangeListener(this)
        if (mClickEnabled) {
            val target = getViewForActionListener()
            if (isLongClickEnabled()) {
                target.setOnLongClickListener(this)
            }
            target.setOnClickListener(this)
        }
    }

    private fun getViewForActionListener(): View {
        return itemView
    }

    open fun isLongClickEnabled(): Boolean {
        return true
    }

    /**
     * Does nothing when no item is bound or when the same bitmap instance is already shown. A null
     * bitmap marks the item broken and substitutes a placeholder built by ThumbnailLoader with the
     * broken-item background color. If a drawable can be made from that placeholder, the drawable
     * is shown instead of the raw bitmap. The scale type is forced to MATRIX so that setViewMatrix
     * applies, and the image bind listener is told the current view position.
     */
    @SuppressLint("SetTextI18n")
    override fun bindImage(bitmap: Bitmap?) {
        if (mMediaItem != null && (bitmap == null || bitmap != this.bitmap)) {
            var replacedThumb = bitmap
            var brokenDrawable: Drawable? = null
            if (bitmap == null) {
                Log.w(TAG, "bindImage broken {" + mMediaItem!!.fileId + "}")
                mMediaItem!!.isBroken = true
                val brokenDrawableId = ResourceUtil.getBrokenDrawable()
                replacedThumb = ThumbnailLoader.getInstance().getReplacedThumbnail(mImageView!!.context, brokenDrawableId, ResourceUtil.getBrokenBgColor())
                if (replacedThumb != null) {
                    brokenDrawable = ResourceUtil.getBrokenDrawable(getContext(), replacedThumb)
                }
            }
            if (replacedThumb != null) {
                if (this.bitmap != null) {
                    recycleBitmap(this.bitmap)
                }
                mImageView!!.scaleType = ImageView.ScaleType.MATRIX
                this.bitmap = replacedThumb
                if (brokenDrawable != null) {
                    mImageView!!.setImageDrawable(brokenDrawable)
                } else {
                    mImageView!!.setImageBitmap(replacedThumb)
                }
                if (mImageView!!.visibility != View.VISIBLE) {
                    Log.e(TAG, "bindImage wrong visibility=" + mImageView!!.visibility)
                }
                setViewMatrix()
                if (mOnImageBindListener != null) {
                    mOnImageBindListener!!.onImageBound(viewPosition, this)
                }
            }
        }
    }

    /**
     * Only acts in MATRIX mode. Videos and broken items use orientation 0, so a broken photo
     * stored with orientation 90 is drawn unrotated, while a healthy one passes 90 to
     * ImageMatrix.create.
     */
    private fun setViewMatrix() {
        if (mMediaItem != null && mImageView!!.scaleType == ImageView.ScaleType.MATRIX) {
            val orientation = if (mMediaItem!!.isVideo || mMediaItem!!.isBroken) 0 else mMediaItem!!.orientation
            mImageView!!.setImageMatrix(ImageMatrix.create(null, mImageView!!, orientation, true))
        }
    }

    override fun hasImageView(): Boolean {
        return true
    }

    override fun getImage(): ImageView? {
        return mImageView
    }

    /**
     * Leaves the existing description in place when the title is null or empty.
     */
    open fun setContentDescription() {
        if (mMediaItem != null) {
            val contentDescription = getContentDescription()
            if (!TextUtils.isEmpty(contentDescription)) {
                itemView.contentDescription = contentDescription
            }
        }
    }

    open fun setContentDescriptionAfterClicked(eventType: Int) {
        if (eventType == AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) {
            // A long click announces one selected item. A click changes nothing here.
            itemView.contentDescription = getContext().resources.getQuantityString(R.plurals.speak_item_selected_quantity_string, 1, 1)
        }
    }

    protected fun getContext(): Context {
        return itemView.context
    }

    protected fun getContentDescription(): String? {
        return if (mMediaItem == null) null else mMediaItem!!.mTitle
    }

    /**
     * Returns the bitmap to ThumbnailLoader only while an item is bound and not marked broken, so
     * a placeholder set by bindImage is never handed back.
     */
    private fun recycleBitmap(bitmap: Bitmap?) {
        if (mMediaItem != null && bitmap != null) {
            if (!mMediaItem!!.isBroken) {
                ThumbnailLoader.getInstance().recycle(null, bitmap)
            }
        }
    }

    override fun getThumbKind(): ThumbKind {
        return mThumbKind
    }

    override fun setThumbKind(thumbnailKind: ThumbKind) {
        mThumbKind = thumbnailKind
    }

    private fun isChangedViewSize(previousWidth: Int, previousHeight: Int, width: Int, height: Int): Boolean {
        return previousWidth != width || previousHeight != height
    }

    override fun requireThumbnail(): Boolean {
        return true
    }
}
