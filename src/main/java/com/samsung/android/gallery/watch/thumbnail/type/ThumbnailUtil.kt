/*
 * Fills a thumbnail item's size and orientation from an image stream. It prefers EXIF values and
 * otherwise decodes only the bounds, then rewinds the stream when mark is supported.
 */
package com.samsung.android.gallery.watch.thumbnail.type

import android.graphics.BitmapFactory
import com.samsung.android.gallery.support.utils.ExifUtils
import com.samsung.android.gallery.watch.graphics.BitmapOptions
import java.io.IOException
import java.io.InputStream

object ThumbnailUtil {
    @Throws(IOException::class)
    fun updateImageInfo(item: ThumbnailInterface, inputStream: InputStream) {
        System.currentTimeMillis()
        // Marking with Int.MAX_VALUE lets reset undo the EXIF read and the bounds decode, whereas
        // streams without mark support are consumed.
        if (inputStream.markSupported()) {
            inputStream.mark(Int.MAX_VALUE)
        }
        val exifInterface = ExifUtils.getExif(inputStream)
        if (exifInterface != null) {
            item.setSize(ExifUtils.getWidth(exifInterface), ExifUtils.getHeight(exifInterface))
            item.setOrientation(ExifUtils.getOrientation(exifInterface))
        } else {
            // no EXIF data: read the dimensions from the image bounds instead
            if (inputStream.markSupported()) {
                inputStream.reset()
            }
            val options: BitmapFactory.Options = BitmapOptions()
            // Fills outWidth and outHeight without allocating pixels, and they are -1 if decoding
            // fails.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            item.setSize(options.outWidth, options.outHeight)
            item.setOrientation(0)
        }
        if (inputStream.markSupported()) {
            inputStream.reset()
        }
    }
}
