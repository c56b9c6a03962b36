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

class ReturnFileCropResult(context: Context?, intent: Intent?, private var mMediaItem: MediaItem) : CropResult(context, intent!!) {
    private var DUMP_CROP_BITMAP = false

    public override fun setResultIntent(context: ThreadPool.JobContext, intent: Intent, rect: RectF): Intent? {
        return saveFileAndSetResultIntent(context, intent, rect)
    }

    private fun saveFileAndSetResultIntent(context: ThreadPool.JobContext?, intent: Intent?, rectF: RectF): Intent? {
        val extras = mIntent.extras
        if (extras == null) {
            Log.e(TAG, "no extra")
            return null
        }
        val uri = extras.getParcelable<Uri>(MediaStore.EXTRA_OUTPUT)
        val croppedImage = getCroppedImage(rectF)
        if (croppedImage != null) {
            if (!saveBitmapToUri(context, croppedImage, uri)) {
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
            val rect = Rect((rectF.left * bitmap.width).toInt(), (rectF.top * bitmap.height).toInt(), (rectF.right * bitmap.width).toInt(), (rectF.bottom * bitmap.height).toInt())
            RectUtils.getCenterCropRect(rect)
            Log.d(TAG, "${Logger.toString(bitmap)} getCroppedImage: $rect")
            var rectWidth = rect.width()
            var rectHeight = rect.height()
            val extras = mIntent.extras
            if (extras != null) {
                rectWidth = extras.getInt("outputX", rectWidth)
                rectHeight = extras.getInt("outputY", rectHeight)
            }
            // Keep the output at no more than 5,000,000 pixels
            if (rectWidth * rectHeight > 5000000) {
                val sqrt = Math.sqrt((5000000.0 / rectWidth.toDouble()) / rectHeight.toDouble()).toFloat()
                Log.w(TAG, "scale down the cropped image: $sqrt")
                rectWidth = Math.round(rectWidth * sqrt)
                rectHeight = Math.round(sqrt * rectHeight)
            }
            if (rectWidth <= 0 || rectHeight <= 0) {
                Log.e(TAG, "with and height must be > 0")
                return null
            }
            val rect2 = Rect(0, 0, rectWidth, rectHeight)
            val orientation = mMediaItem.orientation
            val width2 = bitmap.width
            val height2 = bitmap.height
            val i = 360 - orientation
            rotateRectangle(rect, width2, height2, i)
            rotateRectangle(rect2, if (isRotated(orientation)) rectHeight else rectWidth, (if (isRotated(orientation)) rectWidth else rectHeight), i)
            val croppedBitmap = BitmapUtils.createBitmap(rectWidth, rectHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(croppedBitmap)
            rotateCanvas(canvas, rectWidth, rectHeight, orientation)
            canvas.drawBitmap(bitmap, rect, rect2, Paint(2))
            return croppedBitmap
        }
        return null
    }

    private fun getOriginalBitmap(): Bitmap? {
        return try {
            val path = mMediaItem.path
            if (path != null) BitmapUtils.getDecodedBitmap(path, 0, 2048, false, false) else null
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: "null")
            null
        }
    }

    private fun saveBitmapToUri(context: ThreadPool.JobContext?, bitmap: Bitmap, uri: Uri?): Boolean {
        Log.d(TAG, "uri: $uri")
        makeFolderForOutput(uri!!)
        return try {
            if (DUMP_CROP_BITMAP) {
                BitmapUtils.saveBitmapAsJpeg(bitmap)
            }
            val openOutputStream: OutputStream? = this.context?.contentResolver?.openOutputStream(uri)
            openOutputStream.use {
                saveBitmapToOutputStream(context, bitmap, convertExtensionToCompressFormat(getFileExtension()), it)
            }
        } catch (e: IOException) {
            Log.w(TAG, "saveBitmapToUri failed, e=${e.message}")
            ThreadUtil.postOnUiThread(Runnable {
                this@ReturnFileCropResult.context?.let {
                    Toast.makeText(it, R.string.access_denied, 0).show()
                }
            })
            false
        } catch (e2: SecurityException) {
            Log.w(TAG, "saveBitmapToUri failed, e=${e2.message}")
            ThreadUtil.postOnUiThread(Runnable {
                this@ReturnFileCropResult.context?.let {
                    Toast.makeText(it, R.string.access_denied, 0).show()
                }
            })
            false
        }
    }

    fun saveBitmapToOutputStream(jobContext: ThreadPool.JobContext?, bitmap: Bitmap, compressFormat: Bitmap.CompressFormat, outputStream: OutputStream?): Boolean {
        var z = true
        val interruptableOutputStream = InterruptableOutputStream(outputStream)
        jobContext!!.setCancelListener(object : ThreadPool.CancelListener {
            override fun onCancel() {
                interruptableOutputStream.interrupt()
                Utils.closeSilently(interruptableOutputStream)
            }
        })
        try {
            if (!bitmap.compress(compressFormat, 100, interruptableOutputStream)) {
                Log.e(TAG, "Bitmap write error!")
                z = false
            }
            if (jobContext.isCancelled) {
                z = false
            }
            return z
        } finally {
            jobContext.setCancelListener(null)
            Utils.closeSilently(interruptableOutputStream)
        }
    }

    private fun convertExtensionToCompressFormat(fileExtension: String): Bitmap.CompressFormat {
        return if (fileExtension.equals("png", ignoreCase = true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
    }

    private fun getFileExtension(): String {
        val lowerCase = (mIntent.getStringExtra("outputFormat") ?: determineCompressFormat(mMediaItem)).lowercase(Locale.US)
        return if (lowerCase.equals("png", ignoreCase = true) || lowerCase.equals("gif", ignoreCase = true)) "png" else "jpg"
    }

    private fun determineCompressFormat(mediaItem: MediaItem): String {
        val mimeType = mediaItem.mimeType
        return if (mimeType == null || (!mimeType.contains("png") && !mimeType.contains("gif"))) "jpeg" else "png"
    }

    private fun isRotated(i: Int): Boolean {
        return i == 90 || i == 270
    }

    companion object {
        // Rotates the rectangle inside an i x i2 area by i3 degrees
        private fun rotateRectangle(rect: Rect, i: Int, i2: Int, i3: Int) {
            if (i3 == 0 || i3 == 360) {
                return
            }
            val width = rect.width()
            val height = rect.height()
            if (i3 != 90) {
                if (i3 != 180) {
                    if (i3 == 270) {
                        val top = rect.top
                        rect.left = top
                        val i4 = i2 - rect.right
                        rect.top = i4
                        rect.right = top + height
                        rect.bottom = i4 + width
                        return
                    }
                    throw AssertionError()
                }
                val i5 = i - rect.right
                rect.left = i5
                val i6 = i2 - rect.bottom
                rect.top = i6
                rect.right = i5 + width
                rect.bottom = i6 + height
                return
            }
            val left = rect.left
            rect.top = left
            val i7 = i - rect.bottom
            rect.left = i7
            rect.right = i7 + height
            rect.bottom = left + width
        }

        // Rotates the canvas by i3 degrees around the center of an i x i2 area
        private fun rotateCanvas(canvas: Canvas, i: Int, i2: Int, i3: Int) {
            canvas.translate(i / 2.0f, i2 / 2.0f)
            canvas.rotate(i3.toFloat())
            if (((i3 / 90) and 1) == 0) {
                canvas.translate(-i / 2.0f, -i2 / 2.0f)
            } else {
                canvas.translate(-i2 / 2.0f, -i / 2.0f)
            }
        }
    }
}
