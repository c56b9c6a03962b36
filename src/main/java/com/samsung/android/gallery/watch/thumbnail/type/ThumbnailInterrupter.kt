/*
 * Single-method callback reporting whether thumbnail work has been interrupted.
 */
package com.samsung.android.gallery.watch.thumbnail.type

fun interface ThumbnailInterrupter {
    fun isInterrupted(): Boolean
}
