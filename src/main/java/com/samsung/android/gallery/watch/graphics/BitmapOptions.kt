/*
 * Bitmap decode options. The path and byte-array constructors first decode bounds only to fill
 * outWidth and outHeight, then setDecodable() switches to a mutable ARGB_8888 full decode. The
 * size constructor sets dimensions directly with sample size 1. inPreferredJavaHeap is only stored
 * here.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory

class BitmapOptions : BitmapFactory.Options {
    var inPreferredJavaHeap : Boolean = false
        private set

    constructor(outWidth: Int, outHeight: Int) {
        this.outWidth = outWidth
        this.outHeight = outHeight
        inSampleSize = 1
        setDecodable()
    }

    constructor(pathName: String?) {
        inJustDecodeBounds = true
        BitmapFactory.decodeFile(pathName, this)
        setDecodable()
    }

    constructor(data: ByteArray, offset: Int, length: Int) {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, offset, length, this)
        setDecodable()
    }

    /**
     * Full decode in ARGB_8888, but unlike setDecodable() this leaves inMutable unset.
     */
    constructor() {
        inJustDecodeBounds = false
        inSampleSize = 1
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    fun setDecodable(): BitmapOptions {
        inJustDecodeBounds = false
        inMutable = true
        inPreferredConfig = Bitmap.Config.ARGB_8888
        return this
    }

    fun setPreferredHeap(inPreferredJavaHeap: Boolean): BitmapOptions {
        this.inPreferredJavaHeap = inPreferredJavaHeap
        return this
    }

    /**
     * Fields in order: mime, width, height, then sample size, bounds-only flag, then whether
     * inBitmap is set.
     */
    override fun toString(): String {
        return "BitmapOptions{" +
                outMimeType + "," + outWidth + "," + outHeight + ":" +
                inSampleSize + "," + inJustDecodeBounds + ":" + (inBitmap != null) +
                "}"
    }

}
