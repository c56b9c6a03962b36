/*
 * Contract for decoding rectangular parts of an image, reporting its dimensions and releasing it
 * through recycle.
 */
package com.samsung.android.gallery.watch.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect

internal interface RegionDecodable {
    fun decodeRegion(rect: Rect?, options: BitmapFactory.Options?): Bitmap?
    val width: Int
    val height: Int
    val isRecycled: Boolean
    fun recycle()
}
