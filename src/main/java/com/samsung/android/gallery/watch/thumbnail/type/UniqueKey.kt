/*
 * Single-method type giving an item's integer key, as passed to ThumbnailLoadedListener.
 */
package com.samsung.android.gallery.watch.thumbnail.type

fun interface UniqueKey {
    fun getKey(): Int
}
