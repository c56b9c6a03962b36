/*
 * Crops a decoded gallery image to a fractional rectangle, undoes its stored orientation, and
 * writes it as PNG or JPEG to the MediaStore.EXTRA_OUTPUT Uri taken from mIntent's extras.
 * setResultIntent calls saveFileAndSetResultIntent, which runs getCroppedImage, then
 * saveBitmapToUri, then saveBitmapToOutputStream. The JobContext passed down lets a cancel
 * interrupt the write. The output format comes from the "outputFormat" extra, or else from the
 * item's MIME type.
 */
package com.samsung.android.gallery.watch.cropper

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import com.samsung.android.gallery.support.threadpool.ThreadPool
import com.samsung.android.gallery.support.utils.InterruptableOutputStream
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.support.utils.Logger
import com.samsung.android.gallery.support.utils.RectUtils
import com.samsung.android.gallery.support.utils.ThreadUtil
import com.samsung.android.gallery.support.utils.Utils
import com.samsung.android.gallery.watch.R
import com.samsung.android.gallery.watch.data.MediaItem
import com.samsung.android.gallery.watch.graphics.BitmapUtils
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

/**
 * mMediaItem supplies the source path, orientation and MIME type.
 */
class ReturnFileCropResult(context: Context?, intent: Intent?, private var mMediaItem: MediaItem) : CropResult(context, intent!!) {
    /**
     * When true, the crop is also handed to BitmapUtils.saveBitmapAsJpeg before the real save, and
     * nothing in this class sets it.
     */
    private var DUMP_CROP_BITMAP = false

    public override fun setResultIntent(jc: ThreadPool.JobContext, data: Intent, cropRect: RectF): Intent? {
        return saveFileAndSetResultIntent(jc, data, cropRect)
    }

    /**
     * Returns null when mIntent has no extras, the crop fails or the save fails. On success, the
     * same Uri is set both as the EXTRA_OUTPUT extra and as the data of the given intent.
     */
    private fun saveFileAndSetResultIntent(jc: ThreadPool.JobContext?, intent: Intent?, rectF: RectF): Intent? {
        val extras = mIntent.extras
        if (extras == null) {
            Log.e(TAG, "no extra")
            return null
        }
        val uri = extras.getParcelable<Uri>(MediaStore.EXTRA_OUTPUT)
        val croppedImage = getCroppedImage(rectF)
        if (croppedImage != null) {
            if (!saveBitmapToUri(jc, croppedImage, uri)) {
                return null
            }
            intent!!.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            intent.data = uri
            return intent
        }
        return null
    }

