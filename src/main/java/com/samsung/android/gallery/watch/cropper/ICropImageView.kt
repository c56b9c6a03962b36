/*
 * The contract the crop presenter drives: it receives the loaded bitmap, supplies the crop
 * rectangle when saving, and closes the viewer.
 */
package com.samsung.android.gallery.watch.cropper

import android.graphics.Bitmap
import android.graphics.RectF
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.fragment.base.IMvpBaseView

interface ICropImageView : IMvpBaseView {
    fun finishCropViewer()
    fun getCropWindowRect(): RectF?
    fun setBitmap(media: MediaItem, bitmap: Bitmap?)
}
