/*
 * A one-method callback with no arguments, usable as a Kotlin lambda.
 */
package com.samsung.android.gallery.watch.photoview

fun interface OnLongPressListener {
    fun onLongPress()
}