    private fun getCroppedImage(rectF: RectF): Bitmap? {
        val bitmap = getOriginalBitmap()
        if (bitmap != null) {
            // rectF holds fractions of the decoded bitmap, so with a 1000x800 bitmap, (0.1, 0.25,
            // 0.5, 1.0) becomes the pixels (100, 200, 500, 800).
            val rect = Rect((rectF.left * bitmap.width).toInt(), (rectF.top * bitmap.height).toInt(), (rectF.right * bitmap.width).toInt(), (rectF.bottom * bitmap.height).toInt())
            RectUtils.getCenterCropRect(rect)
            Log.d(TAG, "${Logger.toString(bitmap)} getCroppedImage: $rect")
            var rectWidth = rect.width()
            var rectHeight = rect.height()
            val extras = mIntent.extras
            if (extras != null) {
                // The "outputX"/"outputY" extras override the crop size, so the source region is
                // scaled to fit them when drawn.
                rectWidth = extras.getInt("outputX", rectWidth)
                rectHeight = extras.getInt("outputY", rectHeight)
            }
            // Keep the output at no more than 5,000,000 pixels
            if (rectWidth * rectHeight > 5000000) {
                // One factor scales both sides to keep the aspect ratio: 4000x2500 gives sqrt(0.5)
                // ≈ 0.707 and about 2828x1768, under the limit.
                val scale = Math.sqrt((5000000.0 / rectWidth.toDouble()) / rectHeight.toDouble()).toFloat()
                Log.w(TAG, "scale down the cropped image: $scale")
                rectWidth = Math.round(rectWidth * scale)
                rectHeight = Math.round(scale * rectHeight)
            }
            if (rectWidth <= 0 || rectHeight <= 0) {
                Log.e(TAG, "with and height must be > 0")
                return null
            }
            val destRect = Rect(0, 0, rectWidth, rectHeight)
            val orientation = mMediaItem.orientation
            val bitmapWidth = bitmap.width
            val bitmapHeight = bitmap.height
            // A 0 orientation gives 360, which rotateRectangle treats as no rotation.
            val inverseRotation = 360 - orientation
            rotateRectangle(rect, bitmapWidth, bitmapHeight, inverseRotation)
            // destRect is rotated inside the area with swapped sides for 90/270, so that in the
            // rotated canvas it covers the whole rectWidth x rectHeight output.
            rotateRectangle(destRect, if (isRotated(orientation)) rectHeight else rectWidth, (if (isRotated(orientation)) rectWidth else rectHeight), inverseRotation)
            val croppedBitmap = BitmapUtils.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(croppedBitmap)
            // The canvas is rotated forward by orientation while both rects were turned back by
            // 360 - orientation. The pixels therefore come out upright.
            rotateCanvas(canvas, rectWidth, rectHeight, orientation)
            canvas.drawBitmap(bitmap, rect, destRect, Paint(Paint.FILTER_BITMAP_FLAG))
            return croppedBitmap
        }
        return null
    }

