/*
 * Supplies the resources used for media that fails to decode: a cached drawable wrapping a given
 * bitmap, and the resource IDs of the error icon and its background color.
 */
package com.samsung.android.gallery.watch.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.samsung.android.gallery.watch.R

object ResourceUtil {

    /**
     * Keyed by bitmap.toString(), so a bitmap whose string matches an earlier one gets the first
     * drawable built for it.
     */
    private val sReplacedDrawableMap: MutableMap<String, Drawable> = hashMapOf()
    fun getBrokenDrawable(context: Context, bitmap: Bitmap): Drawable? {
        val key = bitmap.toString()
        return if (sReplacedDrawableMap.containsKey(key)) {
            sReplacedDrawableMap[key]
        } else {
            val bmpDrawable = BitmapDrawable(context.resources, bitmap)
            sReplacedDrawableMap[key] = bmpDrawable
            bmpDrawable
        }
    }

    fun getBrokenBgColor(): Int {
        // Returns the color resource ID, not a color value; callers must resolve it.
        return R.color.broken_image_bg
    }

    fun getBrokenDrawable(): Int {
        return R.drawable.gallery_ic_thumb_decode_error
    }
}
