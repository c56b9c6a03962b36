/*
 * Shows GIF frames in the image viewer. It builds a GifViewerPresenter2 on the fragment's
 * blackboard and draws each frame bitmap the presenter reports into the PhotoView.
 */
package com.samsung.android.gallery.watch.viewer.gif2

import android.graphics.Bitmap
import android.view.View

import com.samsung.android.gallery.watch.viewer.container.IViewerView
import com.samsung.android.gallery.watch.viewer.image.ImageViewerHolder

class GifViewHolder2(view: View, private val mFragmentView: IViewerView) :
    ImageViewerHolder<IGifViewerView2, GifViewerPresenter2, GifViewerModel>(view, mFragmentView), IGifViewerView2 {

    override fun createPresenter(): GifViewerPresenter2 {
        return GifViewerPresenter2(mFragmentView.getBlackboard(), this)
    }

    override fun onAnimationFrameUpdated(bitmap: Bitmap) {
        // The frame is drawn on the view's next animation step, so setMovieBitmap checks for
        // recycling then, not when posting.
        mPhotoView.postOnAnimation { setMovieBitmap(bitmap) }
    }

    private fun setMovieBitmap(bitmap: Bitmap) {
        if (!bitmap.isRecycled) {
            mPhotoView.setImage(bitmap, bitmap.width, bitmap.height)
        }
    }
}