    private fun getOriginalBitmap(): Bitmap? {
        return try {
            val path = mMediaItem.path
            // Any exception while decoding is logged and treated like a missing path, so
            // getCroppedImage returns null.
            if (path != null) BitmapUtils.getDecodedBitmap(path, 0, 2048, false, false) else null
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "null")
            null
        }
    }

    private fun saveBitmapToUri(jc: ThreadPool.JobContext?, bitmap: Bitmap, uri: Uri?): Boolean {
        Log.d(TAG, "uri: $uri")
        makeFolderForOutput(uri!!)
        return try {
            if (DUMP_CROP_BITMAP) {
                BitmapUtils.saveBitmapAsJpeg(bitmap)
            }
            // The Toasts below are posted to the UI thread because this method runs inside a
            // ThreadPool job.
            val openOutputStream: OutputStream? = this.context?.contentResolver?.openOutputStream(uri)
            openOutputStream.use {
                saveBitmapToOutputStream(jc, bitmap, convertExtensionToCompressFormat(getFileExtension()), it)
            }
        } catch (e: IOException) {
            Log.w(TAG, "saveBitmapToUri failed, e=${e.message}")
            ThreadUtil.postOnUiThread(Runnable {
                this@ReturnFileCropResult.context?.let {
                    Toast.makeText(it, R.string.access_denied, Toast.LENGTH_SHORT).show()
                }
            })
            false
        } catch (e: SecurityException) {
            Log.w(TAG, "saveBitmapToUri failed, e=${e.message}")
            ThreadUtil.postOnUiThread(Runnable {
                this@ReturnFileCropResult.context?.let {
                    Toast.makeText(it, R.string.access_denied, Toast.LENGTH_SHORT).show()
                }
            })
            false
        }
    }

    /**
     * The cancel listener interrupts and closes the stream, so a cancel during compress stops the
     * write. A cancelled job counts as a failure even if compress returned true. The finally block
     * removes the listener before closing, so a later cancel does not act on this stream.
     */
    fun saveBitmapToOutputStream(jobContext: ThreadPool.JobContext?, bitmap: Bitmap, compressFormat: Bitmap.CompressFormat, outputStream: OutputStream?): Boolean {
        var success = true
        val interruptableOutputStream = InterruptableOutputStream(outputStream)
        jobContext!!.setCancelListener(object : ThreadPool.CancelListener {
            override fun onCancel() {
                interruptableOutputStream.interrupt()
                Utils.closeSilently(interruptableOutputStream)
            }
        })
        try {
            // Quality 100 matters only for JPEG, since PNG is lossless.
            if (!bitmap.compress(compressFormat, 100, interruptableOutputStream)) {
                Log.e(TAG, "Bitmap write error!")
                success = false
            }
            if (jobContext.isCancelled) {
                success = false
            }
            return success
        } finally {
            jobContext.setCancelListener(null)
            Utils.closeSilently(interruptableOutputStream)
        }
    }

    private fun convertExtensionToCompressFormat(fileExtension: String): Bitmap.CompressFormat {
        // Anything other than "png", in any case, is written as JPEG.
        return if (fileExtension.equals("png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    }

    private fun getFileExtension(): String {
        // An explicit "outputFormat" extra wins over the MIME-derived format. Both are lowercased
        // with Locale.US so the comparison does not depend on the device locale.
        val format = (mIntent.getStringExtra("outputFormat") ?: determineCompressFormat(mMediaItem)).lowercase(Locale.US)
        // GIF sources are written as PNG, because Bitmap has no GIF compress format.
        return if (format.equals("png", ignoreCase = true) || format.equals("gif", ignoreCase = true)) "png" else "jpg"
    }

    private fun determineCompressFormat(mediaItem: MediaItem): String {
        val mimeType = mediaItem.mimeType
        // A null MIME type, or one naming neither png nor gif, falls back to "jpeg".
        return if (mimeType == null || (!mimeType.contains("png") && !mimeType.contains("gif"))) "jpeg" else "png"
    }

    private fun isRotated(orientation: Int): Boolean {
        return orientation == 90 || orientation == 270
    }

    companion object {
        // Rotates the rectangle inside an areaWidth x areaHeight area by degrees
        private fun rotateRectangle(rect: Rect, areaWidth: Int, areaHeight: Int, degrees: Int) {
            // Only 0, 90, 180, 270 and 360 are accepted, and any other angle reaches the
            // AssertionError.
            if (degrees == 0 || degrees == 360) {
                return
            }
            val width = rect.width()
            val height = rect.height()
            if (degrees != 90) {
                if (degrees != 180) {
                    // 270 example: (10,20,30,60) in a 100x200 area becomes (20,170,60,190), with
                    // width and height swapped.
                    if (degrees == 270) {
                        val top = rect.top
                        rect.left = top
                        val newTop = areaHeight - rect.right
                        rect.top = newTop
                        rect.right = top + height
                        rect.bottom = newTop + width
                        return
                    }
                    throw AssertionError()
                }
                // 180 example: (10,20,30,60) in a 100x200 area becomes (70,140,90,180), mirrored
                // on both axes.
                val newLeft = areaWidth - rect.right
                rect.left = newLeft
                val newTop = areaHeight - rect.bottom
                rect.top = newTop
                rect.right = newLeft + width
                rect.bottom = newTop + height
                return
            }
            // 90 example: (10,20,30,60) in a 100x200 area becomes (40,10,80,30). rect.bottom is
            // read before it is overwritten.
            val left = rect.left
            rect.top = left
            val newLeft = areaWidth - rect.bottom
            rect.left = newLeft
            rect.right = newLeft + height
            rect.bottom = left + width
        }

        // Rotates the canvas by degrees around the center of a width x height area
        private fun rotateCanvas(canvas: Canvas, width: Int, height: Int, degrees: Int) {
            canvas.translate(width / 2.0f, height / 2.0f)
            canvas.rotate(degrees.toFloat())
            // After a 90 or 270 turn the content's axes are swapped, so the shift back uses
            // height/2 for x and width/2 for y to put the drawn region at the origin.
            if (((degrees / 90) and 1) == 0) {
                canvas.translate(-width / 2.0f, -height / 2.0f)
            } else {
                canvas.translate(-height / 2.0f, -width / 2.0f)
            }
        }
    }
}
