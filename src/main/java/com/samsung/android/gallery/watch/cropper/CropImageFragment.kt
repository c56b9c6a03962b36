/*
 * Shows a media item in a PhotoView with cropping turned on, plus a Done button, and passes user
 * actions to CropImagePresenter. bindView looks up both views and wires the Done click.
 * onViewCreated then configures the image view, so it relies on bindView having run first.
 * setBitmap, getCropWindowRect and finishCropViewer implement ICropImageView. After releaseView
 * clears the fields, they become no-ops or return null.
 */
package com.samsung.android.gallery.watch.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.semSetBlurMode
import android.widget.Button
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.base.MvpBaseFragment
import com.samsung.android.gallery.watch.photoview.PhotoView

class CropImageFragment : MvpBaseFragment<ICropImageView, CropImagePresenter>(), ICropImageView {
    private var mImageView: PhotoView? = null
    private var mDoneButton: Button? = null
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mPresenter?.onAttach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! calls throw NullPointerException if mImageView was not assigned by bindView
        // before this point.
        mImageView!!.setLogTag(0)
        mImageView!!.setCropEnabled()
        mImageView!!.setMotionControl(mImageView!!.createDefaultMotionControl(mImageView!!.parent), null)
        mDoneButton?.setClipToOutline(true)
        mDoneButton?.semSetBlurMode(3, 10f, 1, null)
    }

    override fun bindView(view: View) {
        super.bindView(view)
        mImageView = view.findViewById(R.id.image_view)
        mDoneButton = view.findViewById(R.id.button_done)
        mDoneButton?.setOnClickListener {
            onDoneButtonClicked(it)
        }
    }

    override fun releaseView() {
        // Clearing the fields before super.releaseView means later setBitmap calls do nothing and
        // getCropWindowRect returns null.
        mImageView = null
        mDoneButton = null
        super.releaseView()
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    override fun onBezelRotation(isClockwise: Boolean) {}
    override fun setBitmap(item: MediaItem, bmp: Bitmap?) {
        // A null bitmap is ignored and leaves the current image in place.
        if (bmp != null) {
            mImageView?.setImage(item, bmp)
        }
    }

    override fun getCropWindowRect(): RectF? {
        // The rect comes from PhotoView.getCropRectOnImage; it is null while the view is unbound
        // or released.
        return if (mImageView != null) mImageView!!.getCropRectOnImage() else null
    }

    private fun onDoneButtonClicked(v: View) {
        // The click is dropped when no presenter exists.
        if (mPresenter != null) {
            mPresenter!!.onDoneButtonClicked()
        }
    }

    override fun finishCropViewer() {
        // The fragment does not close itself here; it publishes this event on the blackboard with
        // no payload.
        mBlackboard.publishEvent("command://request_suicide", null)
    }

    override fun createPresenter(): CropImagePresenter {
        // The presenter shares this fragment's blackboard and receives this fragment as its view.
        return CropImagePresenter(mBlackboard, this)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_crop_image
    }
}
