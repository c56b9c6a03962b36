/*
 * Plain holder of a viewer page's state, set and read by its presenter.
 */
package com.samsung.android.gallery.watch.viewer.abstraction;

import android.graphics.Bitmap;

import com.samsung.android.gallery.watch.data.MediaItem;

/**
 * The item a viewer page shows, its position, and the bitmaps in hand for it.
 */
public class ContentViewerModel {
    private MediaItem mMediaItem;
    /**
     * -1 marks no position, both at the start and after clear.
     */
    private int mViewPosition = -1;
    private Bitmap mOriginalImage;
    private Bitmap mPreviewImage;

    public MediaItem getMediaItem() {
        return mMediaItem;
    }

    public void setMediaItem(MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    public int getViewPosition() {
        return mViewPosition;
    }

    public void setViewPosition(int viewPosition) {
        mViewPosition = viewPosition;
    }

    public Bitmap getOriginalImage() {
        return mOriginalImage;
    }

    public void setOriginalImage(Bitmap originalImage) {
        mOriginalImage = originalImage;
    }

    public Bitmap getPreviewImage() {
        return mPreviewImage;
    }

    public void setPreviewImage(Bitmap previewImage) {
        mPreviewImage = previewImage;
    }

    /**
     * Called by ContentViewerPresenter.onViewRecycled after its subscriptions are dropped, so a
     * recycled page keeps no item or bitmap reference. It only drops the references; nothing here
     * recycles the bitmaps.
     */
    public void clear() {
        mMediaItem = null;
        mViewPosition = -1;
        mOriginalImage = null;
        mPreviewImage = null;
    }
}
