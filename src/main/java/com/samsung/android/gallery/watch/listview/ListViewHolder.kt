/*
 * Abstract RecyclerView holder that keeps the bound MediaItem and optional bind, image, click and
 * long-click listeners, and forwards click events with the item's position. Subclasses supply
 * bindView, which is called from the constructor with the item view, and getImage. bind stores the
 * item and notifies the bind listener. recycle clears the item, all listeners and the position
 * override together, so a reused holder starts empty.
 */
package com.samsung.android.gallery.watch.listview

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.thumbnail.type.ThumbKind

abstract class ListViewHolder(parentView: View, private val viewType: Int) : RecyclerView.ViewHolder(parentView) {
    protected val TAG: String = javaClass.simpleName
    /**
     * When not -1, viewPosition returns this value instead of adapterPosition; recycle resets it
     * to -1.
     */
    private var mFakePosition = -1
    protected var mOnImageBindListener: OnImageBindListener? = null
        private set
    private var mOnItemBindListener: OnItemBindListener? = null
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null
    var mMediaItem: MediaItem? = null
        private set

    protected abstract fun bindView(view: View?)

    abstract fun getImage(): ImageView?

    init {
        bindView(parentView)
    }

    open fun bind(mediaItem: MediaItem) {
        mMediaItem = mediaItem
        if (mOnItemBindListener != null) {
            mOnItemBindListener!!.onItemBound(this, mediaItem)
        }
    }

    open fun recycle() {
        mMediaItem = null
        mOnItemClickListener = null
        mOnItemLongClickListener = null
        mOnItemBindListener = null
        mOnImageBindListener = null
        mFakePosition = -1
    }

    /**
     * A position of -1 or a null item is logged and dropped; with no click listener the click is
     * silently ignored.
     */
    protected fun onItemClickInternal(viewId: Int) {
        val position = viewPosition
        if (position == -1) {
            Log.e(TAG, "item  is not set, ignore click")
        } else if (mOnItemClickListener != null) {
            val mediaItem = getMediaItem()
            if (mediaItem != null) {
                mOnItemClickListener!!.onItemClick(this, position, mediaItem, viewId)
            } else {
                Log.e(TAG, "ignore onClick. item is not ready")
            }
        }
    }

    /**
     * Returns false when no listener is set, so the long click is not consumed. Unlike a click,
     * the position and item are passed on unchecked, and either may be -1 or null.
     */
    protected fun onItemLongClickInternal(viewId: Int): Boolean {
        return mOnItemLongClickListener != null && mOnItemLongClickListener!!.onItemLongClick(this, viewPosition, getMediaItem(), viewId)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnItemLongClickListener(onItemLongClickListener: OnItemLongClickListener?) {
        mOnItemLongClickListener = onItemLongClickListener
    }

    fun setOnBindImageListener(onImageBindListener: OnImageBindListener?) {
        mOnImageBindListener = onImageBindListener
    }

    /**
     * Uses mFakePosition when set. Otherwise it reads adapterPosition, retrying once on
     * NullPointerException and falling back to mFakePosition (-1 here) on
     * IndexOutOfBoundsException.
     */
    val viewPosition: Int
        get() {
            var position = mFakePosition
            if (position == -1) {
                try {
                    position = adapterPosition
                } catch (e: NullPointerException) {
                    position = adapterPosition
                } catch (e: IndexOutOfBoundsException) {
                    position = mFakePosition
                }
            }
            return position
        }

    fun getMediaItem(): MediaItem? {
        return mMediaItem
    }

    /**
     * Reads adapterPosition directly, ignoring mFakePosition, and prints "null" when no item is
     * bound.
     */
    override fun toString(): String {
        return TAG + "{" + this.adapterPosition + "," + viewType + "," + (if (mMediaItem == null) "null" else mMediaItem!!.mMediaId) + "}"
    }

    open fun getThumbKind(): ThumbKind {
        return ThumbKind.SMALL_KIND
    }

    open fun hasImageView(): Boolean {
        return false
    }

    open fun isSelection(): Boolean {
        return false
    }

    open fun requireThumbnail(): Boolean {
        return false
    }

    /**
     * No-op defaults; holders that display images override these together with hasImageView and
     * requireThumbnail.
     */
    open fun bindImage(bitmap: Bitmap?) {}

    open fun setImageUid(imageUid: String?) {}

    open fun setSelectListener(listener: () -> Int) {}

    open fun setThumbKind(thumbnailKind: ThumbKind) {}

    interface OnImageBindListener {
        fun onImageBound(position: Int, viewHolder: ListViewHolder)
    }

    interface OnItemBindListener {
        fun onItemBound(viewHolder: ListViewHolder, mediaItem: MediaItem?)
    }

    interface OnItemClickListener {
        fun onItemClick(viewHolder: ListViewHolder, position: Int, mediaItem: MediaItem, viewId: Int)
    }

    interface OnItemLongClickListener {
        fun onItemLongClick(viewHolder: ListViewHolder, position: Int, mediaItem: MediaItem?, viewId: Int): Boolean
    }
}
